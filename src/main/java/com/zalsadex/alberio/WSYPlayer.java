/*
 * Plays a live stream through a WebRTC surface view behind the PlayerMidlle interface. It maps the
 * library's callbacks onto SuperPlayerObserver events and LogReport metrics. setWsWebRTCParameters
 * copies wsPlayUrl into webrtcParam when init or the three-argument constructor runs, so the URL
 * must be set before that. The control methods and the callbacks share three fields:
 * mCurrentPlayState, isLoadingDisabled and bNotify. Together these decide whether a stall is
 * reported to the observer as loading. Periodic portal reports fill LogReport's metrics and drive
 * onPlayProgress on the main thread.
 */
package com.zalsadex.alberio;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;

import com.alberio.libwswebrtc.WsWebRTCObserver;
import com.alberio.libwswebrtc.WsWebRTCParameters;
import com.alberio.libwswebrtc.WsWebRTCPortalReport;
import com.alberio.libwswebrtc.WsWebRTCSurfaceView;
import com.alberio.libwswebrtc.WsWebRTCView;
import com.zalsadex.PlayerMidlle;
import com.zalsadex.SuperPlayerDef;
import com.zalsadex.SuperPlayerObserver;
import com.zalsadex.common.GloabalConfig;
import com.zalsadex.common.LogReport;

import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.Date;

public class WSYPlayer extends PlayerMidlle {
    private final String TAG                        = "wm:WSPlayer ";
	private SuperPlayerObserver                 mObserver;
	private Context                             mContext;
    private WsWebRTCSurfaceView                 webrtcViewPlayer;
    /**
     * Starts as PLAYING, but loading callbacks stay off because isLoadingDisabled is true until
     * the first frame.
     */
    private SuperPlayerDef.PlayerState          mCurrentPlayState   = SuperPlayerDef.PlayerState.PLAYING;

	private WsWebRTCParameters webrtcParam              = new WsWebRTCParameters();

	/**
	 * Holds the highest frozen rate seen so far, and it never decreases. updateLogVariables reads
	 * it before updateUI posts the new value, so each report logs the value from earlier reports.
	 */
	private float                               mLastFrozenRate = 0;
    private String wsPlayUrl;

    /**
     * Wall-clock time in milliseconds when a reported stall began, used to measure how long
     * loading lasted.
     */
    private long                                mLoadingStart = 0;

	/**
	 * Lets FirstReportWatchLog restart the watch timer only once, on the first portal report.
	 */
	private boolean mbHasReport = false;
	private boolean mShowStats = true;
	/**
	 * True while a stall has been announced with onPlayLoading. This way onPlayLoadEnd and the
	 * load-time metric are sent only for stalls whose start was reported.
	 */
	private boolean bNotify = false;
    //loading callbacks are suppressed until playback has begun
    private boolean isLoadingDisabled = true;

	/**
	 * Leaves the view null, so every control method returns early until init supplies one.
	 */
	public WSYPlayer(SuperPlayerObserver observer)
	{
		mObserver = observer;
	}

	/**
	 * Unlike init, this constructor also starts playback right away.
	 */
	public WSYPlayer(SuperPlayerObserver observer, Context context, SurfaceView videoView)
	{
		mObserver = observer;
		mContext = context;

        webrtcViewPlayer = (WsWebRTCSurfaceView)videoView;

        // The parameters must be filled in before initilize, because they are handed over there.
        setWsWebRTCParameters();

        webrtcViewPlayer.initilize(webrtcParam, wsWebRTCObserver);

        webrtcViewPlayer.start();
	}


    @Override
    public boolean init(String path, Context context, SurfaceView videoView) {
        try{
        mContext = context;

        webrtcViewPlayer = (WsWebRTCSurfaceView)videoView;

        setWsWebRTCParameters();

        webrtcViewPlayer.initilize(webrtcParam, wsWebRTCObserver);

        return true;
        }
        catch(Exception e) {
            LogReport.getInstance().ReportLogError("WSYPlayer init failed:"+e.toString());
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public String setPlayURL(String url){
        // Only stores the URL; it reaches the player the next time setWsWebRTCParameters runs.
        wsPlayUrl = url;

        Log.d(TAG,"WS直播拉流地址:" +wsPlayUrl);

        return wsPlayUrl;
    }

    private WsWebRTCObserver wsWebRTCObserver = new WsWebRTCObserver() {
        @Override
        public void onWsWebrtcError(String msg, WsWebRTCObserver.ErrCode errorCode) {

            // Marks the player as stopped, so a later resume does a full stop and start.
            GloabalConfig.getInstance().setRefresh(false);
            GloabalConfig.getInstance().setSwitchLine(false);
            GloabalConfig.getInstance().setPlayerStop(true);

            LogReport.getInstance().ReportLogError("onWsWebrtcError, ErrCode: " + errorCode + " err:" + msg);
            Log.v(TAG, "WS直播错误码 onWsWebrtcError, ErrCode: " + errorCode + " err:" + msg);

            LogReport.getInstance().ReportLogConnectedFailed();
            // Only a disconnect reaches the observer; other error codes are just logged. Loading
            // is disabled again, so stalls are not reported until the next first frame.
            if (errorCode == WsWebRTCObserver.ErrCode.ERR_CODE_WEBRTC_DISCONN) {
                isLoadingDisabled = true;
                mObserver.onPlayLoadEnd();
                mObserver.onError(50001,msg);
            }
        }

        @Override
        public void onFirstPacketReceived(int type) {
            LogReport.getInstance().reStartWatchTime();
        }

        @Override
        public void onFirstFrameRendered() {
            LogReport.getInstance().ReportLogPlaySuccess();
            // Moving to PLAYING re-enables loading callbacks and tells the observer that playback
            // has begun.
            updatePlayerState(SuperPlayerDef.PlayerState.PLAYING);

        }

        @Override
        public void onResolutionRatioChanged(int width, int height) {
               LogReport.getInstance().setwidth(String.format("%d", width));
               LogReport.getInstance().sethight(String.format("%d", height));
        }

        @Override
        public void onEventConnected() {//ws链接上抛给业务
            LogReport.getInstance().ReportLogConnectedSuccess();
            LogReport.getInstance().reStartWatchTime();
            Log.v(TAG, "ws onEventConnected ");
        }

        @Override
        public void onPortalReport(WsWebRTCPortalReport report) {
            // Metrics are updated first, then the watch timer is restarted once, then the progress
            // update is posted to the UI thread.
            updateLogVariables(report);
            FirstReportWatchLog();
            updateUI(report);
        }

        @Override
        public void onEventSEIReceived(ByteBuffer byteBuffer) {
        }

        @Override
		public void onNotifyCaton(int num) {//卡顿通知，num:0代表读超时结束卡顿，num:1代表读超时开始卡顿
			if(num == 0){
				if (bNotify) {

                    mObserver.onPlayLoadEnd();

					// For example, a stall starting at 10000 ms and ending at 10950 ms gives 950
					// ms, which is over 800 and is reported; a 700 ms stall is not.
					long loadTime = new Date().getTime() - mLoadingStart;
					Log.d(TAG,"buffering:end "+loadTime + " bNotify: "+ bNotify);
					if(mCurrentPlayState == SuperPlayerDef.PlayerState.PLAYING && bNotify && loadTime > 800){
						LogReport.getInstance().ReportLoadTime(loadTime);
					}
				}
                bNotify = false;
            }else if(num == 1){
                // While paused or before the first frame, stalls are ignored, and the matching end
                // event later skips onPlayLoadEnd.
                if(mCurrentPlayState == SuperPlayerDef.PlayerState.PAUSE || isLoadingDisabled){
					bNotify = false;
				}else {
                    mObserver.onPlayLoading();
					bNotify = true;
					mLoadingStart = new Date().getTime();
					Log.d(TAG,"buffering:sart");
				}		
			}
		}
    };

    /**
     * Called during setup. The 1000 ms report period means onPortalReport, and so onPlayProgress,
     * fires about once a second.
     */
    private void setWsWebRTCParameters() {
		webrtcParam.disableDTLS(false);
		webrtcParam.enableHw(true) ;
		webrtcParam.setAudioFormat(1);
		webrtcParam.setConnTimeOutInMs(5000);
		webrtcParam.setAudioJitterBufferMaxPackets(50);

                webrtcParam.enableAudioJitterBufferFastAccelerate(true);
        webrtcParam.setPortalReportPeriodInMs(1000);
        webrtcParam.setLoggingLevel(1);
		webrtcParam.setStreamUrl(wsPlayUrl);
    }

	private void updateLogVariables(WsWebRTCPortalReport statsReport){
        // The loss ratio is scaled by this factor. For example, 20 lost out of 1000 received gives
        // 0.1 × 20 / 1000 = 0.0020, written as "0.0020".
        double LOG_FREEZEFRAME_DURATION              = 0.1;

        // Four decimals with at least one integer digit.
        DecimalFormat df = new DecimalFormat("0.0000");

        LogReport.getInstance().setafdelay(String.format("%d", statsReport.mFirstAudioPacketDelayMs));
        // Math.abs logs packet counters as magnitudes even if the report holds a negative value.
        LogReport.getInstance().setapckl(String.format("%d", Math.abs(statsReport.mAudioPacketsLost)));
        LogReport.getInstance().setapckrcv(String.format("%d", Math.abs(statsReport.mAudioPacketsReceived)));
        LogReport.getInstance().setaspeed(String.format("%d", statsReport.mAudioBitrate));

        // Volume and wifi power come from LogReport's own values, not from the portal report.
        LogReport.getInstance().setvolume(String.format("%d", LogReport.getInstance().getaudiovolume()));

        LogReport.getInstance().setvrecfrdelay(String.format("%d", statsReport.mFirstVideoPacketDelayMs));
        LogReport.getInstance().setvfRenDelay(String.format("%d", statsReport.mFirstFrameRenderDelayMs));

        // When no video packets have been received, the rate is 0 instead of a division by zero.
        double packetsLostRate = 0 == statsReport.mVideoPacketsReceived ? 0.00 : LOG_FREEZEFRAME_DURATION * statsReport.mVideoPacketsLost / statsReport.mVideoPacketsReceived;
        LogReport.getInstance().setvpplost(df.format(packetsLostRate));

        LogReport.getInstance().setdfps(df.format(statsReport.mVideoDecodeFps));
        LogReport.getInstance().setdavfps(df.format(statsReport.mVideoDecoderAvgFps));
        LogReport.getInstance().setrfps(df.format(statsReport.mVideoRenderFps));
        LogReport.getInstance().setvrrecv(String.format("%d", statsReport.mVideoRenderReceived));
        LogReport.getInstance().setvrdrop(String.format("%d", statsReport.mVideoRenderDropped));

        LogReport.getInstance().settlfrozentm(String.format("%d", statsReport.mTotalFrozenTimeMs));
        // The frozen count is always logged as a fixed dash.
        LogReport.getInstance().setfrzncnt(String.format("-"));
        LogReport.getInstance().setFrozenRate(df.format(mLastFrozenRate));

        LogReport.getInstance().setvbtrate(String.format("%d", statsReport.mVideoBitrate));
        LogReport.getInstance().setvfrdecod(String.format("%d", statsReport.mFramesDecoded));
        LogReport.getInstance().setvfrdrop(String.format("%d", statsReport.mFramesDropped));
        LogReport.getInstance().setvfrcv(String.format("%d", statsReport.mFramesReceived));
        LogReport.getInstance().setvpktlst(String.format("%d", Math.abs(statsReport.mVideoPacketsLost)));
        LogReport.getInstance().setvpktrcv(String.format("%d", Math.abs(statsReport.mVideoPacketsReceived)));
        LogReport.getInstance().setavbt(String.format("%d", statsReport.mAverageBitRate));
        LogReport.getInstance().setapkl(String.format("%d", Math.abs(statsReport.mAudioPacketsLost)));
        LogReport.getInstance().setapkr(String.format("%d", Math.abs(statsReport.mAudioPacketsReceived)));
        LogReport.getInstance().setrtt(String.format("%d", (statsReport.mRTT)));
        LogReport.getInstance().setwifipower(String.format("%d", LogReport.getInstance().getwifipower()));

    }

	private  void FirstReportWatchLog(){

		// Only the first portal report restarts the watch time; later reports do nothing here.
		if (!mbHasReport) {
			mbHasReport = true;
            LogReport.getInstance().reStartWatchTime();
		}
	}

	private void updateUI(final WsWebRTCPortalReport statsReport){
		if (mShowStats) {
			// Each report posts a Runnable to the main looper through a new Handler, so observer
			// callbacks run on the UI thread.
			new Handler(mContext.getApplicationContext().getMainLooper()).post(new Runnable() {
				@Override
				public void run() {

					//总卡顿时长 / 播放总时长 = 卡顿百分比
					if (statsReport.mFrozenRate > mLastFrozenRate ) {
						mLastFrozenRate = statsReport.mFrozenRate;
					}

					if (mObserver != null) {
						LogReport.getInstance().setCurrPlayTime(String.format("%d", statsReport.mPlayTimeMs));
						// Integer division turns milliseconds into whole seconds, for example
						// 12345 becomes 12.
						mObserver.onPlayProgress(statsReport.mPlayTimeMs / 1000, 0);
					}
				}
			});
		}
	}

	private void updatePlayerState(SuperPlayerDef.PlayerState newState)
	{
		// The state is stored before the observer check, so it is tracked even when no observer is
		// set.
		mCurrentPlayState = newState;

		if(mObserver == null){
			return;
		}

		switch (newState){

			case PLAYING:
				LogReport.getInstance().reStartWatchTime();
				mObserver.onPlayBegin("");
				GloabalConfig.getInstance().setRefresh(false);
				GloabalConfig.getInstance().setSwitchLine(false);
                // From here on, onNotifyCaton may report stalls as loading.
                isLoadingDisabled = false;
				break;
			case PAUSE:
				mObserver.onPlayPause();
				break;
			case LOADING:
				mObserver.onPlayLoading();
				break;
			case END:
				// Ends the watch-time measurement before telling the observer that playback
				// stopped.
				LogReport.getInstance().EndWatchTime();
				mObserver.onPlayStop();
				break;
			default:
				break;
		}
	}

	@Override
	public void play(){
        Log.i(TAG,webrtcViewPlayer+" play ");
        if(null == webrtcViewPlayer) {
            return;
        }

        try {
            // Exceptions from start are printed and not passed on, and the state is left unchanged
            // until the first frame arrives.
            webrtcViewPlayer.start();
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void rePlay(){
        Log.i(TAG,webrtcViewPlayer + " rePlay ");
        if(null == webrtcViewPlayer) {
            return;
        }

        try {
            // A full stop and start. The state is set to PLAYING right away, before any frame is
            // rendered.
            webrtcViewPlayer.stop();
            webrtcViewPlayer.start();
            updatePlayerState(SuperPlayerDef.PlayerState.PLAYING);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

	@Override
	public void stop() {
		Log.i(TAG,webrtcViewPlayer + " stop ");
        if(null == webrtcViewPlayer) {
            return;
        }

        // Unlike play and destroy, this call is not wrapped in try/catch, so exceptions reach the
        // caller.
        webrtcViewPlayer.stop();
		updatePlayerState(SuperPlayerDef.PlayerState.END);
	}

	@Override
	public void pause(){
		Log.i(TAG,webrtcViewPlayer + " pause ");
        if(null == webrtcViewPlayer) {
            return;
        }

        webrtcViewPlayer.pause();
		updatePlayerState(SuperPlayerDef.PlayerState.PAUSE);
	}

	@Override
	public void resume()
	{
        Log.i(TAG,webrtcViewPlayer + " resume ");
	    if(null == webrtcViewPlayer) {
            return;
        }

        // After an error stop or a long time in the background, the player is stopped before
        // starting again; otherwise start just continues from pause.
        if(GloabalConfig.getInstance().isPlayerStop() || GloabalConfig.getInstance().isBackgroundDurationLong()){
            webrtcViewPlayer.stop();
        }

        webrtcViewPlayer.start();
        updatePlayerState(SuperPlayerDef.PlayerState.PLAYING);
	}

	@Override
	public void destroy()
	{
        Log.i(TAG,webrtcViewPlayer + " destroy ");
        if(null == webrtcViewPlayer) {
            return;
        }

        try {
            webrtcViewPlayer.stop();
            webrtcViewPlayer.uninitilize();
            // Clearing the view makes later calls return early. If stop or uninitilize throws, the
            // field stays set.
            webrtcViewPlayer = null;
        } catch (Exception e){
            e.printStackTrace();
            Log.i(TAG,webrtcViewPlayer + " destroy exception ");
        }
	}

	@Override
	public void setMute(boolean mute){
        Log.i(TAG,webrtcViewPlayer + " setMute "+ mute);
        if(null == webrtcViewPlayer) {
            return;
        }

			webrtcViewPlayer.mute(mute);
	}

	@Override
	public void snapshot() {
        Log.i(TAG,webrtcViewPlayer + " snapshot ");
        if(null == webrtcViewPlayer)
            return;

        // The bitmap, taken at scale 1.0f, is forwarded unchanged to the observer's onSnapshot.
        webrtcViewPlayer.snapshot(new WsWebRTCView.SnapshotCallback(){
            @Override
            public void onSnapshot(Bitmap bmp) {
                mObserver.onSnapshot(bmp);
            }
        }, 1.0f);
	}
}
