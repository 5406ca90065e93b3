/*
 * Bridges a Flutter MethodChannel named wm_flutter_qiyukf to the Unicorn customer-service SDK.
 * onAttachedToEngine stores the application context and registers this object as the handler.
 * onMethodCall then routes setUserInfo, initSDK, openServicePage and logout to SDK calls and
 * answers each with 1. Any other method name gets notImplemented. The stored context is reused
 * later to open the service screen.
 */
package com.wm.wm_flutter_qiyukf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.YSFUserInfo;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

public class WmFlutterQiyukfPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    private static final String TAG = "WmFlutterQiyukfPlugin";
    private Context context;
    private MethodChannel channel;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        context = flutterPluginBinding.getApplicationContext();
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "wm_flutter_qiyukf");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "setUserInfo":
                // The arguments must arrive as a map. Any other type throws ClassCastException out
                // of the handler before result is answered.
                setUserInfo((HashMap<String, Object>) call.arguments);
                // Success is sent as soon as the SDK setter returns, with no confirmation from the
                // SDK itself.
                result.success(1);
                break;
            case "initSDK":
                initSDK();
                result.success(1);
                break;
            case "openServicePage":
                openServicePage(call.<String>argument("pageTitle"));
                result.success(1);
                break;
            case "logout" :
                Unicorn.logout();
                result.success(1);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding flutterPluginBinding) {
        // Only the handler is removed. The channel and context fields keep their references until
        // the next attach replaces them.
        channel.setMethodCallHandler(null);
    }

    /**
     * 设置用户信息
     */
    private void setUserInfo(HashMap<String, Object> jsonInfo) {

        Log.e(TAG, "setUserInfo: " + jsonInfo);



        YSFUserInfo userInfo = new YSFUserInfo();
        // Absent mid or userData keys leave the fields null. Null arguments throw
        // NullPointerException at this line.
        userInfo.userId = (String)jsonInfo.get("mid");
        userInfo.data =   (String)jsonInfo.get("userData");

        Unicorn.setUserInfo(userInfo);
    }

    /**
     * 初始化七鱼 SDK，并输出初始化状态。
     */
    private void initSDK() {
        try {
            // The init result is only logged, and exceptions are printed and swallowed. As a
            // result, Dart receives 1 even when initialization fails.
            Log.e(TAG, "initSDK: 初始化 SDK 状态：" + Unicorn.initSdk());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开聊天窗口。
     *
     * @param pageTitle 聊天窗口标题
     */
    private void openServicePage(final String pageTitle) {

        // A null or empty title falls back to the default session label.
        final String sessionTitle = TextUtils.isEmpty(pageTitle) ? "会话" : pageTitle;

        // The screen is opened later on the main thread. The result has already been sent by then,
        // so the Dart caller is not told whether the screen opened.
        new Handler(Looper.getMainLooper()).post(() -> {
            // 咨询来源信息
            ConsultSource source = new ConsultSource("", "", "custom information string");
            // 执行跳转方法
            Unicorn.openServiceActivity(context, sessionTitle, source);
        });
    }

}
