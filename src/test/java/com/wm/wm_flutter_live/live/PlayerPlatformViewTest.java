/*
 * Drives the live/VOD platform view through the Flutter engine's Dart executor as Dart would.
 * `open` creates a view whose conf points at a local HTTP server, `call` invokes a method on the
 * view's channel, and `until` idles the main looper while collecting what the view sent back. The
 * server's `/center` answers with whatever the test last put in `answer` and counts hits, so a
 * test can see how often the center was asked; `/stream` counts offers and replies with a minimal
 * SDP. The running player is reached through GloabalConfig's process-wide slot and private fields,
 * and `stop` tears that slot, the server and the shared timers down after each test.
 */
package com.wm.wm_flutter_live.live;

import static com.zalsadex.PlayerTests.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import cn.dravavex.mobile.MainActivity;

import com.sun.net.httpserver.HttpServer;
import com.tencent.rtmp.TXVodPlayer;
import com.zalsadex.common.BackgroundTimer;
import com.zalsadex.PlayerTests;
import com.zalsadex.common.GloabalConfig;
import com.zalsadex.common.LogReport;
import com.zalsadex.tcvod.TcVod;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The live/VOD player view as Dart creates and drives it, against a play-info center served on
 * 127.0.0.1. LiteAV plays nothing here: TcVod's events are handed to it as the SDK would send them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerPlatformViewTest {
    private HttpServer server;
    private String base;
    /**
     * Volatile because the server's handler thread reads it while the test thread sets it before
     * each open.
     */
    private volatile String answer;
    /**
     * Incremented on the server thread for each /center request. The tests assert it to show that
     * getters and clarity switches reuse the first reply, while a line switch asks again.
     */
    private final AtomicInteger centerHits = new AtomicInteger();
    /**
     * Counts requests to /stream; the live test waits on it to see that the rebuilt player reached
     * that line's URL.
     */
    private final AtomicInteger streamOffers = new AtomicInteger();
    /**
     * The executor of MainActivity's engine: it records each call the app makes to Dart and lets
     * the test call the app's channels as Dart.
     */
    private DartExecutor dart;

    @Before
    public void start() throws Exception {
        // Port 0 lets the OS pick a free port; backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/center", exchange -> {
            centerHits.incrementAndGet();
            // Read per request, so a test may change `answer` between opens and each view gets the
            // reply current at its fetch.
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // The ALBERIO line's stream URL: its player posts the SDP offer here and gets an answer.
        server.createContext("/stream", exchange -> {
            streamOffers.incrementAndGet();
            // A bare session description is enough, since the test only counts that the offer
            // arrived.
            byte[] sdp = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, sdp.length);
            exchange.getResponseBody().write(sdp);
            exchange.close();
        });
        server.start();
        // Built from the port actually bound, so the URLs in replies and assertions match whatever
        // port was picked.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // `setup` drives the activity to resumed, so its Flutter engine exists before any view is
        // created.
        dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
    }

    @After
    public void stop() {
        // The null check covers tests that already destroyed the player through player_destroy or
        // never built one.
        if (GloabalConfig.getInstance().getmPlayer() != null) {
            GloabalConfig.getInstance().getmPlayer().destroy();
        }
        server.stop(0);
        // Clears the global player slot, center URL and line flags, so the next test's open starts
        // from defaults.
        PlayerTests.reset();
        // The watch-time report and the background timer are singletons that outlive the test, so
        // they are stopped here.
        LogReport.getInstance().EndWatchTime();
        BackgroundTimer.getInstance().stopTimer();
    }

    /** Creates the view with a conf for the local center (dev "local" keeps the URL set here). */
    private int open(boolean live, String center) {
        // The center URL is set globally before createPlatformView reads it. The two-argument
        // overload lets a test point at an unreachable port.
        GloabalConfig.getInstance().setCentrUrl(center);
        Map<String, Object> conf = new HashMap<>();
        conf.put("live", live);
        String[] keys = {"roomId", "videoId", "mid", "appId", "code", "classtype", "role", "classId", "mthid",
                "childid", "grpid", "appversion"};
        for (String key : keys) {
            // Each identity field gets its own name plus "1", for example roomId becomes
            // "roomId1"; the local center answers the same whatever they hold.
            conf.put(key, key + "1");
        }
        conf.put("classfy", "h");
        conf.put("dev", "local");
        // Returns the view id; Dart and the view then talk on the channel "wm_flutter_live/" + id.
        return dart.createPlatformView("wm_flutter_live", conf);
    }

    private int open(boolean live) {
        return open(live, base + "/center");
    }

    /** Idles until the view's channel has had a call to method (bounded), then returns and clears its calls. */
    private List<String> until(int view, String method) throws InterruptedException {
        // Polls for up to 5000 ms, idling the main looper each pass so callbacks posted there run
        // on this thread.
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> seen = new ArrayList<>();
            boolean done = false;
            // The whole record is rescanned each pass, so `seen` holds every call on this view's
            // channel since the last clear, in the order made.
            for (DartExecutor.CallToDart call : dart.callsToDart()) {
                if (call.channel().equals("wm_flutter_live/" + view)) {
                    seen.add(call.method() + " " + call.arguments());
                    done |= call.method().equals(method);
                }
            }
            if (done) {
                // All recorded calls are cleared, not only this view's, so the next `until` starts
                // from here; a timeout leaves the record intact.
                dart.callsToDart().clear();
                return seen;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("no " + method + " in " + seen);
            }
            Thread.sleep(20);
        }
    }

    private DartExecutor.Reply call(int view, String method, Object args) {
        return dart.callFromDart("wm_flutter_live/" + view, method, args);
    }

    private String vodAnswer() {
        // Builds a VOD reply whose URLs sit on the local server, for example hd at base + "/hd".
        // The marks with status 1 at offset 30 and status 2 at offset 95 are what
        // player_get_play_time_dot reports as start "30" and end "95".
        return "{\"code\":0,\"data\":{\"roomId\":\"r1\",\"sectionId\":\"s1\",\"timestamp\":\"" + System.currentTimeMillis()
                + "\",\"playUrls\":[{\"url\":\"" + base + "/v.m3u8\",\"vendor\":\"TENCENT_CLOUD\"}],"
                + "\"hdPlayUrls\":[{\"url\":\"" + base + "/hd\"}],\"sdPlayUrls\":[{\"url\":\"" + base + "/sd\"}],"
                + "\"ldPlayUrls\":[{\"url\":\"" + base + "/ld\"}],"
                + "\"videoMarks\":[{\"status\":1,\"offset\":30},{\"status\":2,\"offset\":95}]}}";
    }

    @Test
    public void vodOpensFromTheCenterAndStartsPlaying() throws Exception {
        answer = vodAnswer();
        int view = open(false);
        // The fetch, the init, the start and the first zero progress all arrive without any SDK
        // event being fed in.
        assertEquals(List.of("onInit {msg=success, success=true}", "onPlayBegin {}", "onPlayProgress {duration=0, current=0}"),
                until(view, "onPlayProgress"));
        assertEquals(1, centerHits.get());
        // classfy "h" picked the hd URL, and the SDK player was started on it.
        TXVodPlayer sdk = (TXVodPlayer) field(GloabalConfig.getInstance().getmPlayer(), "mVodPlayer");
        // The hd URL is read from the SDK player's own field, which shows that the view started
        // the SDK on it.
        assertEquals(base + "/hd", field(sdk, "mPlayUrl"));
    }

    @Test
    public void centerErrorsEndInAFailedInit() throws Exception {
        String ok = "\"playUrls\":[{\"url\":\"u\",\"vendor\":\"TENCENT_CLOUD\"}]";
        // Each case pairs a center reply with the init message it must yield. A missing or nonzero
        // code echoes the center URL and the raw reply. A reply lacking roomId, sectionId or a
        // non-empty playUrls gets the same generic play URL failure.
        String[][] cases = {
                {"{}", "no code key.centerurl:" + base + "/center res:{}"},
                {"{\"code\":3}", "failed.reqcenterurlcode:3 centerurl:" + base + "/center res:{\"code\":3}"},
                {"{\"code\":0,\"data\":{\"sectionId\":\"s\"," + ok + "}}", "failed:get playurl error."},
                {"{\"code\":0,\"data\":{\"roomId\":\"r\"," + ok + "}}", "failed:get playurl error."},
                {"{\"code\":0,\"data\":{\"roomId\":\"r\",\"sectionId\":\"s\",\"playUrls\":[]}}", "failed:get playurl error."},
                {"{\"code\":0,\"data\":{\"roomId\":\"r\",\"sectionId\":\"s\"}}", "failed:get playurl error."}};
        for (String[] c : cases) {
            answer = c[0];
            // Each case opens a new view and `until` clears the record, so each assertion sees
            // only that view's single onInit.
            assertEquals(c[0], List.of("onInit {msg=" + c[1] + ", success=false}"), until(open(false), "onInit"));
        }
        // Port 1 refuses the connection, so the fetch fails before any reply and the message
        // carries the ConnectException text.
        List<String> unreachable = until(open(false, "http://127.0.0.1:1/center"), "onInit");
        assertTrue(unreachable.toString(), unreachable.size() == 1
                && unreachable.get(0).matches("onInit \\{msg=reqplayurlerror.*ConnectException.*, success=false}"));
    }

    @Test
    public void dartControlsTheVodAndTcVodEventsReachDart() throws Exception {
        answer = vodAnswer();
        int view = open(false);
        until(view, "onPlayProgress");
        TcVod vod = (TcVod) GloabalConfig.getInstance().getmPlayer();
        TXVodPlayer sdk = (TXVodPlayer) field(vod, "mVodPlayer");
        // Each getter is paired with its expected value. The line list is null for a VOD, and the
        // current line is the vendor of the reply's playUrls entry.
        String[][] getters = {{"player_get_play_time_dot", "{\"start\":\"30\",\"end\":\"95\"}"},
                {"player_get_live_line_list", null}, {"player_get_live_current_line", "TENCENT_CLOUD"},
                {"player_get_vod_definition_list", "[\"h\",\"s\",\"l\"]"}, {"player_get_vod_current_definition", "h"},
                {"player_getVersion", "1.2.7"}};
        for (String[] getter : getters) {
            assertEquals(getter[0], getter[1], call(view, getter[0], null).value);
        }
        assertEquals("notImplemented", call(view, "player_nope", null).status);

        // Pause, resume and seek each reply 0 and are echoed to Dart as onPlayPause, onPlayBegin
        // and onSeek, in call order.
        assertEquals(0, call(view, "player_pause", null).value);
        assertEquals(0, call(view, "player_resume", null).value);
        assertEquals(0, call(view, "player_seek", Map.of("seek", 12)).value);
        assertEquals(List.of("onPlayPause {}", "onPlayBegin {}", "onSeek {position=12}"), until(view, "onSeek"));
        assertEquals(0, call(view, "player_setRate", Map.of("rate", 1.5)).value);
        assertEquals(0, call(view, "player_setMute", Map.of("mute", true)).value);
        assertEquals(1.5f, field(sdk, "mRate"));
        assertEquals(true, field(sdk, "mMute"));
        // Switching clarity restarts the SDK on that list's URL: "l" gives base + "/ld" and "s"
        // gives base + "/sd", and the current definition follows.
        for (String clarity : new String[] {"l", "s"}) {
            assertEquals(0, call(view, "player_switchClarity", Map.of("clarity", clarity)).value);
            assertEquals(clarity, call(view, "player_get_vod_current_definition", null).value);
            assertEquals(base + "/" + clarity + "d", field(sdk, "mPlayUrl"));
        }
        assertEquals(0, call(view, "player_reportMessageLog", Map.of("message", "hi")).value);
        // A blank line is not switched to; Dart gets an error.
        assertEquals("error", call(view, "player_switch_live_line", Map.of("line", " ")).status);
        // The clarity switches used the URLs from the first reply, so the center was still asked
        // only once.
        assertEquals(1, centerHits.get());
        assertEquals(0, call(view, "player_stop", null).value);
        assertTrue(GloabalConfig.getInstance().isPlayerStop());
        // Stop clears the SDK's URL; replay then starts on the last chosen clarity, "sd", not the
        // first one, "hd".
        assertEquals("", field(sdk, "mPlayUrl"));
        assertEquals(0, call(view, "player_rePlay", null).value);
        assertEquals(base + "/sd", field(sdk, "mPlayUrl"));

        // The replay holds progress back until 2013 (prepared); 59500 of 60000 ms reports 59/60.
        Bundle progress = new Bundle();
        progress.putInt("EVT_PLAY_PROGRESS_MS", 59500);
        progress.putInt("EVT_PLAY_DURATION_MS", 60000);
        Bundle error = new Bundle();
        error.putString("EVT_MSG", "net down");
        // This progress comes before 2013 in the replay, so nothing reaches Dart; the same bundle
        // after 2013 is reported.
        vod.onPlayEvent(sdk, 2005, progress);
        for (int event : new int[] {2004, 2007, 2014, 2013}) {
            vod.onPlayEvent(sdk, event, new Bundle());
        }
        vod.onPlayEvent(sdk, 2005, progress);
        vod.onPlayEvent(sdk, 2006, new Bundle());
        vod.onPlayEvent(sdk, -2301, error);
        // The expected list holds one Dart call for each event after the held-back one, in the
        // order sent. The -2301 event carries its bundle's message out with code 40001 and leaves
        // the player stopped.
        assertEquals(List.of("onPlayBegin {}", "onPlayLoading {}", "onPlayLoadEnd {}", "onPlayBegin {}",
                "onPlayProgress {duration=60, current=59}", "onPlayStop {}", "onError {msg=net down, code=40001}"),
                until(view, "onError"));
        assertTrue(GloabalConfig.getInstance().isPlayerStop());

        // Playing again from the stopped state sends the same begin and zero-progress pair as the
        // first start.
        assertEquals(0, call(view, "player_play", null).value);
        assertEquals(List.of("onPlayBegin {}", "onPlayProgress {duration=0, current=0}"), until(view, "onPlayProgress"));
        // player_destroy empties the global slot, so `stop` finds no player to destroy.
        assertEquals(0, call(view, "player_destroy", null).value);
        assertNull(GloabalConfig.getInstance().getmPlayer());
    }

    @Test
    public void liveRoomTakesItsLinesFromTheWebrtcEntries() throws Exception {
        // The reply mixes one FLV entry with two WEBRTC entries; only the WEBRTC ones become
        // lines, so TENCENT_CLOUD is not offered.
        answer = "{\"code\":0,\"data\":{\"sectionId\":\"s1\",\"playUrls\":["
                + "{\"vf\":\"FLV\",\"vendor\":\"TENCENT_CLOUD\",\"order\":0,\"url\":\"" + base + "/flv\"},"
                + "{\"vf\":\"WEBRTC\",\"vendor\":\"ALIYUN\",\"order\":0,\"url\":\"" + base + "/aliyun\"},"
                + "{\"vf\":\"WEBRTC\",\"vendor\":\"ALBERIO\",\"order\":1,\"url\":\"" + base + "/stream\"}]}}";
        int view = open(true);
        // Order 0 is the default line. The ALIYUN line builds no player and sends no onInit.
        long deadline = System.currentTimeMillis() + 5000;
        while (!(base + "/aliyun").equals(GloabalConfig.getInstance().GetUrl()) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(base + "/aliyun", GloabalConfig.getInstance().GetUrl());
        assertEquals("ALIYUN", call(view, "player_get_live_current_line", null).value);
        // Lines appear in reply order, each offering only the "h" definition.
        assertEquals("[{\"definitions\":[\"h\"],\"key\":\"ALIYUN\"},{\"definitions\":[\"h\"],\"key\":\"ALBERIO\"}]",
                call(view, "player_get_live_line_list", null).value);

        // Switching rebuilds on the ALBERIO line: its player starts and posts its offer to that line's URL.
        assertEquals(0, call(view, "player_switch_live_line", Map.of("line", "ALBERIO")).value);
        // The switch fetched the center again and sent a successful init for the new player.
        assertEquals(List.of("onInit {msg=success, success=true}"), until(view, "onInit"));
        assertEquals(2, centerHits.get());
        assertEquals("ALBERIO", call(view, "player_get_live_current_line", null).value);
        deadline = System.currentTimeMillis() + 5000;
        // This loop only sleeps; the counter is bumped on the server thread.
        while (streamOffers.get() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(1, streamOffers.get());

        // TENCENT_CLOUD has no WEBRTC entry.
        assertEquals(0, call(view, "player_switch_live_line", Map.of("line", "TENCENT_CLOUD")).value);
        // A line with no WEBRTC entry gets an error naming it, code 60001, then a failed init with
        // the generic play URL message.
        assertEquals(List.of("onError {msg=cannot find line:TENCENT_CLOUD, code=60001}",
                "onInit {msg=failed:get playurl error., success=false}"), until(view, "onInit"));
    }
}
