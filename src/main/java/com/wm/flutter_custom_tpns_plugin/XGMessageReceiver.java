/*
 * Receives push SDK broadcasts and acts only on notification clicks. A click's activity name is
 * sent to Dart as onOpenNotification under the key "custom", through the plugin's static instance.
 * Every other callback has an empty body.
 */
package com.wm.flutter_custom_tpns_plugin;

import android.content.Context;
import android.util.Log;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import java.util.HashMap;

public class XGMessageReceiver extends XGPushBaseReceiver {
    private static final String TAG = "XGMessageReceiver";
    @Override
    public void onRegisterResult(Context context, int i, XGPushRegisterResult xgPushRegisterResult) {

    }

    @Override
    public void onUnregisterResult(Context context, int i) {

    }

    @Override
    public void onSetTagResult(Context context, int i, String s) {

    }

    @Override
    public void onDeleteTagResult(Context context, int i, String s) {

    }

    @Override
    public void onTextMessage(Context context, XGPushTextMessage xgPushTextMessage) {

    }

    @Override
    public void onNotificationClickedResult(Context context, XGPushClickedResult xgPushClickedResult) {
        // Logs the clicked result as soon as it arrives, before any checks.
        Log.d(TAG, "onNotificationClickedResult我点击后的值为: "+xgPushClickedResult);
        // A null result, or one without an activity name, produces no Dart call.
        if(xgPushClickedResult==null) {
            return;
        }
        if(xgPushClickedResult.getActivityName()==null) return;
        String  activityName = xgPushClickedResult.getActivityName();
        Log.d(TAG, "onNotificationClickedResult: 我点击的具体值为"+activityName);
        HashMap<String, Object> messageMap = new HashMap<>();
        messageMap.put("custom", activityName);
        // If no plugin has been constructed yet, the click is dropped; callToDart also drops it if
        // the channel is not attached.
        if(FlutterCustomTpnsPlugin.instance==null)return;
        Log.d(TAG, "onNotificationClickedResult:点击打开通知的map为  "+messageMap+"/t"+" : activityName = "+activityName);

        // Uses the same method name and "custom" key as the cached launch message, so Dart handles
        // both paths with one handler.
        FlutterCustomTpnsPlugin.instance.  callToDart(FlutterCustomTpnsPlugin.OPEN_NOTIFICATION,messageMap);
    }

    @Override
    public void onNotificationShowedResult(Context context, XGPushShowedResult xgPushShowedResult) {

    }

    @Override
    public void onSetAttributeResult(Context context, int i, String s) {

    }

    @Override
    public void onQueryTagsResult(Context context, int i, String s, String s1) {

    }

    @Override
    public void onDeleteAttributeResult(Context context, int i, String s) {

    }

    @Override
    public void onSetAccountResult(Context context, int i, String s) {

    }

    @Override
    public void onDeleteAccountResult(Context context, int i, String s) {

    }
}
