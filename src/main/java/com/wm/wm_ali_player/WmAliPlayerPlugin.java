/*
 * Registers the wm_ali_player channel and builds one VideoPlayer for each create call. Each player
 * gets its own SurfaceTexture entry from the engine's texture registry and a channel named after
 * that entry's id, so one number names both the texture and the player's channel.
 */
package com.wm.wm_ali_player;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.view.TextureRegistry;

/**
 * "wm_ali_player" channel: create makes a texture and a VideoPlayer on the channel
 * "wm_ali_player/&lt;texture id&gt;", and replies the texture id. The player then lives on its own
 * channel until Dart disposes it.
 */
public class WmAliPlayerPlugin implements FlutterPlugin, MethodCallHandler {
    /**
     * The whole binding is kept because create needs the texture registry, the messenger and the
     * application context at call time.
     */
    private FlutterPluginBinding binding;
    private MethodChannel channel;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        binding = flutterPluginBinding;
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "wm_ali_player");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        if ("create".equals(call.method)) {
            TextureRegistry.SurfaceTextureEntry entry = binding.getTextureRegistry().createSurfaceTexture();
            // Entry ids come from the registry, so two create calls give two distinct channels;
            // for example, ids 0 and 1 give wm_ali_player/0 and wm_ali_player/1.
            MethodChannel playerChannel = new MethodChannel(binding.getBinaryMessenger(), "wm_ali_player/" + entry.id());
            new VideoPlayer(binding.getApplicationContext(), entry, playerChannel);
            result.success(entry.id());
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }
}
