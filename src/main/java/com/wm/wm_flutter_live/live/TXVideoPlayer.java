/*
 * Implements VideoPlayerImpl on top of a SuperPlayer that renders into a WmCloudVideoView.
 * createVideoPlayerView must run first. It stores the NotifyDartImpl and creation params, builds
 * the view and player, and wraps the view in a full-size RelativeLayout that it returns. The
 * observer field relays every SuperPlayer event to the stored NotifyDartImpl and starts playback
 * as soon as initialization succeeds. Creation params are serialized to JSON and passed to
 * SuperPlayerImpl as its config string.
 */
package com.wm.wm_flutter_live.live;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.zalsadex.SuperPlayer;
import com.zalsadex.SuperPlayerImpl;
import com.zalsadex.SuperPlayerObserver;
import com.zalsadex.WmCloudVideoView;
import com.zalsadex.common.GloabalConfig;

import java.util.Map;

import org.json.JSONObject;

public class TXVideoPlayer implements VideoPlayerImpl {

    private Map<String, Object> creationParams;
    private static final String TAG = "TXVideoPlayer";
    private WmCloudVideoView wmCloudVideoView;
    private SuperPlayer superPlayer;
    private NotifyDartImpl notifyDart;
    /**
     * The callbacks use notifyDart without a null check. This holds because the observer is handed
     * to SuperPlayerImpl only inside createVideoPlayerView, after notifyDart is assigned.
     */
    private SuperPlayerObserver mSuperPlayerObserver = new SuperPlayerObserver() {
        @Override
        public void onInit(boolean isSuccess, String msg) {
            notifyDart.onInit(isSuccess, msg);
            // Playback starts by itself only after a successful init. On failure Dart gets
            // onInit(false, msg) and nothing plays.
            if (isSuccess) {
                superPlayer.play();
            }
        }
        @Override
        public void onPlayBegin(String code) {
            notifyDart.onPlayBegin(code);
        }

        @Override
        public void onPlayPause() {
            notifyDart.onPlayPause();
        }

        @Override
        public void onPlayStop() {
            notifyDart.onPlayStop();
        }

        @Override
        public void onPlayLoading() {
            notifyDart.onPlayLoading();
        }

        @Override
        public void onPlayProgress(long current, long duration) {
            // The player's onPlayProgress is forwarded as onPlayProcess, the interface's name for
            // the progress event.
            notifyDart.onPlayProcess(current, duration);
        }

        @Override
        public void onSeek(int position) {
            notifyDart.onSeek(position);
        }

        @Override
        public void onError(int code, String msg) {
            notifyDart.onError(code, msg);
        }

        @Override
        public void onPlayLoadEnd() {
            notifyDart.onPlayLoadEnd();
        }
    };

    @Override
    public View createVideoPlayerView(Context context, NotifyDartImpl impl, Map<String, Object> creationParams) {
        // notifyDart must be set before createSuperPlayer, since the observer passed to
        // SuperPlayerImpl calls it.
        notifyDart = impl;
        this.creationParams = creationParams;
        createSuperPlayer(context);
        RelativeLayout container = new RelativeLayout(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(params);
        // If the view already has a parent, it is detached first, because Android throws
        // IllegalStateException when a view that has a parent is added to another.
        ViewGroup group = ((ViewGroup) wmCloudVideoView.getParent());
        if (group != null) {
            group.removeView(wmCloudVideoView);
        }
        container.addView(wmCloudVideoView);
        return container;
    }

    @Override
    public void play() {
        // Before createVideoPlayerView has run, superPlayer is null and this call does nothing;
        // pause and seekTo behave the same way.
        if (superPlayer != null) {
            superPlayer.play();
        }
    }

    @Override
    public void pause() {
        if (superPlayer != null) {
            superPlayer.pause();
        }
    }

    @Override
    public void seekTo(int position) {
        if (superPlayer != null) {
            superPlayer.seek(position);
        }
    }

    private void createSuperPlayer(Context context) {
        wmCloudVideoView = new WmCloudVideoView(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        wmCloudVideoView.setLayoutParams(params);
        superPlayer = new SuperPlayerImpl(mSuperPlayerObserver, getVodConfig(), context, wmCloudVideoView);
    }

    private String getVodConfig() {
        String config = "";
        try {
            // JSONObject copies the creation params map. For example, {url=x} becomes {"url":"x"}.
            // If construction throws, the error is logged and the empty config string is passed
            // on.
            config = new JSONObject(creationParams).toString();
        } catch (Exception e) {
            Log.e(TAG, "onCreate:" + e.toString());
        }
        return config;
    }

    @Override
    public void destroy() {
        // The player is stopped before it is destroyed.
        superPlayer.stop();
        superPlayer.destroy();
    }

    @Override
    public void resume() {
        superPlayer.resume();
    }

    @Override
    public void replay() {
        superPlayer.replay();
    }

    @Override
    public void reportMessageLog(String message) {
        if (message == null) {
            return;
        }
        superPlayer.ReportMsgLog(message);
    }

    @Override
    public void switchClarity(String clarity) {
        if (clarity == null) {
            return;
        }
        superPlayer.switchClassfy(clarity);
    }

    @Override
    public void setRate(double rate) {
        // The rate is narrowed to float, so 1.5 reaches the player as 1.5f.
        superPlayer.setRate((float)rate);
    }

    @Override
    public void setMute(boolean isMute) {
        superPlayer.setMute(isMute);
    }

    @Override
    public void stop() {
        if (superPlayer == null) {
            return;
        }
        superPlayer.stop();
    }

    @Override
    public String getLiveLineList() {
        if (superPlayer == null) {
            return "";
        }
        return superPlayer.getLiveLineList();
    }

    @Override
    public String getCurrentLine() {
        if (superPlayer == null) {
            return "";
        }
        superPlayer.getVodDefinitionList();
        superPlayer.getVodCurrentDefinition();
        return superPlayer.getLiveCurrentLine();
    }

    @Override
    public void switchLiveLine(String line) {
        if (superPlayer == null) {
            return;
        }
        superPlayer.switchLiveLine(line);
    }


    @Override
    public String getPlayTimeDot() {
        if (superPlayer == null) {
            return "";
        }
        return superPlayer.getPlayDot();
    }

    @Override
    public String getVodDefinitionList() {
        if (superPlayer == null) {
            return "";
        }
        return superPlayer.getVodDefinitionList();
    }

    @Override
    public String getVodCurrentDefinition() {
        if (superPlayer == null) {
            return "";
        }
        return superPlayer.getVodCurrentDefinition();
    }

    @Override
    public String getVersion() {
        // Reads a static SDK constant, so it works even before createVideoPlayerView has built a
        // player.
        return GloabalConfig.SdkVersion;
    }
}
