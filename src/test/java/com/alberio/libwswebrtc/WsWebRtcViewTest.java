package com.alberio.libwswebrtc;

import static com.zalsadex.PlayerTests.field;
import static com.zalsadex.PlayerTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;

import com.alberio.libwswebrtc.WsWebRTCObserver.ConnState;
import com.alberio.libwswebrtc.stats.WsWebRTCClient;
import com.zalsadex.PlayerTests;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.EglRenderer;
import org.webrtc.MediaStreamTrack.MediaType;
import org.webrtc.PeerConnection.IceConnectionState;
import org.webrtc.VideoSink;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class WsWebRtcViewTest {
    private PlayerTests.Server server;
    private Activity activity;
    private volatile Bitmap snapshot;

    /** Records what a view tells its user. */
    static class Events extends CopyOnWriteArrayList<String> implements WsWebRTCObserver {
        volatile WsWebRTCPortalReport last;

        @Override public void onWsWebrtcError(String msg, ErrCode errorCode) { add("error"); }
        @Override public void onFirstPacketReceived(int type) { add("packet:" + type); }
        @Override public void onFirstFrameRendered() { add("first"); }
        @Override public void onResolutionRatioChanged(int width, int height) { add(width + "x" + height); }
        @Override public void onEventConnected() { add("connected"); }
        @Override public void onPortalReport(WsWebRTCPortalReport report) {
            last = report;
            addIfAbsent("report");
        }
        @Override public void onEventSEIReceived(ByteBuffer byteBuffer) { }
        @Override public void onNotifyCaton(int num) { add("caton:" + num); }
    }

    @Before
    public void setUp() throws Exception {
        server = new PlayerTests.Server();
        server.answers.put("/live", PlayerTests.ANSWER_SDP);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.http.stop(0);
    }

    private WsWebRTCParameters parameters(String path, int connTimeOutInMs, int reportPeriodInMs) {
        WsWebRTCParameters parameters = new WsWebRTCParameters();
        parameters.setStreamUrl(server.url(path));
        parameters.setConnTimeOutInMs(connTimeOutInMs);
        parameters.setPortalReportPeriodInMs(reportPeriodInMs);
        return parameters;
    }

    private static WsWebRTCClient client(Object view) throws ReflectiveOperationException {
        return (WsWebRTCClient) field(view, "mWsWebRTCClient");
    }

    @Test
    public void textureViewPlaysASessionByTheSameRules() throws Exception {
        WsWebRTCWsTextureView view = new WsWebRTCWsTextureView(activity);
        activity.setContentView(view);
        WsWebRTCParameters parameters = parameters("/live", 3000, 100);
        Events events = new Events();
        view.initilize(parameters, events);
        view.setVolume(0.3);
        assertEquals(0.3, parameters.getDefaultVolume(), 0);
        view.mute(true);
        assertEquals(0.0, parameters.getDefaultVolume(), 0);
        view.mute(false);
        assertEquals(1.0, parameters.getDefaultVolume(), 0);
        view.setScaleType(1);
        view.setScaleType(7);
        assertEquals(EglRenderer.ScaleType.SCALE_FILL, field(field(view, "eglRenderer"), "scaleType"));
        view.start();
        WsWebRTCClient client = client(view);
        waitFor(3000, () -> client.currentState() == ConnState.STATE_WEBRTC_CONNECTING);
        String[] offer = server.requests.get("/live").split("\n", 2);
        assertEquals("application/sdp", offer[0]);
        assertEquals(2, offer[1].split("a=recvonly").length - 1);
        client.onFirstPacketReceived(MediaType.MEDIA_TYPE_VIDEO);
        client.onIceConnectionChange(IceConnectionState.CONNECTED);
        waitFor(3000, () -> events.contains("report"));
        view.snapshot(bitmap -> snapshot = bitmap, 0.5f);
        view.onFrame(PlayerTests.FRAME);
        waitFor(1000, () -> snapshot != null);
        assertEquals(320, snapshot.getWidth());
        assertEquals(ConnState.STATE_FIRST_FRAME_RENDERED, client.currentState());
        client.onStats(25, 0, 0f, 0, 0);
        client.onStats(25, 0, 0f, 0, 0);
        client.onStats(25, 25, 25f, 0, 0);
        // The reports carry the render stats and the first packet and frame delays.
        waitFor(1000, () -> events.last.mVideoRenderFps == 25f);
        assertEquals(true, events.last.mFirstVideoPacketDelayMs > 0 && events.last.mFirstFrameRenderDelayMs > 0);
        view.pause();
        client.onStats(25, 0, 0f, 0, 0);
        view.start();
        view.stop();
        assertNull(client(view));
        view.uninitilize();
        assertEquals(List.of("packet:1", "connected", "report", "first", "640x360", "caton:1", "caton:0"), events);
    }

    /**
     * A signalling error, no connection by the connect timeout, or no first frame 5000 ms after it: the view stops and tells.
     * A session started again after one that rendered is watched the same way, on either view.
     */
    @Test
    public void surfaceViewStopsOnSignallingErrorConnectTimeoutAndMissingFirstFrame() throws Exception {
        Events[] events = {new Events(), new Events(), new Events(), new Events()};
        WsWebRTCView[] views = {new WsWebRTCSurfaceView(activity), new WsWebRTCSurfaceView(activity),
                new WsWebRTCSurfaceView(activity), new WsWebRTCWsTextureView(activity)};
        WsWebRTCParameters[] parameters = {parameters("/none", 3000, 0), parameters("/live", 300, 0),
                parameters("/live", 1000, 0), parameters("/live", 1000, 0)};
        for (int i = 0; i < 4; i++) {
            views[i].initilize(parameters[i], events[i]);
            views[i].start();
        }
        for (int i = 2; i < 4; i++) {
            WsWebRTCClient rendered = client(views[i]);
            waitFor(900, () -> rendered.currentState() == ConnState.STATE_WEBRTC_CONNECTING);
            rendered.onIceConnectionChange(IceConnectionState.CONNECTED);
            ((VideoSink) views[i]).onFrame(PlayerTests.FRAME);
            views[i].stop();
            views[i].start();
            WsWebRTCClient connecting = client(views[i]);
            waitFor(900, () -> connecting.currentState() == ConnState.STATE_WEBRTC_CONNECTING);
            connecting.onIceConnectionChange(IceConnectionState.CONNECTED);
        }
        waitFor(8000, () -> events[2].contains("error") && events[3].contains("error"));
        assertEquals(List.of("error"), events[0]);
        assertEquals(List.of("error"), events[1]);
        for (int i = 2; i < 4; i++) {
            assertEquals(List.of("connected", "first", "640x360", "connected", "error"), events[i]);
        }
        for (WsWebRTCView view : views) {
            assertNull(client(view));
            view.uninitilize();
        }
    }
}
