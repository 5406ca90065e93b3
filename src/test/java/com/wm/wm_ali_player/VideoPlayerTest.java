/*
 * Tests the texture video player as it is reached over channels. "create" on "wm_ali_player"
 * replies with a texture id, and each player then answers on its own channel, "wm_ali_player/"
 * plus that id. PlayerTests.field reads private fields, searching superclasses, both from the
 * executor's handler map and from the SDK player. One test forwards every Dart call and then
 * disposes the player. The other feeds SDK event codes in and checks the Dart methods they become.
 */
package com.wm.wm_ali_player;

import static com.zalsadex.PlayerTests.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.Surface;

import cn.dravavex.mobile.MainActivity;

import com.tencent.rtmp.TXVodPlayer;

import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The texture player as Dart drives it. LiteAV plays nothing here, so what reaches the SDK is read
 * from the real TXVodPlayer's own fields, and its events are sent through the SDK's own dispatch
 * (TXVodPlayer.onNotifyEvent hands them to the listener the player registered).
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    private DartExecutor dart;
    /**
     * Whatever create replied is used twice: in the channel name and as the argument to dispose.
     */
    private Object textureId;
    private String channel;
    private VideoPlayer player;
    private TXVodPlayer vod;

    @Before
    public void create() throws Exception {
        dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
        DartExecutor.Reply created = dart.callFromDart("wm_ali_player", "create", null);
        assertEquals("success", created.status);
        textureId = created.value;
        channel = "wm_ali_player/" + textureId;
        // The executor keeps its handlers in a map keyed by channel, and the handler registered
        // for this channel is the player itself.
        player = (VideoPlayer) ((Map<?, ?>) field(dart, "handlers")).get(channel);
        vod = (TXVodPlayer) field(player, "vodPlayer");
    }

    @After
    public void clearEngine() {
        FlutterEngineCache.getInstance().clear();
    }

    @Test
    public void everyCallReachesThePlayerAndDisposeReleasesAndUnhooks() throws Exception {
        Surface surface = (Surface) field(player, "surface");
        // The player's surface is the same instance that was handed to the SDK player.
        assertSame(surface, field(vod, "mSurface"));
        // Each row holds a method and its value. A null value means no arguments; any other value
        // is sent as {"arg": value}.
        Object[][] calls = {{"setConfig", Map.of("Referer", "r")}, {"play", "http://127.0.0.1:9/v.mp4"},
                {"setAutoPlay", false}, {"setLoop", true}, {"setMute", true}, {"setRate", 1.5}, {"seek", 2500},
                {"pause", null}, {"resume", null}};
        for (Object[] call : calls) {
            DartExecutor.Reply reply = dart.callFromDart(channel, (String) call[0],
                    call[1] == null ? null : Map.of("arg", call[1]));
            assertEquals((String) call[0], "success", reply.status);
            assertNull(reply.value);
        }
        assertEquals(Map.of("Referer", "r"), field(field(vod, "mConfig"), "mHeaders"));
        assertEquals("http://127.0.0.1:9/v.mp4", field(vod, "mPlayUrl"));
        assertEquals(false, field(vod, "mAutoPlay"));
        assertTrue(vod.isLoop());
        assertEquals(true, field(vod, "mMute"));
        // The rate arrives as the double 1.5 and is stored as the float 1.5f.
        assertEquals(1.5f, field(vod, "mRate"));

        // After dispose the play URL is cleared, the surface is released, textureEntry is null,
        // and further calls on the channel get notImplemented.
        DartExecutor.Reply disposed = dart.callFromDart(channel, "dispose", Map.of("arg", textureId));
        assertEquals("success", disposed.status);
        assertNull(disposed.value);
        assertEquals("", field(vod, "mPlayUrl"));
        assertFalse(surface.isValid());
        assertNull(field(player, "textureEntry"));
        assertEquals("notImplemented", dart.callFromDart(channel, "pause", null).status);
    }

    @Test
    public void sdkEventsReachDartAsMapped() throws Exception {
        // Play first, then drop everything recorded so far, so that only calls caused by the
        // events below are compared.
        dart.callFromDart(channel, "play", Map.of("arg", "http://127.0.0.1:9/v.mp4"));
        dart.callsToDart().clear();
        Bundle progress = new Bundle();
        progress.putInt("EVT_PLAY_PROGRESS_MS", 1000);
        progress.putInt("EVT_PLAY_DURATION_MS", 5000);
        progress.putInt("EVT_PLAYABLE_DURATION_MS", 2000);
        // The silent SDK never plays (isPlaying() is false), so its progress event is dropped.
        assertFalse(vod.isPlaying());
        vod.onNotifyEvent(2005, progress);
        // In order these become onPlayBegin, onLoading, onLoadingEnd, onNetDisconnect, onPrepared
        // with zero width and height, onFirstFrame and onPlayEnd.
        for (int event : new int[] {2004, 2007, 2014, -2301, 2013, 2003, 2006}) {
            vod.onNotifyEvent(event, new Bundle());
        }
        Bundle net = new Bundle();
        net.putInt("NET_SPEED", 321);
        // The NET_SPEED value of 321 reaches Dart as netSpeed=321 in onNetStatus.
        vod.onNotifyEvent(15001, net);
        // The looper is idled so the calls to Dart posted by the listener have run before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> seen = new ArrayList<>();
        for (DartExecutor.CallToDart call : dart.callsToDart()) {
            // Every recorded call has to be on this player's own channel.
            assertEquals(channel, call.channel());
            seen.add(call.method() + " " + call.arguments());
        }
        assertEquals(List.of("onPlayBegin {}", "onLoading {}", "onLoadingEnd {}", "onNetDisconnect {}",
                "onPrepared {width=0, height=0}", "onFirstFrame {}", "onPlayEnd {}", "onNetStatus {netSpeed=321}"), seen);
        // 2006 stopped the player.
        assertEquals("", field(vod, "mPlayUrl"));
    }
}
