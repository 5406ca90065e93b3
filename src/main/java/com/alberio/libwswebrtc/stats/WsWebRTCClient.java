package com.alberio.libwswebrtc.stats;

import android.util.Log;

import com.alberio.libwswebrtc.WsWebRTCInnerObserver;
import com.alberio.libwswebrtc.WsWebRTCInnerObserver.ErrInnerCode;
import com.alberio.libwswebrtc.WsWebRTCObserver;
import com.alberio.libwswebrtc.WsWebRTCObserver.ConnState;
import com.alberio.libwswebrtc.WsWebRTCParameters;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.webrtc.AudioTrack;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

/**
 * Pulls one stream. startClient() builds a receive-only peer connection and POSTs its SDP offer to
 * the stream URL (Content-Type application/sdp); the body of a 2xx reply is the SDP answer. The
 * client keeps its ConnState, fails the session once through the inner observer (signalling
 * error, connection failure or connect timeout) and, once connected, feeds the engine's stats to
 * a StatsController every portal report period and hands the observer the report.
 */
public class WsWebRTCClient implements PeerConnection.Observer, RtpReceiver.Observer {
    private static final String TAG = "WsWebRTCClient";

    private final WsWebRTCParameters mParameters;
    private final WsWebRTCInnerObserver mInnerObserver;
    private final EglBase mEglBase;
    private final WsWebRTCObserver mObserver;
    private final VideoSink mRenderer;
    private final StatsController mStatsController = new StatsController();
    // Two threads, so the connect timeout fires while the signalling request blocks.
    private final ScheduledExecutorService mExecutor = Executors.newScheduledThreadPool(2);

    private PeerConnectionFactory mFactory;
    private PeerConnection mPeerConnection;
    private AudioTrack mAudioTrack;

    private volatile ConnState mState = ConnState.STATE_IDLE;
    private volatile boolean mStopped;
    private boolean mStarted;
    private boolean mFailed;
    private long mStartTimeMs;
    private long mOfferSentTimeMs;
    private double mVolume;
    private boolean mMuted;
    private boolean mPaused;
    private boolean mStalled;

    public WsWebRTCClient(WsWebRTCParameters parameters, WsWebRTCInnerObserver innerObserver, EglBase eglBase,
                          WsWebRTCObserver observer, VideoSink renderer) {
        mParameters = parameters;
        mInnerObserver = innerObserver;
        mEglBase = eglBase;
        mObserver = observer;
        mRenderer = renderer;
        mVolume = parameters.getDefaultVolume();
    }

    /**
     * Builds the connection and sends the offer. The connect timeout counts from here. Only the
     * first call does anything.
     */
    public void startClient() {
        final PeerConnection peerConnection;
        synchronized (this) {
            if (mStarted || mStopped) {
                return;
            }
            mStarted = true;
            mStartTimeMs = System.currentTimeMillis();

            VideoDecoderFactory decoderFactory = mParameters.isHwEnabled()
                    ? new DefaultVideoDecoderFactory(mEglBase.getEglBaseContext())
                    : new SoftwareVideoDecoderFactory();
            mFactory = PeerConnectionFactory.builder().setVideoDecoderFactory(decoderFactory).createPeerConnectionFactory();
            PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(new ArrayList<>());
            config.enableDtlsSrtp = !mParameters.isDTLSDisabled();
            config.audioJitterBufferMaxPackets = mParameters.getAudioJitterBufferMaxPackets();
            config.audioJitterBufferFastAccelerate = mParameters.isAudioJitterBufferFastAccelerateEnabled();
            peerConnection = mPeerConnection = mFactory.createPeerConnection(config, this);

            RtpTransceiver.RtpTransceiverInit receiveOnly =
                    new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY);
            RtpReceiver audio = peerConnection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, receiveOnly).getReceiver();
            RtpReceiver video = peerConnection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, receiveOnly).getReceiver();
            audio.SetObserver(this);
            video.SetObserver(this);
            mAudioTrack = (AudioTrack) audio.track();
            ((VideoTrack) video.track()).addSink(mRenderer);
            applyVolume();

            mExecutor.schedule(this::checkConnectTimeout, mParameters.getConnTimeOutInMs(), TimeUnit.MILLISECONDS);
        }

        peerConnection.createOffer(new SdpCallback("create offer") {
            @Override
            public void onCreateSuccess(SessionDescription offer) {
                peerConnection.setLocalDescription(new SdpCallback("set offer") {
                    @Override
                    public void onSetSuccess() {
                        reportState(ConnState.STATE_SIGNALING);
                        runInBackground(() -> sendOffer(peerConnection, offer.description));
                    }
                }, offer);
            }
        }, new MediaConstraints());
    }

    private void sendOffer(PeerConnection peerConnection, String offerSdp) {
        mOfferSentTimeMs = System.currentTimeMillis();
        String answerSdp;
        try {
            answerSdp = post(mParameters.getStreamUrl(), offerSdp);
        } catch (IOException e) {
            fail(ErrInnerCode.ERR_CODE_SIGNALING_FAILED, "signaling failed: " + e);
            return;
        }
        peerConnection.setRemoteDescription(new SdpCallback("set answer") {
            @Override
            public void onSetSuccess() {
                mStatsController.setSdpUseTimeMs(System.currentTimeMillis() - mOfferSentTimeMs);
                reportState(ConnState.STATE_WEBRTC_CONNECTING);
            }
        }, new SessionDescription(SessionDescription.Type.ANSWER, answerSdp));
    }

    /** POSTs the offer and returns the body of a 2xx reply. */
    private String post(String url, String offerSdp) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(mParameters.getConnTimeOutInMs());
            connection.setReadTimeout(mParameters.getConnTimeOutInMs());
            connection.setRequestProperty("Content-Type", "application/sdp");
            byte[] body = offerSdp.getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    private void checkConnectTimeout() {
        ConnState state = mState;
        if (state.ordinal() < ConnState.STATE_WEBRTC_CONNECTED.ordinal()) {
            fail(ErrInnerCode.ERR_CODE_WEBRTC_CONN_TIMEOUT, "connect timeout, state:" + state);
        }
    }

    /** The engine's connection state: connected (or completed) connects the session, failed fails it. */
    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
        Log.d(TAG, "ice connection " + newState);
        switch (newState) {
            case CONNECTED:
            case COMPLETED:
                if (mState.ordinal() < ConnState.STATE_WEBRTC_CONNECTED.ordinal()) {
                    reportState(ConnState.STATE_WEBRTC_CONNECTED);
                }
                break;
            case FAILED:
                fail(ErrInnerCode.ERR_CODE_WEBRTC_CONN_FAILED, "connection failed, state:" + mState);
                break;
            default:
                break;
        }
    }

    /** From the audio or video receiver; the observer gets 0 for audio and 1 for video. */
    @Override
    public void onFirstPacketReceived(MediaStreamTrack.MediaType mediaType) {
        if (mStopped) {
            return;
        }
        long delayMs = System.currentTimeMillis() - mStartTimeMs;
        boolean audio = mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
        if (audio) {
            mStatsController.setFirstAudioPacketDelayMs(delayMs);
        } else {
            mStatsController.setFirstVideoPacketDelayMs(delayMs);
        }
        mObserver.onFirstPacketReceived(audio ? 0 : 1);
    }

    public ConnState currentState() {
        return mState;
    }

    /**
     * Keeps a new state. Entering STATE_WEBRTC_CONNECTED times the connect, starts the portal
     * reports and tells the observer; the state it already has changes nothing.
     */
    public void reportState(ConnState state) {
        synchronized (this) {
            if (mStopped || state == mState) {
                return;
            }
            Log.d(TAG, "state " + mState + " -> " + state);
            mState = state;
            if (state != ConnState.STATE_WEBRTC_CONNECTED) {
                return;
            }
            mStatsController.setConnectTimeMs(System.currentTimeMillis() - mStartTimeMs);
            int periodMs = mParameters.getPortalReportPeriodInMs();
            if (periodMs > 0) {
                mExecutor.scheduleAtFixedRate(this::reportStats, periodMs, periodMs, TimeUnit.MILLISECONDS);
            }
        }
        mObserver.onEventConnected();
    }

    public void reportFirstFrameDelay(long delayMs) {
        mStatsController.setFirstFrameRenderDelayMs(delayMs);
    }

    /**
     * The renderer's stats; frameIn and frameOut count its last stats interval. After the first
     * frame and while not paused, no frame out starts a stall, and frames out again end it.
     */
    public void onStats(int frameIn, int frameOut, float fps, long byteReceived, long totalDropped) {
        mStatsController.setVideoRenderStats(frameIn, frameOut, fps, byteReceived, totalDropped);
        boolean stalled = frameOut == 0;
        synchronized (this) {
            if (mStopped || mPaused || mState != ConnState.STATE_FIRST_FRAME_RENDERED || stalled == mStalled) {
                return;
            }
            mStalled = stalled;
        }
        mObserver.onNotifyCaton(stalled ? 1 : 0);
    }

    private void reportStats() {
        final PeerConnection peerConnection;
        synchronized (this) {
            if (mStopped) {
                return;
            }
            peerConnection = mPeerConnection;
        }
        // The legacy reports fill the snapshot that the standard stats just made, so they come second.
        peerConnection.getStats(report -> {
            mStatsController.processRtcStats(report);
            peerConnection.getStats(reports -> {
                mStatsController.processStatsReports(reports);
                if (!mStopped) {
                    mObserver.onPortalReport(mStatsController.getPortalReport());
                }
            }, null);
        });
    }

    /** Silences the audio until resumeClient(); stalls are not told meanwhile. */
    public synchronized void pauseClient() {
        mPaused = true;
        applyVolume();
    }

    public synchronized void resumeClient() {
        mPaused = false;
        applyVolume();
    }

    public synchronized void setMuted(boolean muted) {
        mMuted = muted;
        applyVolume();
    }

    /** Kept while muted or paused, and applied when both end. */
    public synchronized void setVolume(double volume) {
        mVolume = volume;
        applyVolume();
    }

    private void applyVolume() {
        if (mAudioTrack != null) {
            mAudioTrack.setVolume(mMuted || mPaused ? 0.0 : mVolume);
        }
    }

    /** Ends the session for good: cancels the timers and closes the connection. */
    public void stopClient() {
        synchronized (this) {
            if (mStopped) {
                return;
            }
            mStopped = true;
            mExecutor.shutdownNow();
            if (mPeerConnection != null) {
                mPeerConnection.dispose();
                mFactory.dispose();
            }
        }
        Log.d(TAG, "stopped in state " + mState);
    }

    private synchronized void runInBackground(Runnable task) {
        if (!mStopped) {
            mExecutor.execute(task);
        }
    }

    /** Reports the session failed, once, unless it is stopped. */
    private void fail(ErrInnerCode code, String errDesc) {
        synchronized (this) {
            if (mStopped || mFailed) {
                return;
            }
            mFailed = true;
        }
        Log.e(TAG, errDesc);
        mInnerObserver.onWsWebrtcError(errDesc, code);
    }

    /** Fails the session on an SDP error; each step handles its own success. */
    private abstract class SdpCallback implements SdpObserver {
        private final String step;

        SdpCallback(String step) {
            this.step = step;
        }

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            fail(ErrInnerCode.ERR_CODE_SIGNALING_FAILED, step + " failed: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            fail(ErrInnerCode.ERR_CODE_SIGNALING_FAILED, step + " failed: " + error);
        }
    }
}
