/*
 * Adapts a TXLivePlayer to the PlayerMidlle interface for live streams, turning the player's
 * events into PlayerState changes and SuperPlayerObserver callbacks. init must run first, because
 * it creates the player that every other method uses; only play checks it for null. play and
 * rePlay choose the FLV or RTMP play type from the URL. The player then calls onPlayEvent, which
 * routes through updatePlayerState, updatePlayProgress and onError to the observer.
 * mMaxLiveProgressTime is reset on each play and serves as the reported duration.
 */
package com.zalsadex.tclbLive;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.tencent.rtmp.ITXLivePlayListener;
import com.tencent.rtmp.TXLiveConstants;
import com.tencent.rtmp.TXLivePlayConfig;
import com.tencent.rtmp.TXLivePlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.zalsadex.PlayerMidlle;
import com.zalsadex.SuperPlayerDef;
import com.zalsadex.SuperPlayerObserver;
import com.zalsadex.common.LogReport;

public class tcLbLive extends PlayerMidlle implements ITXLivePlayListener {

    String TAG = "wm:tcLbLive:";
    private TXLivePlayer              mLivePlayer;
    private TXLivePlayConfig          mLivePlayConfig;
    private TXCloudVideoView          mTXCloudVideoView;
    private Context                   mActivityContext;
    /**
     * Starts as PLAYING, so getPlayerState returns PLAYING before any play call until
     * updatePlayerState first runs.
     */
    private SuperPlayerDef.PlayerState mCurrentPlayState = SuperPlayerDef.PlayerState.PLAYING;

    private long                      mReportStartTime = -1;

    //记录直播最大播放进度，用于进度回调
    private long mMaxLiveProgressTime;

    /**
     * The observer is stored in the inherited mObserver field. updatePlayerState, onError and
     * updatePlayProgress skip a null observer, but the snapshot callback calls it directly.
     */
    public tcLbLive(SuperPlayerObserver observer) {
        super();
        mObserver = observer;
    }

    @Override
    public void AdjustSurfaceSize(SuperPlayerDef.PlayerMode playerMode){
    }

    @Override
    public SuperPlayerDef.PlayerState getPlayerState() {
        return mCurrentPlayState;
    }

    @Override
    public boolean init(String cnf,Context context,TXCloudVideoView videoView) {
        mActivityContext = context;
        mTXCloudVideoView = videoView;

        mLivePlayer = new TXLivePlayer(context);
        mLivePlayConfig = new TXLivePlayConfig();                     //配置直播配置类
        mLivePlayer.setConfig(mLivePlayConfig);
        mLivePlayer.setRenderMode(TXLiveConstants.RENDER_MODE_ADJUST_RESOLUTION);//渲染模式
        mLivePlayer.setRenderRotation(0);
        // Registering this object routes all play events to onPlayEvent; destroy unregisters it.
        mLivePlayer.setPlayListener(this);                           //设置事件状态通知监听
        mLivePlayer.enableHardwareDecode(true);                      //使用硬件解码
        mLivePlayer.setPlayerView(mTXCloudVideoView);                              //设置承载渲染视图
        return true;
    }

    @Override
    public void setPlayerView(TXCloudVideoView videoView) {
         mTXCloudVideoView = videoView;
         mLivePlayer.setPlayerView(mTXCloudVideoView);                              //设置承载渲染视图
    }


    @Override
    public void destroy(){
        // The listener is cleared before stopping, so events raised during shutdown never reach
        // onPlayEvent. destroy passes true to stopPlay, where stop passes false; the flag asks the
        // player to clear the last rendered image.
        mLivePlayer.setPlayListener(null);
        mLivePlayer.stopPlay(true);
    }

    @Override
    public void snapshot()
    {
         //snapshot截图
        TXLivePlayer.ITXSnapshotListener listener = new TXLivePlayer.ITXSnapshotListener() {
            @Override
            public void onSnapshot(Bitmap bitmap) {
                // The captured bitmap goes straight to the observer with no copy or null check.
                mObserver.onSnapshot(bitmap);
            }
        };
        mLivePlayer.snapshot(listener);
    }

    @Override
    public void play() {
        mReportStartTime = System.currentTimeMillis();
        // Resetting to zero starts the reported duration over for the new session.
        mMaxLiveProgressTime = 0;
        if (mLivePlayer != null) {
            // The listener and view are bound again here because destroy clears the listener and
            // setPlayerView may have replaced the view since init.
            mLivePlayer.setPlayListener(this);
            mLivePlayer.setPlayerView(mTXCloudVideoView);
            // A URL containing ".flv" anywhere, including a query string, starts as FLV. All
            // others start as RTMP. rePlay applies the same rule.
            int result = (true == this.mUrl.contains(".flv"))?mLivePlayer.startPlay(this.mUrl, TXLivePlayer.PLAY_TYPE_LIVE_FLV):mLivePlayer.startPlay(this.mUrl, TXLivePlayer.PLAY_TYPE_LIVE_RTMP);

            // A non-zero result leaves the previous state in place and raises no error here.
            if (result == 0) {
                updatePlayerState(SuperPlayerDef.PlayerState.PLAYING);
            }

            // Progress 0/0 is sent whether or not startPlay succeeded, so the observer resets its
            // position display.
            updatePlayProgress(0, 0);
        }
    }

    @Override
    public void rePlay(){
        // Unlike play, this keeps mMaxLiveProgressTime and does not set state directly; PLAYING
        // arrives later through PLAY_EVT_PLAY_BEGIN.
        if(true == this.mUrl.contains(".flv"))
        {
             mLivePlayer.startPlay(this.mUrl, TXLivePlayer.PLAY_TYPE_LIVE_FLV);
        }else{
             mLivePlayer.startPlay(this.mUrl, TXLivePlayer.PLAY_TYPE_LIVE_RTMP);
        }
    }

    @Override
    public void stop() {
        mLivePlayer.stopPlay(false);
        // Detaching the video view stops rendering into it; END then makes the observer receive
        // onPlayStop.
        mTXCloudVideoView.removeVideoView();
        updatePlayerState(SuperPlayerDef.PlayerState.END);
    }

    @Override
    public void pause() {
        mLivePlayer.pause();
        updatePlayerState(SuperPlayerDef.PlayerState.PAUSE);
    }

    @Override
    public void resume() {
        mLivePlayer.resume();
        updatePlayerState(SuperPlayerDef.PlayerState.PLAYING);
    }

    @Override
    public void setMute(boolean isMute) {
        mLivePlayer.setMute(isMute);
    }

    /**
     * 播放器状态更新
     */
    private void updatePlayerState(SuperPlayerDef.PlayerState playState) {
        // The state is stored before the observer check, so getPlayerState stays correct without
        // an observer. PLAYING also restarts the LogReport watch timer each time, including on
        // resume.
        mCurrentPlayState = playState;
        if (mObserver == null) return;
        switch (playState) {
            case PLAYING:
                LogReport.getInstance().StartWatchTime();
                mObserver.onPlayBegin("");
                break;
            case PAUSE:
                mObserver.onPlayPause();
                break;
            case LOADING:
                mObserver.onPlayLoading();
                break;
            case END:
                mObserver.onPlayStop();
                break;
        }
    }

    /**
     * 直播事件回调
     * @param event event id
     * @param param 回调参数
     */
    @Override
    public void onPlayEvent(int event, Bundle param) {
        if(event != TXLiveConstants.PLAY_EVT_PLAY_PROGRESS){
            param.getString("EVT_MSG");
         }

        switch (event){
            case TXLiveConstants.PLAY_EVT_PLAY_BEGIN:
                updatePlayerState(SuperPlayerDef.PlayerState.PLAYING);
                Log.v(TAG, "onPlayEvent:PLAY_EVT_PLAY_BEGIN");
                break;
            // On this event the rendering view's size is recorded in LogReport as decimal strings,
            // not the stream's size.
            case TXLiveConstants.PLAY_EVT_VOD_PLAY_PREPARED:
                /* 记录渲染视图宽高 */
                int width = mTXCloudVideoView.getWidth();
                int height = mTXCloudVideoView.getHeight();
                LogReport.getInstance().setwidth(String.format("%d",width));
                LogReport.getInstance().sethight(String.format("%d",height));
                Log.d(TAG, String.format("live:w:%d h:%d",width,height));
                updatePlayerState(SuperPlayerDef.PlayerState.PLAYING);
                Log.v(TAG, "onPlayEvent:PLAY_EVT_PLAY_BEGIN");
                break;
            case TXLiveConstants.PLAY_EVT_PLAY_PROGRESS: {
                int progress = param.getInt("EVT_PLAY_PROGRESS_MS");
                // The reported duration is the largest position seen since play. It never shrinks
                // until the next play. For example, positions 5000, 8000 and 6000 ms report
                // 5/5, 8/8 and 6/8 seconds.
                long delta = progress - mMaxLiveProgressTime;
                if (delta > 0) mMaxLiveProgressTime = progress;
                // The position is logged in milliseconds but sent to the observer in whole seconds
                // by integer division, e.g. 8999 ms becomes 8.
                LogReport.getInstance().setCurrPlayTime(String.format("%d", progress));
                updatePlayProgress(progress / 1000, mMaxLiveProgressTime / 1000);
                break;
            }
            // A network disconnect and the end of the stream take the same path: the stream stops,
            // the state is END, and an error follows. A disconnect sends code 10001; the end of
            // the stream sends 30001 with the player's message.
            case TXLiveConstants.PLAY_ERR_NET_DISCONNECT:
            case TXLiveConstants.PLAY_EVT_PLAY_END:{
                //异常后，关闭流，关闭视频
                stop();
                updatePlayerState(SuperPlayerDef.PlayerState.END);

                if(event == TXLiveConstants.PLAY_ERR_NET_DISCONNECT) {
                    onError(10001,"网络不给力,点击重试");
                }else{
                     onError(30001,param.getString("EVT_MSG"));
                }
                break;
            }
            case TXLiveConstants.PLAY_EVT_PLAY_LOADING:
                updatePlayerState(SuperPlayerDef.PlayerState.LOADING);
                break;
            default:
                break;
        }
    }

    @Override
    public void onNetStatus(Bundle status) {

    }

    /**
     * 给界面抛出播放器错误回调
     */
    private void onError(int errCode,String errMsg) {
        // Errors are dropped when no observer is set.
        if (mObserver != null) mObserver.onError(errCode,errMsg);
    }

    /**
     * 给界面抛出播放进度
     */
    private void updatePlayProgress(long playProgress, long playDuration) {
        if (mObserver != null) mObserver.onPlayProgress(playProgress, playDuration);
    }

    @Override
    public String getPlayerName(){
        // Returns a fixed identifier for this player type.
        return "lblive";
    }
}
