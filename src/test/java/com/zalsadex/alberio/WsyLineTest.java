/*
 * Robolectric tests drive the ALBERIO live line end to end against a local PlayerTests.Server. The
 * first test goes through the Flutter platform view and its Dart channel, and the second goes
 * through SuperPlayerImpl directly with a recording observer. Each test registers canned answers
 * on the server before pointing the config's center URL at it, then polls with waitFor for the
 * expected callbacks. setUp saves the two private HttpDNS URL fields of the shared GloabalConfig
 * singleton, and tearDown puts them back, so a test that rewrites them does not carry into the
 * next.
 */
package com.zalsadex.alberio;

import static com.zalsadex.PlayerTests.field;
import static com.zalsadex.PlayerTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alberio.libwswebrtc.WsWebRTCObserver.ConnState;
import com.alberio.libwswebrtc.WsWebRTCSurfaceView;
import com.alberio.libwswebrtc.stats.WsWebRTCClient;
import com.alibaba.fastjson.JSON;
import com.zalsadex.PlayerTests;
import com.zalsadex.SuperPlayerImpl;
import com.zalsadex.WmCloudVideoView;
import com.zalsadex.common.GloabalConfig;

import cn.dravavex.mobile.MainActivity;
import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.PeerConnection.IceConnectionState;
import org.webrtc.VideoSink;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class WsyLineTest {
    private PlayerTests.Server server;
    /**
     * The singleton outlives each test, so the same instance is read in setUp and restored in
     * tearDown.
     */
    private final GloabalConfig config = GloabalConfig.getInstance();
    /**
     * Values captured in setUp and written back in tearDown, together with wsHttpdnsUrl.
     */
    private Object httpdnsUrl;
    private Object wsHttpdnsUrl;

    @Before
    public void setUp() throws Exception {
        server = new PlayerTests.Server();
        httpdnsUrl = field(config, "mHttpdnsUrl");
        wsHttpdnsUrl = field(config, "wsHttpdnsUrl");
    }

    @After
    public void tearDown() throws Exception {
        PlayerTests.setField(config, "mHttpdnsUrl", httpdnsUrl);
        PlayerTests.setField(config, "wsHttpdnsUrl", wsHttpdnsUrl);
        // A delay of 0 closes the server at once, without waiting for open exchanges to finish.
        server.http.stop(0);
        PlayerTests.reset();
    }

    /** The offer goes to the stream URL, and what the engine then does (it never acts here by itself) reaches Dart. */
    @Test
    public void liveRoomOnAlberioLinePlaysThroughItsWebRtcClient() throws Exception {
        // The center names the ALBERIO line with a stream URL on the local server, so the WebRTC
        // offer is posted to /live/s1 and answered there with ANSWER_SDP.
        server.answers.put("/center", PlayerTests.liveCenter("ALBERIO", server.url("/live/s1")));
        server.answers.put("/live/s1", PlayerTests.ANSWER_SDP);
        config.setCentrUrl(server.url("/center"));
        DartExecutor dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
        // The channel name is the view type plus the id that createPlatformView returns; every
        // later callFromDart goes to it.
        String channel = "wm_flutter_live/" + dart.createPlatformView("wm_flutter_live", JSON.parseObject(PlayerTests.LIVE_CONF));
        waitFor(5000, () -> PlayerTests.toDart(dart).contains("onInit:true"));
        WsWebRTCSurfaceView view = (WsWebRTCSurfaceView) field(config.getmPlayer(), "webrtcViewPlayer");
        WsWebRTCClient client = (WsWebRTCClient) field(view, "mWsWebRTCClient");
        // Once the client is connecting, the offer has been sent. The server records the content
        // type, a newline, then the body, so the check expects an SDP body after application/sdp.
        waitFor(5000, () -> client.currentState() == ConnState.STATE_WEBRTC_CONNECTING);
        assertTrue(server.requests.get("/live/s1").startsWith("application/sdp\nv=0"));
        // The engine never reports ICE or frames here, so the test calls the client's and the
        // view's callbacks as the engine would.
        client.onIceConnectionChange(IceConnectionState.CONNECTED);
        view.onFrame(PlayerTests.FRAME);
        waitFor(3000, () -> PlayerTests.toDart(dart).contains("onPlayProgress"));
        client.onStats(25, 0, 0f, 0, 0);
        client.onStats(25, 25, 25f, 0, 0);
        dart.callFromDart(channel, "player_pause", null);
        dart.callFromDart(channel, "player_resume", null);
        dart.callFromDart(channel, "player_setMute", Map.of("mute", true));
        // Muting through the Dart channel is expected to set the audio track's volume field to
        // 0.0.
        assertEquals(0.0, field(field(client, "mAudioTrack"), "volume"));
        // An ICE failure after connecting is expected to reach Dart as onError:50001.
        client.onIceConnectionChange(IceConnectionState.FAILED);
        waitFor(3000, () -> PlayerTests.toDart(dart).contains("onError:50001"));
        dart.callFromDart(channel, "player_stop", null);
        // destroy stops the player again before it destroys it.
        assertEquals("success", dart.callFromDart(channel, "player_destroy", null).status);
        waitFor(1000, () -> PlayerTests.toDart(dart).contains("onPlayStop"));
        // Progress calls are filtered out because their number depends on timing. The rest must
        // arrive in exactly this order, with one onPlayStop from player_stop and one from
        // player_destroy.
        assertEquals(List.of("onInit:true", "onPlayBegin", "onPlayLoading", "onPlayLoadEnd", "onPlayPause", "onPlayBegin",
                "onPlayLoadEnd", "onError:50001", "onPlayStop", "onPlayStop"), PlayerTests.toDart(dart).stream()
                .filter(call -> !call.equals("onPlayProgress")).collect(Collectors.toList()));
    }

    /**
     * setConf gives the config service and HttpDNS URLs only for the vendor's own dev values, so the test sets
     * those two private fields to local servers; a switch to ALBERIO then asks both and plays on the IP.
     */
    @Test
    public void httpDnsIpReplacesTheHostOfTheNextAlberioUrl() throws Exception {
        // The host is never resolved here; only the HttpDNS path changes it.
        String url = "https://live.example/app/s1";
        server.answers.put("/center", PlayerTests.liveCenter("ALBERIO", url));
        // The config answer's data field is itself a JSON string, and it carries openHttpDNS "1".
        server.answers.put("/config", "{\"data\":\"{\\\"openHttpDNS\\\":\\\"1\\\"}\"}");
        // The DNS endpoint answers with a bare IP as its whole body.
        server.answers.put("/dns", "127.0.0.1");
        config.setCentrUrl(server.url("/center"));
        PlayerTests.Rec rec = new PlayerTests.Rec();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WmCloudVideoView container = new WmCloudVideoView(activity);
        activity.setContentView(container);
        // Construction starts init on its own, and rec records each observer call as a string.
        SuperPlayerImpl player = new SuperPlayerImpl(rec, PlayerTests.LIVE_CONF, activity, container);
        waitFor(5000, () -> rec.calls.contains("init:true"));
        // Before the HttpDNS fields point anywhere, the play URL is the center's URL unchanged.
        assertEquals(url, player.getPlayURL());

        PlayerTests.setField(config, "mHttpdnsUrl", server.url("/config"));
        PlayerTests.setField(config, "wsHttpdnsUrl", server.url("/dns"));
        player.switchLiveLine("ALBERIO");
        // The first init:true sits at the head of the list, so a last index above 0 means the
        // switch's own init has completed.
        waitFor(5000, () -> rec.calls.lastIndexOf("init:true") > 0);
        assertEquals("http://127.0.0.1/live.example/app/s1", player.getPlayURL());
        // After the switch, the IP kept by the config is expected to be the empty string.
        assertEquals("", config.getIpFromWsHttpDns());

        // The snapshot is taken from the next frame, which is fed to the container's first child
        // as a VideoSink. rec.snapshot is set once that frame arrives.
        player.snapshot();
        ((VideoSink) container.getChildAt(0)).onFrame(PlayerTests.FRAME);
        waitFor(1000, () -> rec.snapshot != null);
        assertEquals(640, rec.snapshot.getWidth());
    }
}
