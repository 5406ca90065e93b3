/*
 * Checks the pay plugin on its channel. payByAli replies at once with a null value, and its
 * outcome reaches Dart later as a separate call. A result whose status is 9000 reaches Dart as
 * pay_success carrying the raw map. The activity is set up before each test and the engine cache
 * is cleared after it.
 */
package com.wm.pay_center_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import cn.dravavex.mobile.MainActivity;

import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PayCenterPluginTest {
    private static final String CHANNEL = "pay_center_plugin";
    private MainActivity activity;
    private DartExecutor dart;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
    }

    @After
    public void clearEngine() {
        FlutterEngineCache.getInstance().clear();
    }

    /** Idles the main looper until the app has made a call to Dart on the channel (5 s at most). */
    private List<DartExecutor.CallToDart> awaitCallsToDart() throws InterruptedException {
        // On each pass the whole recorded list is filtered again, and passes continue until a call
        // shows up or 5000 ms have gone by.
        long deadline = System.currentTimeMillis() + 5000;
        List<DartExecutor.CallToDart> calls;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            calls = dart.callsToDart().stream().filter(c -> c.channel().equals(CHANNEL)).collect(Collectors.toList());
        } while (calls.isEmpty() && System.currentTimeMillis() < deadline && sleep());
        return calls;
    }

    /**
     * The method returns true so it can sit in the loop condition. Because && short-circuits, it
     * sleeps only while no call has arrived and the deadline has not passed.
     */
    private static boolean sleep() throws InterruptedException {
        Thread.sleep(20);
        return true;
    }

    @Test
    public void payByAliRepliesAtOnceAndAnUnpaidResultIsPayFailed() throws Exception {
        // The reply comes before any payment outcome is known: status success and a null value.
        DartExecutor.Reply reply = dart.callFromDart(CHANNEL, "payByAli",
                Map.of("orderInfo", "app_id=2021000000000000&method=alipay.trade.app.pay&sign=x"));
        assertEquals("success", reply.status);
        assertNull(reply.value);
        List<DartExecutor.CallToDart> calls = awaitCallsToDart();
        assertEquals(1, calls.size());
        assertEquals("pay_failed", calls.get(0).method());
        Map<?, ?> result = (Map<?, ?>) calls.get(0).arguments();
        // The failure message shows the whole result map. Either status is accepted as a failed
        // payment.
        assertTrue(String.valueOf(result), List.of("4000", "5000").contains(result.get("resultStatus")));
    }

    @Test
    public void status9000IsPaySuccessWithTheRawResult() throws Exception {
        // The delegate is bound to a fresh MethodChannel on the same executor, so its calls to
        // Dart are recorded under the same channel name.
        PayCenterDelegate delegate = new PayCenterDelegate(activity, new MethodChannel(dart, CHANNEL));
        // Alipay here never answers 9000: the test hands the delegate's handler the message its pay
        // thread sends (what = ALI_PAY_FLAG, 1).
        Field handler = PayCenterDelegate.class.getDeclaredField("mHandler");
        handler.setAccessible(true);
        Map<String, String> paid = Map.of("resultStatus", "9000", "result", "{\"code\":\"10000\"}", "memo", "");
        ((Handler) handler.get(delegate)).obtainMessage(1, paid).sendToTarget();
        // Exactly one call is expected, and its arguments are the same map that was sent.
        assertEquals(List.of(new DartExecutor.CallToDart(CHANNEL, "pay_success", paid)), awaitCallsToDart());
    }
}
