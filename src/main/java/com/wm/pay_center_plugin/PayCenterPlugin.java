/*
 * Routes the pay_center_plugin channel to a PayCenterDelegate. The channel is made when the plugin
 * attaches to the engine. The delegate is rebuilt with the current Activity on each attach or
 * reattach and is dropped on each detach, including detaches for config changes.
 */
package com.wm.pay_center_plugin;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

/**
 * "pay_center_plugin" channel: payByAli {orderInfo} replies null at once; the outcome reaches Dart
 * later as pay_success or pay_failed from PayCenterDelegate. The delegate needs an Activity, so it
 * exists only while the plugin is attached to one.
 */
public class PayCenterPlugin implements FlutterPlugin, ActivityAware, MethodCallHandler {
    private MethodChannel channel;
    /**
     * Null before the first activity attach and after each detach.
     */
    private PayCenterDelegate delegate;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "pay_center_plugin");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        if ("payByAli".equals(call.method)) {
            delegate.payByAli(call.argument("orderInfo"));
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        // The delegate takes the channel built in onAttachedToEngine. That channel is the path its
        // later pay results take back to Dart.
        delegate = new PayCenterDelegate(binding.getActivity(), channel);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // Config changes reuse the plain detach and attach, so a rotation drops the delegate and
        // builds a new one with the new Activity.
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        delegate = null;
    }
}
