package com.zalsadex;

import android.content.Context;
import android.view.SurfaceView;

import com.tencent.rtmp.ui.TXCloudVideoView;

/**
 * What every vendor player implements. SuperPlayerImpl drives the current player only through
 * this interface, and GloabalConfig keeps it as the process-wide current player.
 */
public interface IPlayer {

    /**
     * Sets the URL the next play or init uses and returns the URL kept.
     */
    String setPlayURL(String url);

    /**
     * Prepares the player on a TXCloudVideoView (TENCENT_CLOUD line). False means it cannot play there.
     */
    boolean init(String cnf, Context context, TXCloudVideoView videoView);

    /**
     * Prepares the player on a SurfaceView (the other lines). False means it cannot play there.
     */
    boolean init(String cnf, Context context, SurfaceView videoView);

    void play();

    void stop();

    void rePlay();

    void pause();

    void resume();

    /**
     * @param position target position in seconds
     */
    void seek(int position);

    /**
     * Takes a picture of the current frame and hands it to the observer's onSnapshot.
     */
    void snapshot();

    void setRate(float rate);

    void setMute(boolean mute);

    void destroy();

    void setPlayerView(TXCloudVideoView videoView);

    void AdjustSurfaceSize(SuperPlayerDef.PlayerMode playerMode);

    SuperPlayerDef.PlayerState getPlayerState();

    String getPlayerName();
}
