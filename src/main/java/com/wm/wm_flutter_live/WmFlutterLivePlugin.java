/*
 * Exposes the player to Dart as a platform view: attaching to an engine hands the registry a
 * PlayerPlatformViewFactory that holds the engine's messenger, which each view later uses to open
 * its own channel.
 */
package com.wm.wm_flutter_live;

import androidx.annotation.NonNull;

import com.wm.wm_flutter_live.live.PlayerPlatformViewFactory;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

/**
 * Registers the live/VOD player view under the view type "wm_flutter_live".
 */
public class WmFlutterLivePlugin implements FlutterPlugin {

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        // Dart must embed the view with exactly this type string; the messenger is passed on so
        // every view made later can open its channel on this engine.
        flutterPluginBinding.getPlatformViewRegistry().registerViewFactory("wm_flutter_live",
                new PlayerPlatformViewFactory(flutterPluginBinding.getBinaryMessenger()));
    }

    /**
     * Nothing is undone here, so the factory stays in the engine's registry.
     */
    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    }
}
