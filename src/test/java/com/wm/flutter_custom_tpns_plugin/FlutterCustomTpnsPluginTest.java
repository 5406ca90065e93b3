/*
 * Drives the push plugin through the app's main activity under Robolectric. Each test launches the
 * activity, makes the calls Dart would make on the plugin's channel, and then checks two things:
 * the calls the plugin sends back to Dart, and the settings left in the "tpush_config" shared
 * preferences. The engine cache is cleared after every test so that no cached engine carries into
 * the next one.
 */
package com.wm.flutter_custom_tpns_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import cn.dravavex.mobile.MainActivity;

import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FlutterCustomTpnsPluginTest {
    /**
     * One name serves both to send calls and to filter the recorded calls to Dart, so traffic on
     * any other channel is left out of the comparisons.
     */
    private static final String CHANNEL = "flutter_custom_tpns_plugin";
    private DartExecutor dart;

    @After
    public void clearEngine() {
        FlutterEngineCache.getInstance().clear();
    }

    /**
     * Every test must call this before call or callsToDart, because dart stays null until then. A
     * null intent gives a launch with no data.
     */
    private void start(Intent launch) {
        dart = Robolectric.buildActivity(MainActivity.class, launch).setup().get().getFlutterEngine().getDartExecutor();
    }

    private Object call(String method, Object args) {
        // The method name is the assertion message, so a failure names the call that did not
        // succeed.
        DartExecutor.Reply reply = dart.callFromDart(CHANNEL, method, args);
        assertEquals(method, "success", reply.status);
        // The looper is idled after the reply so that work the handler posted, such as its calls
        // to Dart, has run before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return reply.value;
    }

    /** The calls to Dart on the plugin's channel, as "method arguments". */
    private List<String> callsToDart() {
        return dart.callsToDart().stream().filter(c -> c.channel().equals(CHANNEL))
                .map(c -> c.method() + " " + c.arguments()).collect(Collectors.toList());
    }

    private static SharedPreferences pushConfig() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("tpush_config", Context.MODE_PRIVATE);
    }

    /** What the push SDK was told, without the token it keeps. */
    private static Map<String, ?> pushSettings() {
        // Removing the key from a HashMap copy leaves the stored token in place, so xgToken can
        // still be checked against it.
        Map<String, ?> settings = new HashMap<>(pushConfig().getAll());
        // The token's value is not predictable, so dropping it lets the rest be compared with a
        // fixed map.
        settings.remove("token");
        return settings;
    }

    @Test
    public void startXgRegistersConfiguresVendorsAndHandsTheLaunchDataOnce() {
        // The launch URI is expected to reach Dart as the "custom" value of onOpenNotification.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://host/news?id=7")));
        assertEquals(-1, call("startXg", Map.of("miAppId", "mi-id", "miAppKey", "mi-key",
                "oppoAppKey", "oppo-key", "oppoAppSecret", "oppo-secret")));
        assertEquals(List.of("onRegisteredDeviceTokenNotification {success=true}",
                "onOpenNotification {custom=https://host/news?id=7}"), callsToDart());
        // The keys are renamed on the way through: oppoAppKey is stored as oppo_app_id and
        // oppoAppSecret as oppo_app_key. Supplying both mi values and both oppo values also sets
        // other_push.
        assertEquals(Map.of("auto_start", false, "mi_app_id", "mi-id", "mi_app_key", "mi-key",
                "oppo_app_id", "oppo-key", "oppo_app_key", "oppo-secret", "other_push", true), pushSettings());
        Object token = call("xgToken", null);
        assertNotNull(token);
        assertEquals(pushConfig().getString("token", null), token);

        // A second startXg registers again, but the launch data is not delivered a second time, so
        // three calls are recorded rather than four.
        call("startXg", Map.of());
        assertEquals(List.of("onRegisteredDeviceTokenNotification {success=true}",
                "onOpenNotification {custom=https://host/news?id=7}",
                "onRegisteredDeviceTokenNotification {success=true}"), callsToDart());
    }

    @Test
    public void vendorChannelsNeedBothValuesAndSetEnableDebugIsKept() {
        start(null);
        // Only one value of each vendor pair is given, so neither vendor is stored and other_push
        // is never set.
        call("startXg", Map.of("miAppId", "mi-id", "oppoAppSecret", "oppo-secret"));
        assertEquals(List.of("onRegisteredDeviceTokenNotification {success=true}"), callsToDart());
        assertEquals(Map.of("auto_start", false), pushSettings());
        assertEquals(-1, call("setEnableDebug", Map.of("enableDebug", true)));
        // The earlier auto_start setting is kept, and enable_debug is added beside it.
        assertEquals(Map.of("auto_start", false, "enable_debug", true), pushSettings());
    }

    @Test
    public void aNotificationClickWithAnActivityNameReachesDart() {
        start(null);
        String clicked = "com.tencent.android.tpush.action.NOTIFICATION_CLICKED";
        // A click with no activity_name reaches Dart with nothing; only the second broadcast
        // produces a call, with the activity name as "custom".
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(clicked));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(clicked)
                .putExtra("activity_name", "cn.dravavex.mobile.MainActivity"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("onOpenNotification {custom=cn.dravavex.mobile.MainActivity}"), callsToDart());
    }
}
