/*
 * Wraps a WebRTC SDK surface view as a PlayerMidlle player: init builds the SDK parameters from
 * the current stream URL, creates the surface view, attaches it to the host TXCloudVideoView and
 * registers tcEvent as the SDK's event sink. The playback methods (play, pause, resume, stop,
 * destroy) drive that view and are no-ops once it is null. State changes go through
 * updatePlayerState, which stores the state and posts the matching observer callback onto the main
 * looper. Separately, signalingStart posts the local offer SDP as JSON to the pull endpoint, hands
 * the answer SDP back to the view and keeps the returned svrsig, which signalingStop later sends
 * to the stop endpoint. Both signaling methods read mLEBWebRTCParameters, so init must have run
 * first.
 */
package com.zalsadex.tcwebrtc;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.tencent.rtmp.TXLivePlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.xbright.lebwebrtcsdk.LEBWebRTCParameters;
import com.tencent.xbright.lebwebrtcsdk.LEBWebRTCSurfaceView;
import com.tencent.xbright.lebwebrtcsdk.LEBWebRTCView;
import com.zalsadex.PlayerMidlle;
import com.zalsadex.SuperPlayerDef;
import com.zalsadex.SuperPlayerObserver;
import com.zalsadex.common.GloabalConfig;
import com.zalsadex.common.LogReport;

import org.json.JSONException;
import org.json.JSONObject;

public class tcwebrtc extends PlayerMidlle {
    private static final String TAG = "wm:tcwebrtc";

    private tcEvent mTcEvent = null;
    /**
     * Default stream URL; init copies whatever this field holds at that moment into the SDK
     * parameters, so setPlayURL must be called before init to take effect there.
     */
    private String mWebRTCUrl = "webrtc://live.example/live/stream_10000017?txSecret=YOUR_TX_SECRET&txTime=60C47F5C";
    public LEBWebRTCParameters mLEBWebRTCParameters = null;
    public LEBWebRTCView mWebRTCView = null;

    private final static boolean USE_SURFACEVIEW = true;

    private ImageView mSnapshotView = null;
    private View mFeatureControlContainerView = null;

    /**
     * Besides view creation, this context supplies the main looper that updatePlayerState posts
     * observer callbacks to.
     */
    Context mActivityContext;// 主要是后面的音视频派发需要Context
    TXCloudVideoView mTXCloudVideoView;// 播放器视频的View
    private Animator mAnimator;

    // 信令服务的拉流地址
    private String mRequestPullUrl = "https://webrtc.liveplay.myqcloud.com/webrtc/v1/pullstream";

    /**
     * Receives the svrsig from the last successful pull response in signalingStop.
     */
    private String mRequestStopUrl = "https://webrtc.liveplay.myqcloud.com/webrtc/v1/stopstream";

    private int mSignalVersion = 0;
    /**
     * Set from each pull response in signalingStart; null until the first response parses.
     */
    private String mSvrSig;

    /**
     * Passed unchanged to disableEncryption in init.
     */
    private boolean mDisableEncryption = true;

    /**
     * Passed unchanged to setAudioFormat in init.
     */
    private int mAudioFormat = 1;

    /**
     * Overwritten with true at the start of init before it reaches the parameters, so this initial
     * value is never applied.
     */
    private boolean mEnableHwDecode = false;

    /**
     * Passed unchanged to enableSEICallback in init.
     */
    private boolean mEnableSEICallback = true;

    private int mRotationDegree = 0;
    private int mScaleType = 0;
    /**
     * Only cleared here, when a PLAYING state callback runs on the main thread; callers set it
     * through the setter.
     */
    private boolean isLoadingDisabled = false;
    public boolean isLoadingDisabled() {
        return isLoadingDisabled;
    }

    public void setLoadingDisabled(boolean loadingDisabled) {
        isLoadingDisabled = loadingDisabled;
    }

    /**
     * Returns the same field as getPlayerState.
     */
    public SuperPlayerDef.PlayerState getmCurrentPlayState() {
        return mCurrentPlayState;
    }

    @Override
    public SuperPlayerDef.PlayerState getPlayerState() {
        return mCurrentPlayState;
    }

    /**
     * Starts as PLAYING even before init; only updatePlayerState changes it.
     */
    private SuperPlayerDef.PlayerState mCurrentPlayState = SuperPlayerDef.PlayerState.PLAYING;

    public tcwebrtc(SuperPlayerObserver observer) {
        mObserver = observer;
        // Stores a self-reference used by the anonymous runnables in updatePlayerState.
        mtcwebrtc = this;
    }

    /**
     * Returns false, without creating the view, if cnf is not JSON or lacks a string roomId; that
     * value is read only as a check. It returns false from the later try if the SDK view fails to
     * initialize, but by then the surface has already been added to the container.
     */
    @Override
    public boolean init(String cnf, Context context, TXCloudVideoView view) {
        mTXCloudVideoView = view;
        mActivityContext = context;

        mEnableHwDecode = true;
        mTcEvent = new tcEvent(mObserver, this, mActivityContext);

        try {
            // getString throws when roomId is missing or null, which the catch turns into a false
            // result.
            JSONObject json = new JSONObject(cnf);
            json.getString("roomId");
        } catch (Exception e) {
            String err = e.toString();
            Log.e(TAG, "init:" + err);
            return false;
        }

        mLEBWebRTCParameters = new LEBWebRTCParameters();
        mLEBWebRTCParameters.setStreamUrl(mWebRTCUrl);
        mLEBWebRTCParameters.setLoggingSeverity(1);
        // 0: verbose, 1: info, 2: warning, 3: error
        mLEBWebRTCParameters.setLoggable((tag, severity, message) -> {
            tag = "[lebwebrtc]" + tag;
            switch (severity) {
                case 0 : {
                    Log.v(tag, message);
                    break;
                }
                case 1 : {
                    Log.i(tag, message);
                    break;
                }

                case 2 : {
                    Log.w(tag, message);
                    break;
                }
                case 3 : {
                    Log.e(tag, message);
                    break;
                }
                default : {
                    Log.i(tag, message);
                    break;
                }
            }
        });
        mLEBWebRTCParameters.enableHwDecode(mEnableHwDecode);
        mLEBWebRTCParameters.disableEncryption(mDisableEncryption);
        mLEBWebRTCParameters.enableSEICallback(mEnableSEICallback);
        mLEBWebRTCParameters.setConnectionTimeOutInMs(5000);
        mLEBWebRTCParameters.setStatsReportPeriodInMs(1000);
        mLEBWebRTCParameters.setMinJitterDelayMs(0);
        // 快速追近实时,比较激进地加速音频播放
        boolean faster = true;
        mLEBWebRTCParameters.enableAudioJitterBufferFastAccelerate(faster);
        mLEBWebRTCParameters.setAudioFormat(mAudioFormat);

        mWebRTCView = new LEBWebRTCSurfaceView(context);

        // The cast relies on the surface-view implementation created just above; the container
        // then owns it as a child view.
        mSurfaceView = (SurfaceView) mWebRTCView;
        view.addView(mSurfaceView);
        mSurfaceHolder = mSurfaceView.getHolder();

        // All three surface lifecycle callbacks are empty, so surface creation, resize and
        // destruction need no handling here.
        mSurfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {

            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        });

        try {
            // tcEvent receives the SDK's events; a failure here is reported through LogReport and
            // turns into a false result.
            mWebRTCView.initilize(mLEBWebRTCParameters, mTcEvent);
            mWebRTCView.setScaleType(mScaleType);
        } catch (Exception e) {
            String reportErr = "tcwebrtc init failed:" + e.toString();
            LogReport.getInstance().ReportLogError(reportErr);
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * Moves the existing surface from the old container to the new one; it expects init to have
     * created mSurfaceView first.
     */
    @Override
    public void setPlayerView(TXCloudVideoView view)
    {
        if (mTXCloudVideoView != null)
        {
            if (mSurfaceView != null)
            {
                mTXCloudVideoView.removeView(mSurfaceView);
            }
        }

        mTXCloudVideoView = view;
        mTXCloudVideoView.addView(mSurfaceView);
    }


    @Override
    public void snapshot()
    {
        // Adapts the SDK's snapshot callback to the observer's onSnapshot, so the bitmap reaches
        // the observer on whatever thread the SDK calls back on.
        TXLivePlayer.ITXSnapshotListener listener = new TXLivePlayer.ITXSnapshotListener()
        {
            @Override
            public void onSnapshot(Bitmap bitmap)
            {
                mObserver.onSnapshot(bitmap);
            }
        };

        if (mWebRTCView == null)
        {
            return;
        }
        mWebRTCView.takeSnapshot(bitmap -> listener.onSnapshot(bitmap), 1.0f);
    }

    /**
     * Stores the new state synchronously, then posts the observer callback to the main looper so
     * observers run on the UI thread. PLAYING also clears the loading, refresh and switch-line
     * flags and restarts watch-time counting; END ends watch time before posting onPlayStop; any
     * other state only updates the field.
     */
    public void updatePlayerState(SuperPlayerDef.PlayerState newState) {
        mCurrentPlayState = newState;
        // With no observer, the state is still recorded but no callbacks or watch-time calls
        // happen.
        if (mObserver == null) {
            return;
        }

        switch (newState) {
            case PLAYING: {
                new Handler(mActivityContext.getApplicationContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mtcwebrtc.mObserver.onPlayBegin("");
                        mtcwebrtc.setLoadingDisabled(false);
                        GloabalConfig.getInstance().setRefresh(false);
                        GloabalConfig.getInstance().setSwitchLine(false);
                    }
                });
                LogReport.getInstance().reStartWatchTime();
                break;
            }
            case PAUSE: {
                new Handler(mActivityContext.getApplicationContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mtcwebrtc.mObserver.onPlayPause();
                    }
                });
                break;
            }
            case LOADING:{
                new Handler(mActivityContext.getApplicationContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mtcwebrtc.mObserver.onPlayLoading();
                    }
                });
                break;
            }
            case END:{
                LogReport.getInstance().EndWatchTime();
                new Handler(mActivityContext.getApplicationContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mtcwebrtc.mObserver.onPlayStop();
                    }
                });
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public String setPlayURL(String url) {
        mWebRTCUrl = url;
        return url;
    }

    /**
     * Starts playback without updating the player state; the PLAYING transition is left to
     * updatePlayerState callers.
     */
    @Override
    public void play() {
        Log.i(TAG, mWebRTCView + "" + " play ");
        if (mWebRTCView == null) return;

        try {
            mWebRTCView.startPlay();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stopping before starting forces a fresh session rather than resuming the current one.
     */
    @Override
    public void rePlay() {
        Log.i(TAG, mWebRTCView + "" + " rePlay ");
        if (mWebRTCView == null) return;
        try {
            mWebRTCView.stopPlay();
            mWebRTCView.startPlay();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only stops the view; it neither changes the stored state nor notifies the observer.
     */
    @Override
    public void stop() {
        Log.i(TAG, mWebRTCView + "" + " stop ");
        if (mWebRTCView == null) return;

        mWebRTCView.stopPlay();
    }

    /**
     * Pauses the view, then reports PAUSE so the observer's onPlayPause is posted.
     */
    @Override
    public void pause() {
        Log.i(TAG, mWebRTCView + "" + " pause ");
        if (mWebRTCView == null) return;
        mWebRTCView.pausePlay();
        updatePlayerState(SuperPlayerDef.PlayerState.PAUSE);
    }

    @Override
    public void resume() {
        Log.i(TAG, mWebRTCView + "" + " resume ");
        if (mWebRTCView == null) return;

        // After a stop flag or a long background period the old session is stopped first, so
        // startPlay below opens a new one; otherwise startPlay runs on the existing session.
        if (GloabalConfig.getInstance().isPlayerStop() || GloabalConfig.getInstance().isBackgroundDurationLong()) {
            mWebRTCView.stopPlay();
        }
        mWebRTCView.startPlay();
        updatePlayerState(SuperPlayerDef.PlayerState.PLAYING);
    }

    @Override
    public void destroy() {
        Log.i(TAG, mWebRTCView + "" + " start destroy ");
        // Later calls see a null view and return early; if stopPlay or release throws, the field
        // stays set and the warning is logged.
        if (mWebRTCView == null) return;
        try {
            mWebRTCView.stopPlay();
            mWebRTCView.release();
            Log.i(TAG, mWebRTCView + "" + " end destroy ");
            mWebRTCView = null;
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, mWebRTCView + "" + " destroy exception");
        }
    }

    /**
     * Unmuting sets a fixed volume of 0.5 rather than restoring the previous level.
     */
    @Override
    public void setMute(boolean mute) {
        Log.i(TAG, mWebRTCView + "" + " setMute ");
        if (mWebRTCView == null) return;
        if (mute) {
            mWebRTCView.setVolume(0.0);
        } else {
            mWebRTCView.setVolume(0.5);
        }
    }

    @Override
    public String getPlayerName() {
        return "webrtc";
    }

    /**
     * Sizes the container to 16:9 from the shorter screen side, using real metrics that include
     * system bars. For a 1080 by 2340 display, screenHigh is 1080: FULLSCREEN gives 1920 by 1080
     * (1080*16/9), and any other mode gives 1080 by 607 (1080*9/16 = 607.5, truncated by integer
     * division).
     */
    @Override
    public void AdjustSurfaceSize(SuperPlayerDef.PlayerMode playerMode) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) mTXCloudVideoView.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(displayMetrics);

        int screenWidth = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
        int screenHigh = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);

        ViewGroup.LayoutParams wm_layoutParams = mTXCloudVideoView.getLayoutParams();

        mActivityContext.getResources().getConfiguration();
        int newsurfaceWidth;
        int newsurfacehight;
        String lan = "横屏";
        if (playerMode == SuperPlayerDef.PlayerMode.FULLSCREEN) {
            newsurfaceWidth = screenHigh * 16 / 9;
            newsurfacehight = screenHigh;
        } else {
            newsurfacehight = screenHigh * 9 / 16;
            newsurfaceWidth = screenHigh;
            lan = "竖屏";
        }
        wm_layoutParams.width = newsurfaceWidth;
        wm_layoutParams.height = newsurfacehight;
        Log.e(TAG, String.format("surfaceChanged:newsurfaceWidth:%d newsurfacehight:%d lan:%s", newsurfaceWidth, newsurfacehight, lan));
        mTXCloudVideoView.setLayoutParams(wm_layoutParams);
    }

    /**
     * Turns the checked JSONException from put into an unchecked RuntimeException so builders can
     * chain puts without try blocks.
     */
    private void jsonPut(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the text between the first occurrence of strStart and the first occurrence of
     * strEnd. For "raddr X rport 9" it cuts to index 8 ("raddr X "), then drops the first 5 chars,
     * giving " X ". If either marker is missing it returns an explanatory message instead of
     * throwing or returning null; if strEnd appears before the end of strStart, substring throws.
     */
    public static String subString(String str,String strStart,String strEnd) {
        int strStartIndex = str.indexOf(strStart);
        int strEndIndex = str.indexOf(strEnd);
/* index为-1 即表示该字符串中 没有该字符 */if (strStartIndex<0) {
            return "字符串 :---->" + str + "<---- 中不存在 " + strStart + ", 无法截取目标字符串";
        }/* index为-1 即表示该字符串中 没有该字符 */
        if (strEndIndex<0) {
            return "字符串 :---->" + str + "<---- 中不存在 " + strEnd + ", 无法截取目标字符串";
        }/* 开始截取 */
        String result = str.substring(0, strEndIndex).substring(strStartIndex + strStart.length());
        return result;
    }

    /**
     * Builds {localsdp:{sdp,type:"offer"}, sessionid, clientinfo, streamurl} and posts it
     * asynchronously to the pull endpoint. On success it stores svrsig for signalingStop and
     * passes the answer SDP to the view; transport errors set the global stop flag and report
     * error 50002.
     */
    public void signalingStart(String sdp){

        // Send the offer to the signaling server
        String sessionId = "xxxxxx";
        String clientInfo = "xxxxxx"; // clientinfo是客户端网络信息，可以是ｉｐ:ｐｏｒｔ等码

        JSONObject jsonObject = new JSONObject();
        JSONObject localsdp = new JSONObject();
        jsonPut(localsdp, "sdp", sdp);
        jsonPut(localsdp, "type", "offer");
        jsonPut(jsonObject, "localsdp", localsdp);
        jsonPut(jsonObject, "sessionid", sessionId);
        jsonPut(jsonObject, "clientinfo", clientInfo);
        jsonPut(jsonObject, "streamurl", mLEBWebRTCParameters.getStreamUrl());

        // Send http request to server end
        Log.d(TAG, "Connecting to signaling server: " + mRequestPullUrl);
        Log.d(TAG, "send offer sdp: " + sdp);
        String method = "POST";
        String contentType = "application/json";
        String url = mRequestPullUrl;
        String message = jsonObject.toString();
        AsyncHttpURLConnection httpConnection =
                new AsyncHttpURLConnection(method, url, message, "origin url", contentType, new AsyncHttpURLConnection.AsyncHttpEvents() {
                    @Override
                    public void onHttpError(String errorMessage) {
                        Log.e(TAG, "connection error: " + errorMessage);
                        GloabalConfig.getInstance().setPlayerStop(true);
                        LogReport.getInstance().ReportLogError("tcwebrtc signalingStart failed:" + errorMessage);
                        mObserver.onError(50002, errorMessage);
                    }

                    @Override
                    public void onHttpComplete(String response) {
                        // Parse server response
                        try {
                            int err = 0;
                            JSONObject responseJSON = new JSONObject(response);
                            err = responseJSON.optInt("errcode");
                            mSvrSig = responseJSON.optString("svrsig");

                            // remotesdp arrives as a JSON-encoded string, so it is parsed again as
                            // its own object; a missing field yields an empty string and then a
                            // JSONException.
                            JSONObject remoteSdpJSON = new JSONObject(responseJSON.optString("remotesdp"));
                            String type = remoteSdpJSON.optString("type");
                            String sdp = remoteSdpJSON.optString("sdp");

                            Log.d(TAG, "response from signaling server: " + response);
                            Log.d(TAG, "svrsig info: " + mSvrSig);
                            // The SDP is applied only if errcode is 0 (also the default when
                            // absent), the type is "answer" and the SDP is non-empty; any other
                            // response ends here with no error callback.
                            if (err == 0 && type.equals("answer") && sdp.length() > 0) {
                                Log.d(TAG,"answer sdp = " + sdp);
                                // The view may have been released by destroy while the request was
                                // in flight.
                                if (mWebRTCView != null) {
                                    if (sdp != null) {
                                        mWebRTCView.setRemoteSDP(sdp);

                                        // Only host candidates: no related address, csip is kept.
                                        if (sdp.contains("raddr") && sdp.contains("rport")) {
                                            // The text between the first "raddr" and "rport" is
                                            // trimmed and reported as the client-side address.
                                            String csip = subString(sdp, "raddr", "rport");
                                            csip = csip.trim();
                                            LogReport.getInstance().setcsip(csip);
                                        }
                                    }
                                }
                            }

                        } catch (JSONException e) {
                            // A malformed response fails like a request error: stop flag and 50002.
                            Log.d(TAG, "response JSON parsing error: " + e.toString());
                            GloabalConfig.getInstance().setPlayerStop(true);
                            onError(50002, e.toString());
                        }
                    }
                });
        httpConnection.send();
    }

    /**
     * Asks the stop endpoint to end the session named by streamurl and the saved svrsig. If no
     * pull response has set svrsig yet, put with a null value leaves the key out. The result is
     * only logged.
     */
    public void signalingStop(){
        JSONObject jsonObject = new JSONObject();
        jsonPut(jsonObject, "streamurl", mLEBWebRTCParameters.getStreamUrl());
        jsonPut(jsonObject, "svrsig", mSvrSig);

        // Send http request to server end
        String method = "POST";
        String contentType = "application/json";
        String url = mRequestStopUrl;
        String message = jsonObject.toString();
        AsyncHttpURLConnection httpConnection =
                new AsyncHttpURLConnection(method, url, message, "origin url", contentType, new AsyncHttpURLConnection.AsyncHttpEvents() {
                    @Override
                    public void onHttpError(String errorMessage) {
                        Log.e(TAG, "connection error: " + errorMessage);
                    }

                    @Override
                    public void onHttpComplete(String response) {
                        // Parse server response
                        try {
                            int err = 0;
                            JSONObject responseJSON = new JSONObject(response);
                            err = responseJSON.optInt("errcode");
                            String errmsg = responseJSON.optString("errmsg");

                            Log.d(TAG, "response from signling server: " + response);
                            if (err == 0) {
                                Log.d(TAG, "request to stop success");
                            }

                        } catch (JSONException e) {
                            Log.d(TAG, "response JSON parsing error: " + e.toString());
                        }
                    }
                });
        httpConnection.send();
    }

    /**
     * Assigned in the constructor; the posted runnables reach the observer through it.
     */
    tcwebrtc mtcwebrtc;

    /**
     * Null-checked forwarding to the observer, used by the pull response's JSON-parse failure
     * path.
     */
    private void onError(int errorCode, String extInfo) {
        if (mObserver != null) {
            mObserver.onError(errorCode, extInfo);
        }
    }

}
