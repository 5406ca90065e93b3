/*
 * Receives callbacks from the LEBWebRTC player SDK and turns them into signaling, player-state
 * changes, loading indicators, progress updates and statistics stored in the LogReport singleton.
 * The owning tcwebrtc instance supplies signaling, the current play state and the loading-disabled
 * flag, while the SuperPlayerObserver receives the UI-facing events. Connect-failure handling and
 * progress updates are posted to the application's main looper; the other callbacks run on
 * whatever thread the SDK calls them from. Each stats report first copies its counters into
 * LogReport, then restarts watch time once, then posts the frozen-peak and progress update, so the
 * frozen values written to LogReport come from earlier reports.
 */
package com.zalsadex.tcwebrtc;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.tencent.xbright.lebwebrtcsdk.LEBWebRTCEvents;
import com.tencent.xbright.lebwebrtcsdk.LEBWebRTCStatsReport;
import com.zalsadex.SuperPlayerDef;
import com.zalsadex.SuperPlayerObserver;
import com.zalsadex.common.GloabalConfig;
import com.zalsadex.common.LogReport;

import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.Date;

public class tcEvent implements LEBWebRTCEvents {

    String TAG="wm:tcEvent:";
    Context mActivityContext;
    private tcwebrtc mtcwebrtc;

    protected SuperPlayerObserver mObserver;

    /**
     * Gates updateUI; nothing in this class sets it to false, so every stats report posts a
     * main-thread update.
     */
    private boolean     		mShowStats = true;
    private long        		mlasttime = 0;
    private long        		msglong = 0;
    /**
     * True only between a frozen event that showed loading and the next unfrozen event; it keeps
     * onPlayLoadEnd and the load-time report from firing for stalls that never showed loading.
     */
    private boolean         	bNotify = false;
    /**
     * Wall-clock milliseconds at which loading was shown, used to measure how long the stall
     * lasted.
     */
    private long				mLoadingStart = 0;
    /**
     * Highest frozen rate seen so far; it only grows, and it is updated on the main thread in
     * updateUI.
     */
    private float       	    mLastFrozenRate = 0;
    private long				mLastVideoRenderReceived = 0;
    /**
     * Highest frozen count seen so far, raised the same way as the frozen rate and written to
     * LogReport on the next report.
     */
    private long        		mlastFrozenCount = 0;
    private  int                continueNum=0;
    /**
     * Makes FirstReportWatchLog restart the watch time on the first stats report only.
     */
    private boolean             mbHasReport=false;

    /**
     * Only stores references; the context is used later solely to reach the application's main
     * looper.
     */
    tcEvent(SuperPlayerObserver observer, tcwebrtc ptcwebrtc, Context context)
    {
        mObserver = observer;
        mtcwebrtc = ptcwebrtc;
        mActivityContext = context;
    }


    @Override
    public void onEventOfferCreated(String sdp)
    {
//        webrtc创建offer成功后，把offer交给信令流程
        Log.v(TAG, "LEBWebRTC onEventOfferCreated");
        // Hands the locally created SDP offer to tcwebrtc so signaling can begin.
        mtcwebrtc.signalingStart(sdp);
    }

    @Override
    public void onEventConnected()
    {
        // Success timing is closed before the connect-success log is sent, and the watch time is
        // restarted so it counts from the connection.
        LogReport.getInstance().SuccessTimeEnd();//打点上报
        LogReport.getInstance().ReportLogConnectedSuccess();

        LogReport.getInstance().reStartWatchTime();
        Log.v(TAG, "LEBWebRTC onEventConnected");
    }

//    每次连接失败都会回调这里
    @Override
    public void onEventConnectFailed(ConnectionState state)
    {
        Log.v(TAG, "TX直播错误码 LEBWebRTC onEventConnectFailed, state: " + state);
        LogReport.getInstance().ReportLogConnectedFailed();
        // The global stop flag is set at once on the SDK thread, before the UI work below is
        // posted.
        GloabalConfig.getInstance().setPlayerStop(true);
        LogReport.getInstance().ReportLogError("tcwebrtc onEventConnectFailed:"+state);
        // Posting to the main looper lets the observer and tcwebrtc UI calls run on the main
        // thread, whatever thread the SDK uses.
        Handler handler = new Handler(mActivityContext.getApplicationContext().getMainLooper());
        handler.post(new Runnable() {
                    @Override
                    public void run() {
                        GloabalConfig.getInstance().setRefresh(false);
                        GloabalConfig.getInstance().setSwitchLine(false);
                        // Disabling loading makes later frozen events skip the spinner, because
                        // onEventFrozenUpdated checks isLoadingDisabled.
                        mtcwebrtc.setLoadingDisabled(true);
                        mObserver.onPlayLoadEnd();
                        // Loading is ended in every case, but error 50001 is raised only when the
                        // reported state is not connected.
                        if (state != ConnectionState.STATE_WEBRTC_CONNECTED) {
                            mObserver.onError(50001, "webrtc connected failed.");
                        }
                    }
                }

        );

    }

    @Override
    public void onEventDisconnect()
    {
        Log.v(TAG, "LEBWebRTC onEventDisconnect");
        LogReport.getInstance().ReportLogPlayFailed();
        LogReport.getInstance().ReportLogError("tcwebrtc onEventDisconnect");
        // Moves the player to END after the failure has been logged.
        mtcwebrtc.updatePlayerState(SuperPlayerDef.PlayerState.END);
    }

    @Override
    public void onEventFirstPacketReceived(int mediType)
    {
        Log.v(TAG, "LEBWebRTC onEventFirstPacketReceived "+ mediType);
        mtcwebrtc.updatePlayerState(SuperPlayerDef.PlayerState.PLAYING);//当音频或视频成功接收到第一个包的时候，当前的状态变为播放状态
    }

    @Override
    public void onEventFirstFrameRendered()
    {
        Log.v(TAG, "LEBWebRTC onEventFirstFrameRendered");
        LogReport.getInstance().ReportLogPlaySuccess();
        LogReport.getInstance().reStartWatchTime();//首帧渲染时重新开始统计观看时间
    }

    @Override
    public void onEventResolutionChanged(int width, int height)
    {
        // Width and height are stored as decimal strings, for example 1280 becomes "1280".
        LogReport.getInstance().setwidth(String.format("%d", width));
        LogReport.getInstance().sethight(String.format("%d", height));
        Log.v(TAG, "LEBWebRTC onEventResolutionChanged, width "+ width +" height "+ height);
    }

//    视频画面卡顿时的loading处理
    @Override
    public void onEventFrozenUpdated(boolean isFrozen)
    {
        //画面卡顿
        if (isFrozen)
        {
            //只有播放loading时才抛出，如果用户已经暂停就不显示loading
            //如果用户发起画面切换，画面处于暂停状态，那也不应该显示loading
            if(mtcwebrtc.getmCurrentPlayState() == SuperPlayerDef.PlayerState.PAUSE || mtcwebrtc.isLoadingDisabled())
            {
                // Clearing the flag means the matching unfrozen event will not end a loading that
                // was never shown.
                bNotify = false;
            }
            else
            {
                bNotify = true;
                // Start time of the stall, later subtracted from the time the stall ends.
                mLoadingStart = new Date().getTime();
                mObserver.onPlayLoading();
                Log.d(TAG, "buffering:sart");
            }
        }
        else
        {
            //关闭loading，必须在之前开始loading的状态下才处理
            if(bNotify)
            {
                mObserver.onPlayLoadEnd();
                // Example: loading shown at 10,000 ms and ended at 10,950 ms gives 950 ms, which
                // is above 800 and is reported; a 700 ms stall is not.
                long loadTime = new Date().getTime() - mLoadingStart;
                Log.d(TAG, "buffering:end "+loadTime+ " bNotify: "+bNotify);
//                    800ms以下不上报
                if(mtcwebrtc.getmCurrentPlayState() == SuperPlayerDef.PlayerState.PLAYING && bNotify && loadTime>800)
                {
                    LogReport.getInstance().ReportLoadTime(loadTime);
                }
            }

            // Reset in every unfrozen case so the next stall starts clean.
            bNotify = false;

        }
    }

    @Override
    public void onEventStatsReport(LEBWebRTCStatsReport statsReport)
    {
        // updateLogVariables runs before updateUI posts its work, so it writes the frozen peaks
        // from earlier reports.
        updateLogVariables(statsReport);
        FirstReportWatchLog();
        updateUI(statsReport);
    }

    @Override
    public void onEventSEIReceived(ByteBuffer data) {}

    @Override
    public void onEventVideoDecoderStart() {}

    @Override
    public void onEventVideoDecoderFallback() {}

    @Override
    public void onEventVideoDecoderFailed() {}

//每一次的打点数值更新函数
    private void updateLogVariables(LEBWebRTCStatsReport statsReport)
    {
        // Pattern with four decimal places, for example 0.05 becomes "0.0500".
        DecimalFormat df = new DecimalFormat("0.0000");
        //first-audio-packet-delay(ms)     收到首个音频包的绝对时间与起播 startplay 的时间差。单位：毫秒 aftime
        LogReport.getInstance().setafdelay(String.format("%d", statsReport.mFirstAudioPacketDelayMs));
        // apkt-lost (packet)      累计音频收包丢包数。单位：个 apckl
        LogReport.getInstance().setapckl(String.format("%d", Math.abs(statsReport.mAudioPacketsLost)));
        // apkt-rcv (packet)       累计接收音频包数。单位：个 apckrcv
        LogReport.getInstance().setapckrcv(String.format("%d", Math.abs(statsReport.mAudioPacketsReceived)));
        // a-speed (K/s)           上一秒音频码率。单位 ：千比特/秒 aspeed
        LogReport.getInstance().setaspeed(String.format("%d", statsReport.mAudioBitrate));
        // 音量
        LogReport.getInstance().setvolume(String.format("%d", LogReport.getInstance().getaudiovolume()));

//        first-video-packet-delay(ms)     收到首个视频包的绝对时间与起播 startplay 的时间差。单位：毫秒 vrecfrdelay
        LogReport.getInstance().setvrecfrdelay(String.format("%d", statsReport.mFirstVideoPacketDelayMs));

//        first-frame-render-delay(ms)     vfRenDelay
        LogReport.getInstance().setvfRenDelay(String.format("%d", statsReport.mFirstFrameRenderDelayMs));
//        视频丢包率 vpplost
        double lost;
        // Guards the division below when no video packets have arrived yet.
        if (0 == statsReport.mVideoPacketsReceived ) {
            lost = 0;
        }else {lost = statsReport.mVideoPacketsLost*0.1/statsReport.mVideoPacketsReceived;}
        // Traced: 20 lost and 1000 received give 20*0.1/1000 = 0.002, stored as "0.0020".
        LogReport.getInstance().setvpplost(df.format(lost));

//        video-decode-fps     视频解码帧率。单位：帧/秒 dfps
        LogReport.getInstance().setdfps(df.format(statsReport.mVideoDecodeFps));
//        video-decoder-avg-fps  视频解码平均帧率。单位：帧/秒 davfps

        LogReport.getInstance().setdavfps(df.format(statsReport.mVideoDecoderAvgFps));
//        video-render-fps     视频渲染帧率。单位：帧/秒 rfps
        LogReport.getInstance().setrfps(df.format(statsReport.mVideoRenderFps));
//        video-render-received      视频接收渲染帧数。单位：帧 vrrecv
        LogReport.getInstance().setvrrecv(String.format("%d", statsReport.mVideoRenderReceived));

        //video-render-dropped       视频接收渲染丢帧数。单位：帧 vrdrop
        LogReport.getInstance().setvrdrop(String.format("%d", statsReport.mVideoRenderDropped));

//        total-frozen-time      累计卡顿时间。单位毫秒。 tlfrozentm
        LogReport.getInstance().settlfrozentm(String.format("%d", statsReport.mTotalFrozenTimeMs));
//        frozen-count      卡顿总次数。 frzncnt
        LogReport.getInstance().setfrzncnt(String.format("%d", mlastFrozenCount));
        //frozen-rate          卡顿时间占播放时间的比例的FrozenRate。 frozenrate
        LogReport.getInstance().setFrozenRate(df.format(mLastFrozenRate));
        //video-bitrate        视频码率。单位：Kbps   vbtrate
        LogReport.getInstance().setvbtrate(String.format("%d", statsReport.mVideoBitrate));
//        video-frames-decoded     累计解码视频帧数。单位：帧 vfrdecod
        LogReport.getInstance().setvfrdecod(String.format("%d", statsReport.mFramesDecoded));
//        video-frames-dropped   累计丢帧数。单位：帧 vfrdrop
        LogReport.getInstance().setvfrdrop(String.format("%d", statsReport.mFramesDropped));

//        frames-received     累计接收视频帧数。单位：帧 vfrcv
        LogReport.getInstance().setvfrcv(String.format("%d", statsReport.mFramesReceived));
//        video-packets-lost       累计收包丢包数。单位：个 vpktlst
        LogReport.getInstance().setvpktlst(String.format("%d", Math.abs(statsReport.mVideoPacketsLost)));
//        video-packets-received   累计接收视频包数。单位：个 vpktrcv
        LogReport.getInstance().setvpktrcv(String.format("%d", Math.abs(statsReport.mVideoPacketsReceived)));
//        average-bit-rate    视频平均码率。单位：Kbps avbt
        LogReport.getInstance().setavbt(String.format("%d", statsReport.mAverageBitRate));
//        audio-packets-lost       累计音频丢包数。单位：个 apkl
        LogReport.getInstance().setapkl(String.format("%d", Math.abs(statsReport.mAudioPacketsLost)));
//        audio-packets-received   累计接收音频包数。单位：个 apkr
        LogReport.getInstance().setapkr(String.format("%d", Math.abs(statsReport.mAudioPacketsReceived)));
//        round-trip-time     往返时延。单位：毫秒 rtt
        LogReport.getInstance().setrtt(String.format("%d", statsReport.mRTT));

        //信号强度
        LogReport.getInstance().setwifipower(String.format("%d", LogReport.getInstance().getwifipower()));
    }

    /**
     * Work is posted to the main looper, so the peak fields and the observer are only touched on
     * the main thread.
     */
    private void updateUI(LEBWebRTCStatsReport statsReport)
    {
        if (mShowStats){
            Handler handler = new Handler(mActivityContext.getApplicationContext().getMainLooper());
            handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Keeps the maximum rather than the latest value, so a lower rate in a
                            // later report does not replace it.
                            if (statsReport.mFrozenRate >mLastFrozenRate){
                                mLastFrozenRate = statsReport.mFrozenRate ;
                            }
                            if (statsReport.mFrozenCount > mlastFrozenCount) {
                                mlastFrozenCount = statsReport.mFrozenCount;
                            }
                            if (mObserver != null)   {
                                LogReport.getInstance().setCurrPlayTime(String.format("%d", statsReport.mPlayTimeMs));
                                // Play time goes from milliseconds to whole seconds by integer
                                // division, for example 65,432 ms gives 65; the second argument is
                                // always 0.
                                mObserver.onPlayProgress(statsReport.mPlayTimeMs/1000, 0);
                            }
                        }
                    }
            );
        }
    }

    /**
     * The flag is set before the restart, so watch time restarts once per tcEvent instance, on the
     * first stats report.
     */
    private  void FirstReportWatchLog(){
        if (!mbHasReport){
            mbHasReport = true;
            LogReport.getInstance().reStartWatchTime();
        }
    }
}
