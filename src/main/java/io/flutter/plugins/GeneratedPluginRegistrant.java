/*
 * Attaches the app's plugins to one engine in a fixed order, each in its own try block.
 */
package io.flutter.plugins;

import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * The app's plugin list, in the shape the Flutter tool generates it: the engine calls registerWith,
 * which attaches each plugin the app uses. A plugin that fails is logged and the rest still attach.
 */
@Keep
public final class GeneratedPluginRegistrant {
    private static final String TAG = "GeneratedPluginRegistrant";

    public static void registerWith(@NonNull FlutterEngine flutterEngine) {
        // add calls the plugin's onAttachedToEngine at once, so plugins attach in the order listed
        // here.
        try {
            flutterEngine.getPlugins().add(new cn.dravavex.umeng.umeng.UmengPlugin());
        } catch (Exception e) {
            // The log gives both the plugin's package name and its class, so a failure can be
            // traced to one entry.
            Log.e(TAG, "Error registering plugin umeng, cn.dravavex.umeng.umeng.UmengPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.wm.flutter_custom_tpns_plugin.FlutterCustomTpnsPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin flutter_custom_tpns_plugin, com.wm.flutter_custom_tpns_plugin.FlutterCustomTpnsPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.wm.wm_flutter_qiyukf.WmFlutterQiyukfPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin wm_flutter_qiyukf, com.wm.wm_flutter_qiyukf.WmFlutterQiyukfPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.wm.pay_center_plugin.PayCenterPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin pay_center_plugin, com.wm.pay_center_plugin.PayCenterPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.wm.wm_ali_player.WmAliPlayerPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin wm_ali_player, com.wm.wm_ali_player.WmAliPlayerPlugin", e);
        }
        try {
            // The player view type becomes available to Dart only if this add succeeds.
            flutterEngine.getPlugins().add(new com.wm.wm_flutter_live.WmFlutterLivePlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin wm_flutter_live, com.wm.wm_flutter_live.WmFlutterLivePlugin", e);
        }
        try {
            // If an activity is already attached to the engine, add also calls this plugin's
            // onAttachedToActivity, which installs the volume key listener.
            flutterEngine.getPlugins().add(new com.wm.wm_flutter_volume.WmFlutterVolumePlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin wm_flutter_volume, com.wm.wm_flutter_volume.WmFlutterVolumePlugin", e);
        }
    }
}
