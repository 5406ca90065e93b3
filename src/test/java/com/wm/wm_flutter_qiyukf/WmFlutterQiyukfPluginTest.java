/*
 * Checks the Qiyu customer-service plugin from two sides: the methods Dart calls on the
 * "wm_flutter_qiyukf" channel, and the Glide-based image loaders held by Unicorn. Because the
 * SDK's state is not public, `unicorn` reads its static fields by reflection to see what the
 * plugin handed over. `clear` resets the engine cache, the logged-in user and Glide after each
 * test, so one test's state does not reach the next.
 */
package com.wm.wm_flutter_qiyukf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.dravavex.mobile.MainActivity;

import com.bumptech.glide.Glide;
import com.qiyukf.unicorn.api.ImageLoaderListener;
import com.qiyukf.unicorn.api.ServiceMessageActivity;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.UnicornGifImageLoader;
import com.qiyukf.unicorn.api.UnicornImageLoader;
import com.qiyukf.unicorn.api.YSFOptions;
import com.qiyukf.unicorn.api.YSFUserInfo;

import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.FutureTask;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class WmFlutterQiyukfPluginTest {
    /**
     * Holds the generated PNG and is deleted after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void clear() {
        FlutterEngineCache.getInstance().clear();
        Unicorn.logout();
        Glide.tearDown();
    }

    /** What the Qiyu SDK was given (its state is not public). */
    private static Object unicorn(String field) throws Exception {
        Field f = Unicorn.class.getDeclaredField(field);
        f.setAccessible(true);
        // The owner is null because the fields read here are static.
        return f.get(null);
    }

    private Intent openedChat() {
        // Idling first lets a posted start take place. Each call then takes one launch off the
        // shadow application's queue.
        shadowOf(Looper.getMainLooper()).idle();
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(ServiceMessageActivity.class.getName(), chat.getComponent().getClassName());
        return chat;
    }

    @Test
    public void methodsReplyOneAndTheChatOpensWithItsTitle() throws Exception {
        DartExecutor dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
        String channel = "wm_flutter_qiyukf";
        // Every method replies 1. setUserInfo hands mid and userData to the SDK as the user's id
        // and data.
        assertEquals(1, dart.callFromDart(channel, "setUserInfo", Map.of("mid", "m-42", "userData", "[]")).value);
        YSFUserInfo user = (YSFUserInfo) unicorn("userInfo");
        assertEquals("m-42", user.userId);
        assertEquals("[]", user.data);
        assertEquals(1, dart.callFromDart(channel, "initSDK", null).value);
        assertEquals(1, dart.callFromDart(channel, "openServicePage", Map.of("pageTitle", "售后")).value);
        assertEquals("售后", openedChat().getStringExtra("title"));
        // An empty title falls back to a fixed default title in the opened chat.
        assertEquals(1, dart.callFromDart(channel, "openServicePage", Map.of("pageTitle", "")).value);
        assertEquals("会话", openedChat().getStringExtra("title"));
        assertEquals(1, dart.callFromDart(channel, "logout", null).value);
        // logout clears the user the SDK holds.
        assertNull(unicorn("userInfo"));
    }

    @Test
    public void theGlideLoadersAppConfiguredLoadAGivenImage() throws Exception {
        File png = folder.newFile("face.png");
        // A 6 by 4 image has a distinct width and height, so each load can be checked against
        // them.
        ImageIO.write(new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        UnicornImageLoader loader = (UnicornImageLoader) unicorn("imageLoader");
        UnicornGifImageLoader gifLoader = ((YSFOptions) unicorn("options")).gifImageLoader;

        // loadImageSync blocks until Glide is done, so it runs off the main thread.
        FutureTask<Bitmap> sync = new FutureTask<>(() -> loader.loadImageSync(png.getPath(), 0, 0));
        new Thread(sync).start();
        // A one-slot array lets the anonymous listener store the bitmap it receives.
        Bitmap[] loaded = new Bitmap[1];
        loader.loadImage(Uri.fromFile(png).toString(), 0, 0, new ImageLoaderListener() {
            @Override public void onLoadComplete(Bitmap bitmap) { loaded[0] = bitmap; }
            @Override public void onLoadFailed(Throwable e) { }
        });
        ImageView skipped = new ImageView(app);
        ImageView shown = new ImageView(app);
        // Glide loads into a view once it knows its size.
        skipped.setLayoutParams(new ViewGroup.LayoutParams(6, 4));
        shown.setLayoutParams(new ViewGroup.LayoutParams(6, 4));
        // A null path and a null mime type each leave the view empty; only the call with both set
        // loads into `shown`.
        gifLoader.loadGifImage(null, skipped, "image/gif");
        gifLoader.loadGifImage(png.getPath(), skipped, null);
        gifLoader.loadGifImage(png.getPath(), shown, "image/gif");

        long deadline = System.currentTimeMillis() + 5000;
        // Waits for all three results, idling the main looper so that deliveries posted there run.
        while ((!sync.isDone() || loaded[0] == null || shown.getDrawable() == null)
                && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(sync.isDone());
        // With sizes 0 and 0 the bitmap keeps the file's own 6 by 4 size.
        assertEquals(6, sync.get().getWidth());
        assertEquals(4, loaded[0].getHeight());
        assertEquals(6, shown.getDrawable().getIntrinsicWidth());
        assertNull(skipped.getDrawable());
    }
}
