// Stand-in for the Tencent push SDK (not served by Maven Central): keeps the settings it is given in its own SharedPreferences.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Push settings, kept in the SharedPreferences file "tpush_config": keys "enable_debug",
 * "auto_start", "other_push" (booleans), "mi_app_id", "mi_app_key", "oppo_app_id", "oppo_app_key"
 * and "token" (strings; the token is written by XGPushManager.registerPush).
 */
public class XGPushConfig {
    static final String PREFS = "tpush_config";
    static final String KEY_TOKEN = "token";

    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void put(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    private static void put(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void enableDebug(Context context, boolean debug) {
        put(context, "enable_debug", debug);
    }

    public static void enableAutoStart(Context context, boolean enable) {
        put(context, "auto_start", enable);
    }

    public static void enableOtherPush(Context context, boolean enable) {
        put(context, "other_push", enable);
    }

    public static void setMiPushAppId(Context context, String appId) {
        put(context, "mi_app_id", appId);
    }

    public static void setMiPushAppKey(Context context, String appKey) {
        put(context, "mi_app_key", appKey);
    }

    public static void setOppoPushAppId(Context context, String appId) {
        put(context, "oppo_app_id", appId);
    }

    public static void setOppoPushAppKey(Context context, String appKey) {
        put(context, "oppo_app_key", appKey);
    }

    /** The token registerPush gave this install, or null before the first registration. */
    public static String getToken(Context context) {
        return prefs(context).getString(KEY_TOKEN, null);
    }
}
