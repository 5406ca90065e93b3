package cn.dravavex.umeng.umeng;

import static org.junit.Assert.assertEquals;

import cn.dravavex.mobile.MainActivity;

import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UmengPluginTest {

    @After
    public void clearEngine() {
        FlutterEngineCache.getInstance().clear();
    }

    @Test
    public void initUmengRepliesTrue() {
        DartExecutor dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
        DartExecutor.Reply reply = dart.callFromDart("umeng", "init_umeng", null);
        assertEquals("success", reply.status);
        assertEquals(true, reply.value);
    }

    @Test
    public void anExceptionRepliesErrorMinusOne() {
        // Called before any engine attached it, the plugin has no context: reading it throws.
        DartExecutor.Reply reply = new DartExecutor.Reply();
        new UmengPlugin().onMethodCall(new MethodCall("init_umeng", null), reply);
        assertEquals("error", reply.status);
        assertEquals("-1", reply.errorCode);
    }
}
