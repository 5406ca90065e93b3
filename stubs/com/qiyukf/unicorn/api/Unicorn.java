// Stand-in for the Qiyu customer-service SDK (not served by Maven Central): keeps its config and user, opens a local chat screen, no network.
package com.qiyukf.unicorn.api;

import android.content.Context;
import android.content.Intent;

public class Unicorn {
    static Context appContext;
    static String appKey;
    static YSFOptions options;
    static UnicornImageLoader imageLoader;
    static YSFUserInfo userInfo;

    public static void config(Context context, String key, YSFOptions ysfOptions, UnicornImageLoader loader) {
        appContext = context.getApplicationContext();
        appKey = key;
        options = ysfOptions;
        imageLoader = loader;
    }

    /** True once config has been given a context and an app key. */
    public static boolean initSdk() {
        return appContext != null && appKey != null;
    }

    public static void setUserInfo(YSFUserInfo info) {
        userInfo = info;
    }

    public static void logout() {
        userInfo = null;
    }

    /** Starts ServiceMessageActivity in a new task with the title as its "title" extra. */
    public static void openServiceActivity(Context context, String title, ConsultSource source) {
        Intent intent = new Intent(context, ServiceMessageActivity.class)
                .putExtra(ServiceMessageActivity.EXTRA_TITLE, title)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
