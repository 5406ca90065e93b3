package com.zalsadex.tcwebrtc;

import static com.zalsadex.PlayerTests.field;
import static com.zalsadex.PlayerTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.xbright.lebwebrtcsdk.LEBWebRTCEvents.ConnectionState;
import com.tencent.xbright.lebwebrtcsdk.LEBWebRTCStatsReport;
import com.tencent.xbright.lebwebrtcsdk.LEBWebRTCSurfaceView;
import com.zalsadex.PlayerTests;
import com.zalsadex.common.GloabalConfig;
import com.zalsadex.common.LogReport;

import cn.dravavex.mobile.MainActivity;
import io.flutter.embedding.engine.dart.DartExecutor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class TcWebRtcTest {
    /**
     * Captured when the test instance is built, before setUp replaces it, so tearDown can
     * reinstate it.
     */
    private final ProxySelector systemProxies = ProxySelector.getDefault();
    /** Every address asked for outside 127.0.0.1. */
    private final List<URI> outside = new CopyOnWriteArrayList<>();
    private PlayerTests.Server server;
    private final PlayerTests.Rec rec = new PlayerTests.Rec();
    private Activity activity;
    private TXCloudVideoView container;
    private tcwebrtc player;

    @Before
    public void setUp() throws IOException {
        // Nothing leaves 127.0.0.1: other addresses go to a proxy on a closed local port and fail as with no network.
        int closed;
        // Port 0 gets a free loopback port. Closing the socket at once leaves a port with nothing
        // listening, so proxied connections are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // The match is on the exact host string, so a URI naming localhost would still go
                // to the proxy and be recorded.
                if ("127.0.0.1".equals(uri.getHost())) {
                    return List.of(Proxy.NO_PROXY);
                }
                outside.add(uri);
                return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closed)));
            }

            // Failures are ignored, so a refused connection leads to no retry through another
            // proxy.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        server = new PlayerTests.Server();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new TXCloudVideoView(activity);
        player = new tcwebrtc(rec);
    }

    @After
    public void tearDown() {
        ProxySelector.setDefault(systemProxies);
        server.http.stop(0);
        PlayerTests.reset();
    }

    /** The conf's roomId is required; with it the view is added, and a play whose pull request fails tells Dart 50002. */
    @Test
    public void liveRoomOnTencentLineSendsItsOfferAndDartHearsTheSignallingFailure() throws Exception {
        server.answers.put("/center", PlayerTests.liveCenter("TENCENT_CLOUD", "webrtc://live.example/app/s1"));
        GloabalConfig.getInstance().setCentrUrl(server.url("/center"));
        DartExecutor dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
        dart.createPlatformView("wm_flutter_live", JSON.parseObject(PlayerTests.LIVE_CONF));
        // The signalling request goes to a remote host, so the proxy refuses it and Dart is
        // expected to hear only onInit:true and then onError:50002.
        waitFor(5000, () -> PlayerTests.toDart(dart).contains("onError:50002"));
        assertEquals(List.of("onInit:true", "onError:50002"), PlayerTests.toDart(dart));
        assertTrue(outside.stream().anyMatch(uri -> uri.getPath().equals("/webrtc/v1/pullstream")));

        // Without a roomId, init answers false and adds no view.
        assertFalse(player.init("{}", activity, container));
        assertEquals(0, container.getChildCount());
        assertTrue(player.init("{\"roomId\":\"r1\"}", activity, container));
        assertTrue(container.getChildAt(0) instanceof LEBWebRTCSurfaceView);
    }

    /** The signalling server's answer (a local server in place of the fixed pull URL) is applied and gives csip; a failure stops. */
    @Test
    public void answerIsAppliedAndItsRelayAddressBecomesCsip() throws Exception {
        player.setPlayURL("webrtc://live.example/app/s1");
        player.init("{\"roomId\":\"r1\"}", activity, container);
        // Set after init and before play, so the pull request goes to the local server.
        PlayerTests.setField(player, "mRequestPullUrl", server.url("/pull"));
        server.answers.put("/pull", "{\"errcode\":0,\"remotesdp\":{\"type\":\"answer\",\"sdp\":"
                + "\"v=0 a=candidate:1 1 udp 1 10.0.0.1 9 typ srflx raddr 1.2.3.4 rport 9\"}}");
        player.play();
        // The view logs setRemoteSDP under this tag, which marks the answer as applied.
        waitFor(5000, () -> ShadowLog.getLogsForTag("[lebwebrtc]LEBWebRTCSurfaceView").stream()
                .anyMatch(log -> log.msg.equals("setRemoteSDP")));
        assertEquals("1.2.3.4", field(LogReport.getInstance(), "mcsip"));
        // The server stores the content type, a newline, then the body. A limit of 2 keeps any
        // newlines inside the body.
        String[] request = server.requests.get("/pull").split("\n", 2);
        assertEquals("application/json", request[0]);
        JSONObject sent = new JSONObject(request[1]);
        assertEquals("offer", sent.getJSONObject("localsdp").getString("type"));
        assertTrue(sent.getJSONObject("localsdp").getString("sdp").startsWith("v=0"));
        assertEquals("webrtc://live.example/app/s1", sent.getString("streamurl"));
        assertTrue(sent.has("sessionid") && sent.has("clientinfo"));

        // An answer that is not JSON, or a failed pull request, sets the stop flag and tells 50002.
        server.answers.put("/pull", "busy");
        // The first pass gets the non-JSON answer "busy". The second runs after the answer is
        // removed and covers a failed pull request.
        for (int i = 0; i < 2; i++) {
            // The calls and the stop flag are cleared before each replay, so each pass's checks
            // see only its own outcome.
            rec.calls.clear();
            GloabalConfig.getInstance().setPlayerStop(false);
            player.rePlay();
            waitFor(5000, () -> rec.calls.contains("error:50002"));
            assertTrue(GloabalConfig.getInstance().isPlayerStop());
            server.answers.remove("/pull");
        }
    }

    @Test
    public void engineEventsAndControlsReachTheObserver() throws Exception {
        player.init("{\"roomId\":\"r1\"}", activity, container);
        PlayerTests.setField(player, "mRequestPullUrl", server.url("/pull"));
        server.answers.put("/pull", "{\"errcode\":0,\"remotesdp\":{\"type\":\"answer\",\"sdp\":\"v=0\"}}");
        // SuperPlayerImpl gives LogReport its context before it makes a player.
        LogReport.getInstance().setContext(activity);
        // tcEvent reports to rec and controls player. The test calls its engine callbacks
        // directly.
        tcEvent events = new tcEvent(rec, player, activity);
        events.onEventFirstPacketReceived(1);
        waitFor(1000, () -> rec.calls.contains("begin"));
        events.onEventFrozenUpdated(true);
        events.onEventFrozenUpdated(false);
        // A repeated false adds nothing, so the list holds a single loadEnd after loading here.
        events.onEventFrozenUpdated(false);
        LEBWebRTCStatsReport stats = new LEBWebRTCStatsReport();
        // 65432 ms is reported as "progress:65/0", in whole seconds. With 20 lost and 1000
        // received, the loss string is expected to be "0.0020".
        stats.mPlayTimeMs = 65432;
        stats.mVideoPacketsLost = 20;
        stats.mVideoPacketsReceived = 1000;
        events.onEventStatsReport(stats);
        waitFor(1000, () -> rec.calls.contains("progress:65/0"));
        assertEquals("0.0020", field(LogReport.getInstance(), "mvpplost"));
        player.pause();
        events.onEventFrozenUpdated(true);
        events.onEventFrozenUpdated(false);
        player.resume();
        GloabalConfig.getInstance().setPlayerStop(false);
        // A connect failure while connected sets the stop flag and reaches the observer as
        // error:50001. The test then waits until loading reports are disabled.
        events.onEventConnectFailed(ConnectionState.STATE_WEBRTC_CONNECTED);
        assertTrue(GloabalConfig.getInstance().isPlayerStop());
        waitFor(1000, player::isLoadingDisabled);
        events.onEventFrozenUpdated(true);
        events.onEventConnectFailed(ConnectionState.STATE_OFFER_CREATED);
        // A connect failure before connecting, followed by a disconnect, is expected to end with
        // stop.
        events.onEventDisconnect();
        waitFor(1000, () -> rec.calls.contains("stop"));
        player.setMute(true);
        // Muting sets the view's volume to 0.0, and unmuting sets it back to 0.5.
        assertEquals(0.0, field(player.mWebRTCView, "mVolume"));
        player.setMute(false);
        assertEquals(0.5, field(player.mWebRTCView, "mVolume"));
        player.snapshot();
        player.destroy();
        // destroy releases the view, and the list holds only one snapshot entry across the two
        // snapshot calls.
        assertNull(player.mWebRTCView);
        player.snapshot();
        assertEquals(List.of("begin", "loading", "loadEnd", "progress:65/0", "pause", "begin", "loadEnd", "loadEnd",
                "error:50001", "stop", "snapshot"), rec.calls);
    }
}
