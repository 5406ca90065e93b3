// Stand-in for the Tencent push SDK (not served by Maven Central): registration answers a token kept per install.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class XGPushManager {

    /**
     * Answers on the main looper with this install's token: made once, stored under
     * XGPushConfig's "token" key and reused afterwards. onFail (code -1) when it cannot be stored.
     */
    public static void registerPush(Context context, XGIOperateCallback callback) {
        final SharedPreferences prefs = XGPushConfig.prefs(context);
        new Handler(Looper.getMainLooper()).post(() -> {
            String token = prefs.getString(XGPushConfig.KEY_TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                if (!prefs.edit().putString(XGPushConfig.KEY_TOKEN, token).commit()) {
                    callback.onFail(null, -1, "token could not be stored");
                    return;
                }
            }
            callback.onSuccess(token, 0);
        });
    }
}
