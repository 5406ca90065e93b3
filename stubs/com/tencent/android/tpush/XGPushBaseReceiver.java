// Stand-in for the Tencent push SDK (not served by Maven Central): turns the notification-click broadcast into a callback.
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The broadcast with action "com.tencent.android.tpush.action.NOTIFICATION_CLICKED" becomes
 * onNotificationClickedResult; its string extra "activity_name" (may be absent) is the clicked
 * result's activity name. Other broadcasts are ignored.
 */
public abstract class XGPushBaseReceiver extends BroadcastReceiver {
    private static final String ACTION_NOTIFICATION_CLICKED =
            "com.tencent.android.tpush.action.NOTIFICATION_CLICKED";
    private static final String EXTRA_ACTIVITY_NAME = "activity_name";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_NOTIFICATION_CLICKED.equals(intent.getAction())) {
            onNotificationClickedResult(context,
                    new XGPushClickedResult(intent.getStringExtra(EXTRA_ACTIVITY_NAME)));
        }
    }

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult result);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onSetTagResult(Context context, int errorCode, String tagName);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotificationClickedResult(Context context, XGPushClickedResult result);

    public abstract void onNotificationShowedResult(Context context, XGPushShowedResult result);

    public abstract void onSetAttributeResult(Context context, int errorCode, String attributeName);

    public abstract void onQueryTagsResult(Context context, int errorCode, String data, String operateName);

    public abstract void onDeleteAttributeResult(Context context, int errorCode, String attributeName);

    public abstract void onSetAccountResult(Context context, int errorCode, String account);

    public abstract void onDeleteAccountResult(Context context, int errorCode, String account);
}
