/*
 * Adapts a TXVodPlayer to PlayerMidlle for on-demand video, adding a configurable start offset,
 * seeking, speed and replay. play reads the start time through obtainStartPlayTime and starts the
 * URL. The player then drives onPlayEvent, which updates PlayerState, LogReport and the observer.
 * Three fields carry state between calls. mcurrentPos holds the last position in seconds.
 * misReplay marks a restart that should resume from mcurrentPos. currentSpeed is the rate to
 * restore after restarting. GloabalConfig's player-stop flag is set by destroy and by error
 * events, and cleared when playback begins.
 */
package com.zalsadex.tcvod;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.tencent.rtmp.ITXVodPlayListener;
import com.tencent.rtmp.TXLiveConstants;
import com.tencent.rtmp.TXLivePlayer;
import com.tencent.rtmp.TXVodPlayConfig;
import com.tencent.rtmp.TXVodPlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.zalsadex.PlayerMidlle;
import com.zalsadex.SuperPlayerDef;
import com.zalsadex.SuperPlayerObserver;
import com.zalsadex.common.GloabalConfig;
import com.zalsadex.common.LogReport;

import java.text.DecimalFormat;

public class TcVod extends PlayerMidlle implements ITXVodPlayListener {

    private TXVodPlayer              mVodPlayer;
    String TAG = "wm:TcVod:";
    private TXVodPlayConfig         mVodPlayConfig;
    private TXCloudVideoView          mTXCloudVideoView;
    private Context                   mActivityContext;
    private SuperPlayerDef.PlayerState mCurrentPlayState = SuperPlayerDef.PlayerState.PLAYING;
    private int                       mSeekPos;
    private long                      mReportStartTime = -1;
    /**
     * Last known position in seconds. It is updated by progress events and by updatePlayProgress,
     * and rePlay and the prepared event use it to resume.
     */
    private long mcurrentPos = 0;
    /**
     * Set by rePlay and by the end-of-play event. While set, normal progress reporting is
     * suppressed and the prepared event seeks back to mcurrentPos.
     */
    private boolean misReplay = false;
    /**
     * Last rate passed to setRate, kept so rePlay can apply it again after restarting.
     */
    private float currentSpeed = 1.0f;

    public TcVod(SuperPlayerObserver observer) {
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

        mVodPlayer = new TXVodPlayer(context);                        //创建视频播放器
        mVodPlayConfig = new TXVodPlayConfig();                       //配置视频播放配置类
        // Allows one reconnect attempt and a timeout of 3 before the player reports failure.
        mVodPlayConfig.setConnectRetryCount(1);
        mVodPlayConfig.setTimeout(3);
        mVodPlayer.setConfig(mVodPlayConfig);
        mVodPlayer.setRenderMode(TXLiveConstants.RENDER_MODE_ADJUST_RESOLUTION);           //设置渲染模式
        // Unlike the live player, init binds no view here; play binds mTXCloudVideoView before
        // starting.
        mVodPlayer.setVodListener(this);                              //设置视频播放事件监听
        mVodPlayer.enableHardwareDecode(true);  //打开硬件解码

        return true;
    }

    @Override
    public void setPlayerView(TXCloudVideoView videoView) {
        mTXCloudVideoView = videoView;
        mVodPlayer.setPlayerView(mTXCloudVideoView);
    }

    @Override
    public void play() {
        Log.i(TAG,this.mVodPlayer+" play ");
        mReportStartTime = System.currentTimeMillis();
        if (mVodPlayer != null) {
            // The offset comes from GloabalConfig; for example, "12.5" starts at 12.5 and is
            // logged as 12 after the cast to long.
            float startTime = obtainStartPlayTime();
            LogReport.getInstance().setCurrPlayTime(String.format("%d",(long) startTime));
            System.out.println("起播时间："+startTime+" isisHasStartTime: "+GloabalConfig.getInstance().isHasStartTime());
            mVodPlayer.setStartTime(startTime);
            mVodPlayer.setAutoPlay(true);
            mVodPlayer.setVodListener(this);
            mVodPlayer.setPlayerView(mTXCloudVideoView);
            int result = mVodPlayer.startPlay(mUrl);
            if (result == 0) {
                updatePlayerState(SuperPlayerDef.PlayerState.PLAYING);
            }
            // The start offset is reported with duration 0 until progress events arrive. A
            // non-zero offset also becomes mcurrentPos.
            updatePlayProgress((long) startTime, 0);
        }
    }
    @Override
    public void rePlay(){
        Log.i(TAG,this.mVodPlayer+" rePlay ");
        if(mVodPlayer == null) return;
         //重播
        if(GloabalConfig.getInstance().isHasStartTime()) {
            mVodPlayer.setStartTime(mcurrentPos);
        }
        misReplay = true;
        mVodPlayer.startPlay(mUrl);
        // The saved speed is applied again so the restarted stream keeps the user's rate.
        mVodPlayer.setRate(currentSpeed);
    }

    @Override
    public void stop() {
        Log.i(TAG,this.mVodPlayer+" stop ");
        if(mVodPlayer == null) return;
        // Unlike pause and resume, stop changes neither mCurrentPlayState nor notifies the
        // observer.
        mVodPlayer.stopPlay(false);
        if(mTXCloudVideoView != null){ mTXCloudVideoView.removeVideoView(); }
    }

    @Override
    public void resume() {
        Log.i(TAG,this.mVodPlayer+" resume ");
        if(mVodPlayer == null) return;
        mVodPlayer.resume();
        updatePlayerState(SuperPlayerDef.PlayerState.PLAYING);
    }

    @Override
    public void pause() {
        Log.i(TAG,this.mVodPlayer+" pause ");
        if(mVodPlayer == null) return;
        mVodPlayer.pause();
        updatePlayerState(SuperPlayerDef.PlayerState.PAUSE);
    }

    @Override
    public void destroy(){
        Log.i(TAG,this.mVodPlayer+" destroy ");
        if(mVodPlayer == null) return;
        // The global stop flag is set before stopping; the listener stays registered.
        GloabalConfig.getInstance().setPlayerStop(true);
        mVodPlayer.stopPlay(false);
    }

    @Override
    public void seek(int position) {
        Log.i(TAG,this.mVodPlayer+" seek "+position);
        if(mVodPlayer == null) return;
        mVodPlayer.seek(position);
        // The observer is told right after the seek request, before the player reports the new
        // position.
        if (mObserver != null) mObserver.onSeek(position);
    }

    @Override
    public void snapshot()
    {
        Log.i(TAG,this.mVodPlayer+" snapshot ");
        if(mVodPlayer == null) return;
        //snapshot截图
        TXLivePlayer.ITXSnapshotListener listener = new TXLivePlayer.ITXSnapshotListener() {
            @Override
            public void onSnapshot(Bitmap bitmap) {
                mObserver.onSnapshot(bitmap);
            }
        };
        mVodPlayer.snapshot(listener);
    }

    @Override
    public void setRate(float speedLevel)
    {
        Log.i(TAG,this.mVodPlayer+" setRate "+speedLevel);
        if(mVodPlayer == null) return;
        // The speed is stored before it is applied, so rePlay can restore it later.
        currentSpeed = speedLevel;
        mVodPlayer.setRate(speedLevel);
    }

    @Override
    public void setMute(boolean isMute) {
        Log.i(TAG,this.mVodPlayer+" setMute "+isMute);
        if(mVodPlayer == null) return;
        mVodPlayer.setMute(isMute);
    }

    /**
     * 播放器状态更新
     */
    private void updatePlayerState(SuperPlayerDef.PlayerState playState) {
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
     * 给界面抛出播放进度
     */
    private void updatePlayProgress(long playProgress, long playDuration) {
        // A zero position is not stored, so starting from the beginning keeps the previous resume
        // point in mcurrentPos.
        if(0 != playProgress){
            mcurrentPos = playProgress;
        }
        if (mObserver != null) mObserver.onPlayProgress(playProgress, playDuration);
    }

    /**
     * 点播事件回调
     *
     * @param player 点播对象
     * @param event  event id
     * @param param  回调参数
     */
    @Override
    public void onPlayEvent(TXVodPlayer player, int event, Bundle param) {
        if(event != TXLiveConstants.PLAY_EVT_PLAY_PROGRESS){
             param.getString("EVT_MSG");
         }
        switch (event){
            case TXLiveConstants.PLAY_EVT_PLAY_BEGIN: // 视频播放开始
                GloabalConfig.getInstance().setPlayerStop(false);
                updatePlayerState(SuperPlayerDef.PlayerState.PLAYING);
                break;
            case TXLiveConstants.PLAY_EVT_PLAY_LOADING: // 视频播放loading
                updatePlayerState(SuperPlayerDef.PlayerState.LOADING);
                break;
            case TXLiveConstants.PLAY_EVT_VOD_PLAY_PREPARED: // 上报播放成功及视频时长、宽高
                // Reports connect and play success, the duration formatted to two decimals (e.g.
                // 125.5 becomes "125.50"), and the decoded video's width and height.
                LogReport.getInstance().SuccessTimeEnd();
                LogReport.getInstance().ReportLogConnectedSuccess();
                LogReport.getInstance().ReportLogPlaySuccess();
                DecimalFormat df = new DecimalFormat( "0.00");
                LogReport.getInstance().setDuration(String.format("%s",df.format(mVodPlayer.getDuration())));
                int width= mVodPlayer.getWidth();
                int height= mVodPlayer.getHeight();
                LogReport.getInstance().setwidth(String.format("%d",width));
                LogReport.getInstance().sethight(String.format("%d",height));
                LogReport.getInstance().StartWatchTime();
                updatePlayerState(SuperPlayerDef.PlayerState.PLAYING);
                // For a pending replay, this seeks back to the saved position once and then clears
                // the flag.
                if(misReplay) {
                     mVodPlayer.seek(mcurrentPos);
                     Log.d(TAG,String.format("onPlayEvent: seekpos:%d",mcurrentPos));
                     misReplay = false;
                }
                break;
            case TXLiveConstants.PLAY_EVT_PLAY_PROGRESS: { // 视频播放进度
                    int progress = param.getInt("EVT_PLAY_PROGRESS_MS");
                    int duration = param.getInt("EVT_PLAY_DURATION_MS");

                    // In normal play, a tick where progress equals duration is skipped. For
                    // example, 30000 of 120000 ms reports 30/120 and sets mcurrentPos to 30.
                    if(!misReplay && (progress != duration)) {
                        LogReport.getInstance().setCurrPlayTime(String.format("%d", progress / 1000));
                        updatePlayProgress(progress / 1000, duration / 1000);
                        mcurrentPos = progress / 1000;
                    }
                    // During a replay, only a tick at full duration is reported. It resets
                    // mcurrentPos to 0 and clears the flag; for example, a final 120000/120000
                    // tick after the end event reports 120/120.
                    if(misReplay && (progress == duration)) {
                        LogReport.getInstance().setCurrPlayTime(String.format("%d", progress/1000));
                        updatePlayProgress(progress/1000, duration / 1000);
                        mcurrentPos = 0;
                        misReplay = false;
                    }
                }
                break;
            case TXLiveConstants.PLAY_EVT_PLAY_END: // 视频播放结束
                // Stops the watch timer and sets misReplay, so the next full-duration progress
                // tick resets the resume point.
                LogReport.getInstance().EndWatchTime();
                updatePlayerState(SuperPlayerDef.PlayerState.END);
                misReplay = true;
                break;
            case TXLiveConstants.PLAY_EVT_VOD_LOADING_END: // 加载结束
                mObserver.onPlayLoadEnd();
                break;
            default:
                break;
        }

        // Any negative event code is treated as an error after the switch. It sets the global stop
        // flag and reaches the observer as code 40001 with the player's message.
        if (event < 0) {
            GloabalConfig.getInstance().setPlayerStop(true);
            onError(40001,param.getString("EVT_MSG"));
        }
    }

    /**
     * 给界面抛出播放器错误回调
     */
    private void onError(int errCode,String errMsg) {
        if (mObserver != null) mObserver.onError(errCode,errMsg);
    }

    @Override
    public void onNetStatus(TXVodPlayer player, Bundle bundle) { }

    /**
     * Returns 0 when no start time is configured, when it is "0", or when it can't be parsed (the
     * exception is printed). For example, "1.5" returns 1.5.
     */
    public float obtainStartPlayTime() {
        float result = 0;
        if (GloabalConfig.getInstance().isHasStartTime()) {
            String startTime = GloabalConfig.getInstance().getmStartTime();
            if (startTime.equalsIgnoreCase("0")) {
                result = 0;
            } else {
                try {
                    result = Float.parseFloat(startTime);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        } else {
            result = 0;
        }
        return result;
    }

    @Override
    public String getPlayerName(){
        // Returns a fixed identifier for this player type.
        return "lbvod";
    }
}
