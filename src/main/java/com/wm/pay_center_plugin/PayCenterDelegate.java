/*
 * Runs a payment through PayTask off the main thread and reports the outcome to Dart over a
 * MethodChannel. payByAli starts a worker thread that calls payV2 and hands the result map to
 * mHandler on the main looper. The handler chooses pay_success or pay_failed from the result
 * status and forwards the raw result map as the call arguments. The context given to the
 * constructor must be an Activity, because the worker casts it before building PayTask.
 */
package com.wm.pay_center_plugin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.sdk.app.PayTask;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

public class PayCenterDelegate {


    private static final String TAG = "PayCenterDelegate";
    /**
     * These two strings are the method names the Dart side receives, so each must match a handler
     * name there.
     */
    private static final String PAY_SUCCESS = "pay_success";
    private static final String PAY_FAILED = "pay_failed";
    private final MethodChannel methodChannel;
    private final Context context;

    public PayCenterDelegate(Context context, MethodChannel methodChannel) {
        this.context = context;
        this.methodChannel = methodChannel;
    }

    /**
     * Message.what tag that mHandler matches; a message with any other value falls into its
     * default branch and is ignored.
     */
    private static final int ALI_PAY_FLAG = 1;

    public void payByAli(String orderInfo) {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask((Activity) context);
                // payV2 returns only when the payment flow ends, which is why it runs on its own
                // Thread instead of the caller's thread.
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Message msg = new Message();
                msg.what = ALI_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };
        Thread thread = new Thread(payRunnable);
        thread.start();
    }


    /**
     * Bound to the main looper, so result handling runs on the UI thread whichever thread sent the
     * message.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case ALI_PAY_FLAG: {
                    AliPayResult payResult = new AliPayResult((Map<String, String>) (msg.obj));
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    Log.e(TAG, "handleMessage: resultInfo: " + resultInfo + ", resultStatus: " + resultStatus);
                    // Only a status of exactly "9000" counts as success. TextUtils.equals is
                    // null-safe, so a missing status takes the failure branch. Both branches send
                    // the same unparsed result map.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Log.e(TAG, "handleMessage: 支付成功");
                        notifyToDart(PAY_SUCCESS, (Map<String, String>) (msg.obj));
                    } else {
                        notifyToDart(PAY_FAILED, (Map<String, String>) (msg.obj));
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * 通知dart侧支付结果
     */
    private void notifyToDart(final String method, final Map<String, String> params) {
        // A null method or channel drops the notification silently. Otherwise the call is posted
        // to the main looper, so invokeMethod runs in a later loop pass even when already on the
        // main thread.
        if (method == null || methodChannel == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                methodChannel.invokeMethod(method, params);
            }
        });
    }
}
