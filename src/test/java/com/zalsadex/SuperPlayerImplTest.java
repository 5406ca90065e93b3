/*
 * Exercises SuperPlayerImpl directly, without Flutter, on a plain activity and a WmCloudVideoView
 * container. The center URL is set in the global config before construction, and the local
 * server's /center serves one VOD reply. The player fetches that reply after construction, so the
 * test swaps the observer first and waits for its init. The observers record only onInit and
 * onSnapshot, and `reset` destroys the global player, stops the server and clears shared state
 * after the test.
 */
package com.zalsadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.zalsadex.common.GloabalConfig;
import com.zalsadex.common.LogReport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SuperPlayerImplTest {
    private HttpServer server;

    @After
    public void reset() {
        if (GloabalConfig.getInstance().getmPlayer() != null) {
            GloabalConfig.getInstance().getmPlayer().destroy();
        }
        server.stop(0);
        // Clears the global player slot and center URL so later tests start from defaults.
        PlayerTests.reset();
        LogReport.getInstance().EndWatchTime();
    }

    /**
     * Builds the conf as a JSON string, each identity key set to its name plus "1"; `live` picks
     * VOD or LIVE and classfy "h" picks the hd URL.
     */
    private static String conf(boolean live) throws Exception {
        JSONObject conf = new JSONObject();
        for (String key : new String[] {"roomId", "videoId", "mid", "appId", "code", "classtype", "role", "classId",
                "mthid", "childid", "grpid", "appversion"}) {
            conf.put(key, key + "1");
        }
        return conf.put("live", live).put("classfy", "h").put("dev", "local").toString();
    }

    /**
     * Observer methods not overridden here record nothing.
     */
    private static SuperPlayerObserver recorder(List<String> events) {
        return new SuperPlayerObserver() {
            @Override
            public void onInit(boolean isSuccess, String msg) {
                events.add("onInit " + isSuccess + " " + msg);
            }

            @Override
            public void onSnapshot(Bitmap bitmap) {
                events.add("onSnapshot " + bitmap);
            }
        };
    }

    /**
     * Returns once the list has `size` entries or 5000 ms have passed, without failing; the
     * asserts that follow report any shortfall.
     */
    private static void idleUntil(List<String> events, int size) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; events.size() < size && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void superPlayerAnswersForThePlayerItHolds() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The port is already bound before `start`, so the reply can embed the server's own URLs.
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        byte[] answer = ("{\"code\":0,\"data\":{\"roomId\":\"r\",\"sectionId\":\"s\",\"playUrls\":[{\"url\":\"" + base
                + "/v\",\"vendor\":\"TENCENT_CLOUD\"}],\"hdPlayUrls\":[{\"url\":\"" + base + "/hd\"}]}}")
                .getBytes(StandardCharsets.UTF_8);
        server.createContext("/center", exchange -> {
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> first = Collections.synchronizedList(new ArrayList<>());
        List<String> second = Collections.synchronizedList(new ArrayList<>());
        GloabalConfig.getInstance().setCentrUrl(base + "/center");
        WmCloudVideoView container = new WmCloudVideoView(activity);
        SuperPlayerImpl player = new SuperPlayerImpl(recorder(first), conf(false), activity, container);
        // The type comes from the conf's live flag at construction; the state stays END until the
        // center answers.
        assertEquals(SuperPlayerDef.PlayerType.VOD, player.getPlayerType());
        assertEquals(SuperPlayerDef.PlayerState.END, player.getPlayerState());
        // The observer set before the center answers gets the init and the player built on it.
        player.setObserver(recorder(second));
        idleUntil(second, 1);
        // After the reply the player is PLAYING on the hd URL, chosen by classfy "h" over the
        // playUrls entry.
        assertEquals(SuperPlayerDef.PlayerState.PLAYING, player.getPlayerState());
        assertEquals(base + "/hd", player.getPlayURL());

        assertEquals(SuperPlayerDef.PlayerMode.WINDOW, player.getPlayerMode());
        // setPlayerMode returns the mode now in force; switchPlayMode changes it without returning
        // anything.
        assertEquals(SuperPlayerDef.PlayerMode.FULLSCREEN, player.setPlayerMode(SuperPlayerDef.PlayerMode.FULLSCREEN));
        player.switchPlayMode(SuperPlayerDef.PlayerMode.FLOAT);
        assertEquals(SuperPlayerDef.PlayerMode.FLOAT, player.getPlayerMode());

        // The SDK's video view is the container's first child. Its child count before and after
        // stop shows whether the video is attached.
        TXCloudVideoView view = (TXCloudVideoView) container.getChildAt(0);
        player.play();
        int shown = view.getChildCount();
        // The silent SDK has no frame to take: the observer hears null.
        player.snapshot();
        idleUntil(second, 2);
        assertEquals(List.of("onInit true success", "onSnapshot null"), second);
        // The first observer was replaced before any callback, so it heard nothing.
        assertTrue(first.isEmpty());

        // stop takes the video out of the player's view; setPlayerView puts it into the view it is given.
        player.stop();
        assertEquals(shown - 1, view.getChildCount());
        player.setPlayerView(view);
        assertEquals(shown, view.getChildCount());
        TXCloudVideoView other = new TXCloudVideoView(activity);
        player.setPlayerView(other);
        assertTrue(other.getChildCount() > 0);

        assertEquals("1.2.7", SuperPlayerImpl.getVersion());
        assertEquals("28", SuperPlayerImpl.getBuildCode());
        // Port 1 refuses connections, yet the type is still LIVE: it is decided from the conf
        // before any fetch.
        GloabalConfig.getInstance().setCentrUrl("http://127.0.0.1:1/center");
        assertEquals(SuperPlayerDef.PlayerType.LIVE,
                new SuperPlayerImpl(recorder(first), conf(true), activity, new WmCloudVideoView(activity)).getPlayerType());
    }
}
