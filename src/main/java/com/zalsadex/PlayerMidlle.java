package com.zalsadex;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.tencent.rtmp.ui.TXCloudVideoView;

/**
 * Base of the vendor players: keeps the observer, the play URL and the render surface, and gives
 * plain defaults that a player overrides where it has something to do. An init overload a player
 * does not override returns false, so SuperPlayerImpl reports the init as failed.
 */
public abstract class PlayerMidlle implements IPlayer {

    protected SuperPlayerObserver mObserver;
    protected String mUrl;
    protected SurfaceView mSurfaceView;
    protected SurfaceHolder mSurfaceHolder;

    @Override
    public String setPlayURL(String url) {
        mUrl = url;
        return mUrl;
    }

    @Override
    public boolean init(String cnf, Context context, TXCloudVideoView videoView) {
        return false;
    }

    @Override
    public boolean init(String cnf, Context context, SurfaceView videoView) {
        return false;
    }

    @Override
    public void play() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void rePlay() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void seek(int position) {
    }

    @Override
    public void snapshot() {
    }

    @Override
    public void setRate(float rate) {
    }

    @Override
    public void setMute(boolean mute) {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void setPlayerView(TXCloudVideoView videoView) {
    }

    @Override
    public void AdjustSurfaceSize(SuperPlayerDef.PlayerMode playerMode) {
    }

    /**
     * The base keeps no play state, so it reports END; players that track their state override this.
     */
    @Override
    public SuperPlayerDef.PlayerState getPlayerState() {
        return SuperPlayerDef.PlayerState.END;
    }

    @Override
    public String getPlayerName() {
        return "";
    }
}
