/*
 * Checks app start-up under Robolectric. The first MainActivity builds an engine, stores it in
 * FlutterEngineCache under a fixed key, runs Dart with the root route and answers on each plugin
 * channel, and a second activity reuses that engine. A VIEW intent's path and query become the
 * initial route.
 */
package cn.dravavex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void clearEngine() {
        // Empties the cache so the next test's activity builds a new engine instead of reusing
        // this one.
        FlutterEngineCache.getInstance().clear();
    }

    /**
     * Returns the argument of the first setInitialRoute call on flutter/navigation that the engine
     * recorded, or null if none was made.
     */
    private static String initialRoute(FlutterEngine engine) {
        for (DartExecutor.CallToDart call : engine.getDartExecutor().callsToDart()) {
            if (call.channel().equals("flutter/navigation") && call.method().equals("setInitialRoute")) {
                return (String) call.arguments();
            }
        }
        return null;
    }

    @Test
    public void startBuildsOneCachedEngineWithEveryPluginAndTheRootRoute() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        FlutterEngine engine = first.getFlutterEngine();
        // The activity's engine must be the very object stored in the cache under this key.
        assertSame(engine, FlutterEngineCache.getInstance().get("audio_service_engine"));
        assertTrue(engine.getDartExecutor().isExecutingDart());
        assertEquals("/", initialRoute(engine));
        // Start-up must have logged at least one line under this tag.
        assertFalse(ShadowLog.getLogsForTag("FluwxRequestHandler").isEmpty());
        // Every plugin of the registrant answers on its channel.
        for (String channel : new String[] {"umeng", "flutter_custom_tpns_plugin", "wm_flutter_qiyukf",
                "pay_center_plugin", "wm_ali_player", "wm_channel"}) {
            // An unknown method must be answered notImplemented on each channel; the channel name
            // labels a failing assertion.
            assertEquals(channel, "notImplemented", engine.getDartExecutor().callFromDart(channel, "nope", null).status);
        }
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A second activity must get the cached engine rather than build a new one.
        assertSame(engine, second.getFlutterEngine());
    }

    @Test
    public void deepLinkGivesPathAndQueryAsInitialRoute() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://host/detail?id=3"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        assertEquals("/detail?id=3", initialRoute(activity.getFlutterEngine()));
    }
}
