/*
 * Plays a WebRTC video stream on a WsTextureRenderer and runs a WsWebRTCClient through start,
 * pause, resume and stop. It follows the same lifecycle as the surface-view variant. initilize
 * creates the EGL base and wires renderer events to the client and observer. start creates the
 * client and arms a one-shot first-frame deadline. stop or an error drops the client. The client
 * field is touched by the UI, render and scheduler threads, and stop and onStats clear or read it
 * under the view's monitor.
 */
package com.alberio.libwswebrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;

import com.alberio.libwswebrtc.stats.WsTextureRenderer;
import com.alberio.libwswebrtc.stats.WsWebRTCClient;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.RendererCommon;

public class WsWebRTCWsTextureView extends WsTextureRenderer implements WsWebRTCView, WsWebRTCInnerObserver {

  private static final String TAG = "WsWebRTCWsTextureView";

  /**
   * Built in initilize, shared with each client that start creates, and released at the end of
   * uninitilize.
   */
  private EglBase mEglBase;

  /**
   * Set by start and nulled by stop, uninitilize or an error; the render callbacks skip work when
   * it is null.
   */
  private WsWebRTCClient mWsWebRTCClient;

  private WsWebRTCParameters mWsWebRTCParameters;
  private WsWebRTCObserver mWsWebrtcObserver;

  /**
   * Set on each fresh start; the first-frame delay is measured from here.
   */
  private long mStartTimestampInMs = 0;
  private long mFirstFrameRenderDelay = 0;

  /**
   * Reset on each fresh start and set on the first drawn frame; the deadline check reads it.
   */
  private boolean mFirstFrameRendered = false;

  /**
   * Created lazily by start and reused afterwards; only uninitilize shuts it down.
   */
  private ScheduledExecutorService mPeriodStatsCheck;
  /**
   * Guards start and stop so each transition happens once, even when called repeatedly.
   */
  private AtomicBoolean mStarted = new AtomicBoolean(false);

  public WsWebRTCWsTextureView(Context context) {
    super(context);
  }

  public WsWebRTCWsTextureView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void initilize(WsWebRTCParameters uiParameters, WsWebRTCObserver webRTCObserver) {
    Log.d(TAG, "initilize: ");
    mWsWebrtcObserver = webRTCObserver;
    mWsWebRTCParameters = uiParameters;
    mEglBase = EglBase.create();
    super.init(mEglBase.getEglBaseContext(), new RendererCommon.RendererEvents() {
      @Override
      public void onFirstFrameRendered() {
        Log.d(TAG, "onFirstFrameRendered");
        // A stopped view has no client, so a late first-frame event reports nothing.
        WsWebRTCClient wsWebRTCClient = mWsWebRTCClient;
        if (wsWebRTCClient == null) {
          return;
        }
        wsWebRTCClient.reportState(WsWebRTCObserver.ConnState.STATE_FIRST_FRAME_RENDERED);
        mFirstFrameRendered = true;
        mWsWebrtcObserver.onFirstFrameRendered();
        // Example: a start at 2000 ms and a first frame at 2600 ms report a delay of 600 ms.
        mFirstFrameRenderDelay = System.currentTimeMillis() - mStartTimestampInMs;
        wsWebRTCClient.reportFirstFrameDelay(mFirstFrameRenderDelay);
      }

      @Override
      public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
        // Resolution is only passed to the observer; this view keeps no copy of it.
        mWsWebrtcObserver.onResolutionRatioChanged(videoWidth, videoHeight);
      }

      @Override
      public void onStats(int frameIn, int frameOut, float fps, long byteReceived, long totalDroped) {
        // Holding the lock that stop uses to clear the client keeps stats from reaching a client
        // that is being stopped.
        synchronized (WsWebRTCWsTextureView.this) {
          WsWebRTCClient wsWebRTCClient = mWsWebRTCClient;
          if (wsWebRTCClient != null) {
            wsWebRTCClient.onStats(frameIn, frameOut, fps, byteReceived, totalDroped);
          }
        }
      }
    });
    // Keeps the video's aspect ratio inside the view by default.
    super.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
  }

  @Override
  public void mute(boolean muted) {
    Log.d(TAG, "mute: " + muted);
    // Without a client, the call only stores a default volume: 0.0 when muted, else 1.0.
    if (mStarted.get()) {
      mWsWebRTCClient.setMuted(muted);
    } else {
      mWsWebRTCParameters.setDefaultVolume(muted ? 0.0 : 1.0);
    }
  }

  @Override
  public void onWsWebrtcError(String errDesc, ErrInnerCode errInnerCode) {
    stop();
    mWsWebrtcObserver.onWsWebrtcError(errDesc, WsWebRTCObserver.ErrCode.ERR_CODE_WEBRTC_DISCONN);
  }

  @Override
  public void pause() {
    Log.d(TAG, "pause WsWebRTCView");
    if (mStarted.get()) {
      mWsWebRTCClient.pauseClient();
    }
    pauseVideo();
  }

  @Override
  public void setScaleType(int scaleType) {
    // Only 0 (fit) and 1 (fill) are accepted; other values are logged and ignored.
    switch (scaleType) {
      case 0:{
        super.setScaleType(EglRenderer.ScaleType.SCALE_FIT);
        break;
      }
      case 1:{
        super.setScaleType(EglRenderer.ScaleType.SCALE_FILL);
        break;
      }
      default:
        Log.e(TAG, "unkown scale type " + scaleType);
        break;
    }
  }

  @Override
  public void setVolume(double volume) {
    Log.d(TAG, "setVolume: " + volume);
    if (mStarted.get()) {
      mWsWebRTCClient.setVolume(volume);
    } else {
      mWsWebRTCParameters.setDefaultVolume(volume);
    }
  }

  @Override
  public void snapshot(SnapshotCallback callback, float scale) {
    Log.d(TAG, "takeSnapshot, scale " + scale);
    addFrameListener(new EglRenderer.FrameListener() {
      // Blocks further frames that arrive before the posted task removes the listener.
      private boolean awaitingFrame = true;
      @Override
      public void onFrame(Bitmap bmp) {
        if (!awaitingFrame) {
          return;
        }
        awaitingFrame = false;
        post(() -> {
          deliverSnapshot(callback, bmp);
        });
      }
      private void deliverSnapshot(SnapshotCallback callback, Bitmap bmp) {
        removeFrameListener(this);
        callback.onSnapshot(bmp);
      }
    }, scale);
  }

  @Override
  public void start() {
    // A stopped view starts fresh here; an already started one takes the resume branch below.
    if (mStarted.compareAndSet(false, true)) {
      Log.d(TAG, "start WsWebRTCView");
      mStartTimestampInMs = System.currentTimeMillis();
      mFirstFrameRendered = false;
      if (mWsWebRTCClient == null) {
        mWsWebRTCClient = new WsWebRTCClient(mWsWebRTCParameters, this, mEglBase, mWsWebrtcObserver, this);
      }
      // The client is always started before the deadline check is armed, so the check never sees a
      // client that was not started.
      mWsWebRTCClient.startClient();
      if (mPeriodStatsCheck == null) {
        mPeriodStatsCheck = Executors.newScheduledThreadPool(1);
      }
      // The check compares this captured client with the field, so a restart or stop makes it a
      // no-op.
      final WsWebRTCClient wsWebRTCClient = mWsWebRTCClient;
      // Runs once, connection timeout plus 5000 ms after start; a 3000 ms timeout gives an 8000 ms
      // deadline.
      mPeriodStatsCheck.schedule(new Runnable() {
        @Override
        public void run() {
          if (wsWebRTCClient != mWsWebRTCClient) {
            return;
          }
          WsWebRTCObserver.ConnState curState = wsWebRTCClient.currentState();
          // Connected without a drawn frame counts as a failure; reporting the state before the
          // error records where it stalled.
          if (curState == WsWebRTCObserver.ConnState.STATE_WEBRTC_CONNECTED && !mFirstFrameRendered) {
            wsWebRTCClient.reportState(WsWebRTCObserver.ConnState.STATE_WEBRTC_CONNECTED);
            onWsWebrtcError("no first render state:" + curState, ErrInnerCode.ERR_CODE_WEBRTC_CONN_FAILED);
          }
        }
      }, mWsWebRTCParameters.getConnTimeOutInMs() + 5000, TimeUnit.MILLISECONDS);
     } else if (mStarted.get()) {
        Log.d(TAG, "resume WsWebRTCView");
        // Positive infinity removes any frame-rate reduction, reversing the pauseVideo from pause.
        super.setFpsReduction(Float.POSITIVE_INFINITY);
        mWsWebRTCClient.resumeClient();
     }
    super.setFpsReduction(Float.POSITIVE_INFINITY);
   }

  @Override
  public void stop() {
    // Has effect only on a started view; a second stop or a stop before start does nothing.
    if (mStarted.compareAndSet(true, false)) {
      Log.d(TAG, "stop WsWebRTCView");
      clearImage();
      synchronized (this) {
        if (mWsWebRTCClient != null) {
          mWsWebRTCClient.stopClient();
          mWsWebRTCClient = null;
        }
      }

    }
  }

  @Override
  public void uninitilize() {
    if (mStarted.compareAndSet(true, false)) {
      clearImage();
      synchronized (this) {
        if (mWsWebRTCClient != null ) {
          mWsWebRTCClient.stopClient();
          mWsWebRTCClient = null;
        }
      }
    }
    Log.d(TAG, "releae WsWebRTCView");

    if (mPeriodStatsCheck != null) {
      // Cancels the outstanding deadline check along with the thread.
      mPeriodStatsCheck.shutdownNow();
      mPeriodStatsCheck = null;
    }

    // The renderer is released before the EglBase that supplied its context.
    release();
    mEglBase.release();
    Log.d(TAG, "releae WsWebRTCView End");
  }
}
