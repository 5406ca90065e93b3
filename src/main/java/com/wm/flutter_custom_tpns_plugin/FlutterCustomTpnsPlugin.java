/*
 * Bridges a push-notification SDK to Dart over the "flutter_custom_tpns_plugin" method channel.
 * Dart calls "startXg" with the vendor credentials, and the registration outcome comes back later
 * as onRegisteredDeviceTokenNotification with a "success" flag. Notification opens reach Dart as
 * onOpenNotification in two ways: from the launch intent, cached in tempMessage and sent after
 * registration succeeds, or from XGMessageReceiver through the static instance. Every call into
 * Dart goes through callToDart.
 */
package com.wm.flutter_custom_tpns_plugin;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.HashMap;
import java.util.Map;

public class FlutterCustomTpnsPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware {
    private static final String TAG = "FlutterCustomTpnsPlugin";
    private MethodChannel channel;
    private Context context;
    private static final String REGISTER_CALLBACK_METHOD =
            "onRegisteredDeviceTokenNotification";
    public final static  String OPEN_NOTIFICATION = "onOpenNotification";
    private String miAppId;
    private String miAppKey;
    private String oppoAppKey;
    private String oppoAppSecret;
    /**
     * Set by the constructor so that XGMessageReceiver can reach the plugin; the most recently
     * constructed plugin wins.
     */
    public static FlutterCustomTpnsPlugin instance ;
    //初始化时,未调用到dart方法之前,先缓存当点击通知时得到的消息,然后等到success回调的时候就触发该消息
    private String  tempMessage ;

    public FlutterCustomTpnsPlugin() {
        instance = this;
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        // The channel name must match the one used on the Dart side, or calls will not be
        // delivered in either direction.
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "flutter_custom_tpns_plugin");
        channel.setMethodCallHandler(this);
        context = flutterPluginBinding.getApplicationContext();
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        // Handles three methods; any other name answers notImplemented.
        switch (call.method) {
            case "startXg":
                miAppId = call.argument("miAppId");
                miAppKey = call.argument("miAppKey");
                oppoAppKey = call.argument("oppoAppKey");
                oppoAppSecret = call.argument("oppoAppSecret");
                startXg();
                // Answers at once with -1, before registration has finished; the real outcome
                // arrives later through REGISTER_CALLBACK_METHOD.
                result.success(-1);
                break;
            case "setEnableDebug":
                // The argument must be present, because a null Boolean cannot be unboxed into a
                // boolean.
                boolean enableDebug = call.argument("enableDebug");
                XGPushConfig.enableDebug(context, enableDebug);
                result.success(-1);
                break;
            case "xgToken":
                result.success(XGPushConfig.getToken(context));
                break;
            default:
                result.notImplemented();
                break;
        }

    }

    /**
     * Turns off auto-start and then registers with the push service; everything else happens in
     * the asynchronous callbacks.
     */
    private void startXg() {
        XGPushConfig.enableAutoStart(context,false);
        XGPushManager.registerPush(context, new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                Log.e("startXg", "onSuccess: "+data);
                // Vendor channels are configured only after the base registration succeeds, using
                // the credentials stored by the "startXg" call.
                registerMiPush();
                registerOppoPush();
                HashMap<String, Object> map = new HashMap<>();
                map.put("success", true);
                callToDart(REGISTER_CALLBACK_METHOD, map);
                // A launch message cached by onAttachedToActivity is sent to Dart once, after the
                // registration callback, and then cleared.
                if (tempMessage != null) {
                    HashMap<String, Object> messageMap = new HashMap<>();
                    messageMap.put("custom", tempMessage);
                    Log.d(TAG, "onSuccess:点击打开通知的map为  "+messageMap+"/t"+" : tempMessage = "+tempMessage);
                    callToDart(FlutterCustomTpnsPlugin.OPEN_NOTIFICATION,messageMap);
                    tempMessage = null;
                }
            }
            @Override
            public void onFail(Object data, int errCode, String msg) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("success", false);
                callToDart(REGISTER_CALLBACK_METHOD, map);

            }
        });
    }

    private void registerMiPush() {
        // Both values are required; if either is null, this vendor channel is left unconfigured.
        if (miAppId != null && miAppKey != null) {
            XGPushConfig.setMiPushAppId(context, miAppId);
            XGPushConfig.setMiPushAppKey(context, miAppKey);
            XGPushConfig.enableOtherPush(context, true);
        }
    }

    private void registerOppoPush() {
        // As with registerMiPush, nothing is set unless both values are non-null.
        if (oppoAppKey != null && oppoAppSecret != null) {
            XGPushConfig.setOppoPushAppId(context, oppoAppKey);
            XGPushConfig.setOppoPushAppKey(context, oppoAppSecret);
            XGPushConfig.enableOtherPush(context, true);
        }
    }

    /**
     * Returns silently if the plugin has not been attached to an engine yet. Otherwise it defers
     * invokeMethod through MainHandler instead of calling it on the current thread.
     */
    public void callToDart(final String methodName,final Map<String, Object> params){
        if (this.channel == null) {
            return;
        }
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                channel.invokeMethod(methodName, params);
            }
        });

    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Stops Dart calls from being dispatched to this plugin.
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        if(binding.getActivity()==null){
            return;
        }
        Intent intent = binding.getActivity().getIntent();
        if(intent==null) {
            return;
        }

        // The launch intent's data string is cached for delivery after registration; it may be
        // null, in which case nothing is sent later.
        tempMessage = intent.getDataString();
        Log.d(TAG, "onAttachedToActivity:启动后==== "+tempMessage);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {

    }

    @Override
    public void onDetachedFromActivity() {

    }
}
