/*
 * Forwards volume keys to Dart while an activity is attached. The channel is made when the engine
 * attaches. Attaching an activity that implements CanListenVolumeKey installs a listener that
 * sends each key over that channel. Detaching, including for a configuration change, clears the
 * listener and forgets the activity, and reattaching installs a fresh one.
 */
package com.wm.wm_flutter_volume;

import android.app.Activity;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

/**
 * Tells Dart of each volume key pressed in an activity that is a CanListenVolumeKey, as
 * onVolumeKeyDown {keyCode} on the "wm_flutter_volume" channel. The key is consumed.
 */
public class WmFlutterVolumePlugin implements FlutterPlugin, ActivityAware {
    /**
     * The listener reads this field, so the engine attach that sets it has to come before the
     * activity attach.
     */
    private MethodChannel channel;
    /**
     * Kept so the listener set on it can be removed on detach.
     */
    private Activity activity;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "wm_flutter_volume");
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        activity = binding.getActivity();
        // Other activities get no listener, so their volume keys keep the default handling.
        if (activity instanceof CanListenVolumeKey) {
            // onKeyDown runs on the main thread, so the channel is called directly.
            ((CanListenVolumeKey) activity).setVolumeKeyListener((keyCode, event) -> {
                HashMap<String, Object> map = new HashMap<>();
                // Dart receives the Android key code, e.g. 24 for KEYCODE_VOLUME_UP and 25 for
                // KEYCODE_VOLUME_DOWN.
                map.put("keyCode", keyCode);
                channel.invokeMethod("onVolumeKeyDown", map);
                return true;
            });
        }
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // Clears the listener so the old activity instance drops its reference to this plugin
        // before it is recreated.
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        // The new activity instance gets its listener through the normal attach.
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        // A null listener restores the activity's default key handling.
        if (activity instanceof CanListenVolumeKey) {
            ((CanListenVolumeKey) activity).setVolumeKeyListener(null);
        }
        activity = null;
    }
}
