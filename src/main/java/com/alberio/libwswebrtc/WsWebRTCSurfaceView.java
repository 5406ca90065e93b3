/*
 * Plays a WebRTC video stream on a SurfaceViewRenderer and runs a WsWebRTCClient through start,
 * pause, resume and stop. initilize must run first: it creates the EGL base and installs renderer
 * callbacks that pass first-frame, resolution and stats events to the client and the observer.
 * start builds and starts a client and schedules a one-shot check that fails the session if it
 * connects but never draws a frame. stop and errors discard the client. The client reference is
 * shared by the UI, render and scheduler threads, and stop and onStats read or clear it under the
 * view's monitor.
 */
package com.alberio.libwswebrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;

import com.alberio.libwswebrtc.stats.WsWebRTCClient;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

public class WsWebRTCSurfaceView extends SurfaceViewRenderer implements WsWebRTCView, WsWebRTCInnerObserver {

  private static final String TAG = "WsWebRTCView";

  /**
   * Created in initilize; its context goes to the renderer and to each client built in start, and
   * uninitilize releases it last.
   */
  private EglBase mEglBase;
  /**
   * Non-null only between start and stop; stop and uninitilize clear it inside a synchronized
   * block.
   */
  private WsWebRTCClient mWsWebRTCClient;
  private WsWebRTCParameters mWsWebRTCParameters;
  private WsWebRTCObserver mWsWebrtcObserver;
  /**
   * Wall-clock milliseconds of the last fresh start, the base for the first-frame delay.
   */
  private long mStartTimes = 0;
  private long mFirstFrameRenderDelay = 0;
  /**
   * Written by the render callback and read by the timeout check, to tell a connection that shows
   * video from one that does not.
   */
  private boolean mFirstFrameRendered = false;
  /**
   * Single-thread scheduler created on the first start and kept across stop/start cycles; only
   * uninitilize shuts it down.
   */
  private ScheduledExecutorService mPeriodExecutorService;

  private int videoWidth;
  private int videoHeight;
  /**
   * Changed only through compareAndSet, so a single caller performs each start or stop transition.
   */
  private AtomicBoolean mStarted = new AtomicBoolean(false);

  public WsWebRTCSurfaceView(Context context) {
    super(context);
  }

  public WsWebRTCSurfaceView(Context context, AttributeSet attrs) {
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
        // Read the field once; if the view was stopped, the event is dropped and no state or delay
        // is reported.
        WsWebRTCClient wsWebRTCClient = mWsWebRTCClient;
        if (wsWebRTCClient == null) {
          return;
        }
        wsWebRTCClient.reportState(WsWebRTCObserver.ConnState.STATE_FIRST_FRAME_RENDERED);
        mFirstFrameRendered = true;
        mWsWebrtcObserver.onFirstFrameRendered();
        // Example: a start at 1000 ms and a first frame at 1850 ms report a delay of 850 ms.
        mFirstFrameRenderDelay = System.currentTimeMillis() - mStartTimes;
        wsWebRTCClient.reportFirstFrameDelay(mFirstFrameRenderDelay);
      }

      @Override
      public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
        Log.d(TAG, "onFrameResolutionChanged w:" + videoWidth + "x:" + videoHeight + "r:" + rotation);
        // Qualified with the outer class because the parameters shadow the fields of the same
        // names.
        WsWebRTCSurfaceView.this.videoWidth = videoWidth;
        WsWebRTCSurfaceView.this.videoHeight = videoHeight;
        mWsWebrtcObserver.onResolutionRatioChanged(videoWidth, videoHeight);
      }

      @Override
      public void onStats(int frameIn, int frameOut, float fps, long byteReceived, long totalDroped) {
        WsWebRTCClient wsWebRTCClient;
        // This is the same lock stop holds while clearing the client, so a client read here cannot
        // be stopped before its onStats call returns.
        synchronized (WsWebRTCSurfaceView.this) {
          wsWebRTCClient = mWsWebRTCClient;
            if (wsWebRTCClient != null) {
              Log.d(TAG, "dxy onStats: fps " + fps + "totalDropped:" + totalDroped);
              wsWebRTCClient.onStats(frameIn, frameOut, fps, byteReceived, totalDroped);
            }
        }
      }
    });
    // Aspect-fit scaling, hardware scaler enabled, and the surface placed in the media-overlay Z
    // layer.
    super.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
    super.setEnableHardwareScaler(true /* enabled */);
    super.setZOrderMediaOverlay(true);
  }

  @Override
  public void mute(boolean muted) {
    Log.d(TAG, "mute: " + muted);
    // Before start() there is no client, so the call only stores a default volume in the
    // parameters: 0.0 when muted, else 1.0.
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
    // 0 selects fit and 1 selects fill; any other value is logged and leaves the current scale
    // type unchanged.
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
        Log.e(TAG, "invalid scale type " + scaleType + ", ignore");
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
    Log.d(TAG, "snapshot scale " + scale);
    addFrameListener(new EglRenderer.FrameListener() {
      // Frames may keep arriving before the posted removal runs; this flag lets only the first one
      // through.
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
        // Removal happens in the posted task rather than inside onFrame.
        removeFrameListener(this);
        callback.onSnapshot(bmp);
      }
    }, scale);
  }

  @Override
  public void start() {
    // Taken on the first start and on the first start after a stop; a call while already started
    // falls to the resume branch.
    if (mStarted.compareAndSet(false, true)) {
      Log.d(TAG, "start WsWebRTCView");
      mStartTimes = System.currentTimeMillis();
      mFirstFrameRendered = false;
      // The field is null after stop, so each fresh start builds a new client.
      if (mWsWebRTCClient == null) {
        mWsWebRTCClient = new WsWebRTCClient(mWsWebRTCParameters, this, mEglBase, mWsWebrtcObserver, this);
      }
      mWsWebRTCClient.startClient();

      if (mPeriodExecutorService == null) {
        mPeriodExecutorService = Executors.newScheduledThreadPool(1);
      }

      // Captured so the check can tell whether this client is still the current one when it fires.
      final WsWebRTCClient wsWebRTCClient = mWsWebRTCClient;
      // Fires once, 5000 ms past the configured connection timeout; with a 10000 ms timeout it
      // runs 15000 ms after start.
      mPeriodExecutorService.schedule(new Runnable() {
        @Override
        public void run() {
          // A stop, an error or a later start has cleared or replaced the client, so this check is
          // stale.
          if (wsWebRTCClient != mWsWebRTCClient) {
            return;
          }
          WsWebRTCObserver.ConnState curState = wsWebRTCClient.currentState();
          // A connection that is up but has drawn no frame by the deadline is treated as a failure
          // and stops the view.
          if (curState == WsWebRTCObserver.ConnState.STATE_WEBRTC_CONNECTED && !mFirstFrameRendered) {
            wsWebRTCClient.reportState(WsWebRTCObserver.ConnState.STATE_WEBRTC_CONNECTED);
            onWsWebrtcError("state:" + curState, ErrInnerCode.ERR_CODE_WEBRTC_CONN_FAILED);
          }
        }
      }, mWsWebRTCParameters.getConnTimeOutInMs() + 5000, TimeUnit.MILLISECONDS);
    } else if (mStarted.get()) {
      Log.d(TAG, "resume WsWebRTCView");
      // Positive infinity removes any frame-rate reduction, undoing the pauseVideo done in pause.
      super.setFpsReduction(Float.POSITIVE_INFINITY);
      mWsWebRTCClient.resumeClient();
    }
    super.setFpsReduction(Float.POSITIVE_INFINITY);
  }

  @Override
  public void stop() {
    // Only a started view stops; repeated calls do nothing.
    if (mStarted.compareAndSet(true, false)) {
      Log.d(TAG, "stop WsWebRTCView");
      clearImage();
      synchronized (this) {
        if (mWsWebRTCClient != null) {
          mWsWebRTCClient.stopClient();
          mWsWebRTCClient = null;
        }
      }
      Log.d(TAG, "stop WsWebRTCView End");
    }
  }

  @Override
  public void uninitilize() {
    if (mStarted.compareAndSet(true, false)) {
      clearImage();
      synchronized (this) {
        if (mWsWebRTCClient != null) {
          mWsWebRTCClient.stopClient();
          mWsWebRTCClient = null;
        }
      }
    }
    Log.d(TAG, "releae WsWebRTCView");

    if (mPeriodExecutorService != null) {
      // shutdownNow also drops the pending timeout check, so it cannot fire after release.
      mPeriodExecutorService.shutdownNow();
      mPeriodExecutorService = null;
    }

    // The renderer is released before the EglBase whose context it was initialized with.
    release();
    mEglBase.release();
  }
}
