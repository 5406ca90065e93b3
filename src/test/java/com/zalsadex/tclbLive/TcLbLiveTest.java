/*
 * Robolectric tests cover tcLbLive over Tencent's TXLivePlayer with a recording observer. The
 * first test feeds SDK event codes into onPlayEvent by hand and checks the player state and the
 * exact sequence of observer calls, including those from pause, resume, mute and rePlay. The
 * second test reaches the SDK player by reflection to check setPlayerView and destroy. tearDown
 * resets shared state with PlayerTests.reset.
 */
package com.zalsadex.tclbLive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.rtmp.TXLivePlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.zalsadex.PlayerTests;
import com.zalsadex.SuperPlayerDef;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TcLbLiveTest {

    @After
    public void tearDown() {
        PlayerTests.reset();
    }

    /**
     * Builds an event bundle with a message and a progress in milliseconds. The recorded progress
     * is in whole seconds, so 5000 gives "progress:5/5".
     */
    private static Bundle event(int progressMs) {
        Bundle param = new Bundle();
        param.putString("EVT_MSG", "gone");
        param.putInt("EVT_PLAY_PROGRESS_MS", progressMs);
        return param;
    }

    /** The SDK plays nothing here (startPlay answers 0), so its events are handed to onPlayEvent as it would send them. */
    @Test
    public void playsAndTurnsSdkEventsIntoObserverCalls() throws Exception {
        PlayerTests.Rec rec = new PlayerTests.Rec();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        tcLbLive live = new tcLbLive(rec);
        assertTrue(live.init("{}", activity, new TXCloudVideoView(activity)));
        live.setPlayURL("http://127.0.0.1:9/live/s1.flv");
        live.play();
        live.onPlayEvent(2004, event(0));
        live.onPlayEvent(2013, event(0));
        live.onPlayEvent(2005, event(5000));
        // 8999 ms truncates to 8. The next event, 6000 ms, is expected as "progress:6/8", with the
        // second figure keeping the earlier 8.
        live.onPlayEvent(2005, event(8999));
        live.onPlayEvent(2005, event(6000));
        live.onPlayEvent(2007, event(0));
        // After 2007 the player is expected to be LOADING.
        assertEquals(SuperPlayerDef.PlayerState.LOADING, live.getPlayerState());
        live.pause();
        live.resume();
        live.setMute(true);
        live.rePlay();
        live.onPlayEvent(-2301, event(0));
        live.onPlayEvent(2006, event(0));
        // After 2006 the player state is END.
        assertEquals(SuperPlayerDef.PlayerState.END, live.getPlayerState());
        // One entry per observer call, in the order the calls were made.
        assertEquals(List.of("begin", "progress:0/0", "begin", "begin", "progress:5/5", "progress:8/8", "progress:6/8",
                "loading", "pause", "begin", "stop", "stop", "error:10001", "stop", "stop", "error:30001"), rec.calls);
    }

    /** The video moves to the view it is given, and destroy stops the stream. */
    @Test
    public void videoMovesToAGivenViewAndDestroyStopsTheStream() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        tcLbLive live = new tcLbLive(new PlayerTests.Rec());
        live.init("{}", activity, new TXCloudVideoView(activity));
        live.setPlayURL("http://127.0.0.1:9/live/s1");
        live.play();
        TXCloudVideoView other = new TXCloudVideoView(activity);
        // Moving the player to another view must add the video as a child of that view.
        live.setPlayerView(other);
        assertTrue(other.getChildCount() > 0);
        // Reflection reaches the private SDK player so its playing flag can be read before and
        // after destroy.
        TXLivePlayer sdk = (TXLivePlayer) PlayerTests.field(live, "mLivePlayer");
        assertTrue(sdk.isPlaying());
        live.destroy();
        assertFalse(sdk.isPlaying());
    }
}
