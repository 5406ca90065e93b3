/*
 * Robolectric tests cover LogReport and BackgroundTimer. The first test points the singleton's
 * private report URL at an in-process HttpServer. That server queues each posted body, holds the
 * request for 1 s, then answers 500. This lets the test check that reporting does not block the
 * caller, which fields the enter and watch reports carry, and how the watch heartbeat opens and
 * closes. The second test checks that BackgroundTimer clears and sets GloabalConfig's
 * background-long flag. reset restores the report URL and ends the shared timers, the watch
 * session and the config flags after each test.
 */
package com.zalsadex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.zalsadex.PlayerTests;
import com.zalsadex.SuperPlayerImpl;
import com.zalsadex.SuperPlayerObserver;
import com.zalsadex.WmCloudVideoView;
import com.zalsadex.tcvod.TcVod;
import com.zalsadex.utils.NetUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LogReportTest {
    private HttpServer server;
    private Field reqUrl;
    private Object placeholderUrl;
    /**
     * A separate timer instance lets its threshold be lowered by reflection without touching the
     * singleton timer.
     */
    private final BackgroundTimer shortTimer = new BackgroundTimer();
    /**
     * Server threads add bodies in arrival order, and the test thread takes them with a timed
     * poll.
     */
    private final BlockingQueue<String> posted = new LinkedBlockingQueue<>();

    @After
    public void reset() throws Exception {
        // reqUrl is set only by the reporting test, so only then is there a URL to restore and a
        // server to stop.
        if (reqUrl != null) {
            reqUrl.set(LogReport.getInstance(), placeholderUrl);
            server.stop(0);
        }
        LogReport.getInstance().EndWatchTime();
        shortTimer.stopTimer();
        BackgroundTimer.getInstance().stopTimer();
        GloabalConfig.getInstance().setBackgroundDurationLong(false);
        GloabalConfig.getInstance().setCentrUrl(null);
    }

    /**
     * Checks the condition before each 20 ms sleep. Returns true as soon as it holds, or false
     * once 3 s have passed.
     */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 3000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
        }
        return true;
    }

    /** The next report of that type; reports from players of other tests winding down are skipped. */
    private JSONObject next(String type, long millis) throws Exception {
        // Each poll waits only for the time still left, with a minimum of 1 ms, so the whole call
        // is bounded by millis. A null body means the time ran out. Example: next("watch", 300)
        // returns null when no watch body arrives within 300 ms.
        for (long end = System.currentTimeMillis() + millis; ; ) {
            String body = posted.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            if (body == null || body.contains("\"event_type\":\"" + type + "\"")) {
                return body == null ? null : new JSONObject(body);
            }
        }
    }

    @Test
    public void reportsArePostedWithoutWaitingAndTheWatchHeartbeatStartsAndEnds() throws Exception {
        // Every post is held 1 s by the server and then refused.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives every held post its own thread, so one post never waits behind
        // another's 1 s sleep. Daemon threads do not keep the JVM alive.
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r);
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/report", exchange -> {
            // The body is queued before the delay, so the test sees a post about 1 s before its
            // refusal.
            posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Status 500 with length -1 sends no response body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        // The report endpoint is fixed to placeholder domains: the test points it at its server.
        LogReport report = LogReport.getInstance();
        reqUrl = LogReport.class.getDeclaredField("mReqUrl");
        reqUrl.setAccessible(true);
        // The placeholder value is kept so reset can put it back.
        placeholderUrl = reqUrl.get(report);
        // Port 0 at create lets the system pick a free port, which is read back here.
        reqUrl.set(report, "http://127.0.0.1:" + server.getAddress().getPort() + "/report");
        // Any watch session left by an earlier player is ended, so the heartbeat checks start from
        // none.
        report.EndWatchTime();

        // Opening a player fills in the device facts (its center is unreachable here).
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // The shadow reports 3,000,000,000 bytes of total memory, which the enter report must
        // carry as the string "3000000000".
        memory.totalMem = 3000000000L;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // Nothing listens on loopback port 1, so the center request fails quickly.
        GloabalConfig.getInstance().setCentrUrl("http://127.0.0.1:1/center");
        String conf = "{\"live\":false,\"dev\":\"local\",\"roomId\":\"r\",\"videoId\":\"v\",\"mid\":\"m\",\"appId\":\"a\","
                + "\"classfy\":\"h\",\"code\":\"c\",\"classtype\":\"t\",\"role\":\"s\",\"classId\":\"k\",\"mthid\":\"1\","
                + "\"childid\":\"2\",\"grpid\":\"3\",\"appversion\":\"9\"}";
        new SuperPlayerImpl(new SuperPlayerObserver() { }, conf, app, new WmCloudVideoView(app));

        long start = System.currentTimeMillis();
        report.ReportLogEnter();
        // The server holds every post for 1 s, so returning within 500 ms shows the post is not
        // awaited on the calling thread.
        assertTrue(System.currentTimeMillis() - start < 500);
        // The 5 s limit covers the 1 s hold on posts ahead of this one.
        JSONObject enter = next("enter", 5000);
        assertEquals("3000000000", enter.getString("device_mem"));
        assertEquals(NetUtil.GetNetStateStr(app), enter.getString("net_status"));

        // Playing opens a watch session with a heartbeat at once; PLAYING again while watching
        // sends none; the end (2006) closes it and the next begin (2004) opens a new one. The
        // refused posts change nothing.
        TcVod vod = new TcVod(new SuperPlayerObserver() { });
        vod.init(conf, app, new TXCloudVideoView(app));
        // Port 9 on loopback has no server, and the watch reports do not depend on playback
        // succeeding.
        vod.setPlayURL("http://127.0.0.1:9/v.m3u8");
        vod.play();
        // what_interval "0" marks the heartbeat sent as soon as the session opens.
        assertEquals("0", next("watch", 5000).getJSONObject("what_reserve").getString("what_interval"));
        vod.onPlayEvent(null, 2004, new Bundle());
        // Within 300 ms no watch report may arrive, since PLAYING while already watching sends
        // none.
        assertNull(next("watch", 300));
        vod.onPlayEvent(null, 2006, new Bundle());
        vod.onPlayEvent(null, 2004, new Bundle());
        assertEquals("0", next("watch", 5000).getJSONObject("what_reserve").getString("what_interval"));
        vod.destroy();

        // An empty SEI clock is no number: it is ignored like any other.
        report.setseiclock("12");
        report.setseiclock("");
        // The field keeps 12 after the empty string, so "" is neither stored nor turned into 0.
        assertEquals(12L, PlayerTests.field(report, "mSeiTime"));
    }

    @Test
    public void backgroundTimerMarksAGapLongerThanItsThreshold() throws Exception {
        GloabalConfig config = GloabalConfig.getInstance();
        // The flag is set first, so the singleton timer's normal ticks can be seen clearing it.
        config.setBackgroundDurationLong(true);
        BackgroundTimer.getInstance().startTimer();
        assertTrue(waitFor(() -> !config.isBackgroundDurationLong()));
        // Ticks are 1 s apart; the 3 s threshold is only passed when the process is frozen. With a
        // 200 ms threshold an ordinary tick is such a gap.
        Field duration = BackgroundTimer.class.getDeclaredField("duration");
        duration.setAccessible(true);
        // 200 ms is below the 1 s gap between ticks, so the very first tick counts as a long gap
        // and sets the flag.
        duration.set(shortTimer, 200L);
        shortTimer.startTimer();
        assertTrue(waitFor(config::isBackgroundDurationLong));
    }
}
