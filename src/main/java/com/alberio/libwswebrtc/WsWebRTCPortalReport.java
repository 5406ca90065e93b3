package com.alberio.libwswebrtc;

/**
 * One portal report of a session: receive counters, rates, delays and render stats.
 */
public class WsWebRTCPortalReport {

    /** Counters since the session began, and the frame size. */
    public long mFramesReceived;
    public long mFramesDecoded;
    public long mFramesDropped;
    public int mVideoPacketsLost;
    public long mVideoPacketsReceived;
    public int mAudioPacketsLost;
    public long mAudioPacketsReceived;
    public long mFrameWidth;
    public long mFrameHeight;
    public long mVideoBytesReceived;
    public long mAudioBytesReceived;

    /** Rates over the last report period; averages over the session. */
    public float mVideoDecodeFps;
    public float mVideoDecoderAvgFps;
    public long mVideoBitrate;
    public long mAudioBitrate;
    public long mAverageBitRate;

    /** Frozen time, its share of the frames' duration, round trip time and NACKs sent. */
    public long mTotalFrozenTimeMs;
    public float mFrozenRate;
    public long mRTT;
    public long mVideoNacksSent;
    public long mAudioNacksSent;
    public long mPlayTimeMs;

    /** From the renderer's last stats. */
    public float mVideoRenderFps;
    public long mVideoRenderReceived;
    public long mVideoRenderDropped;

    /** Delays from the start of the session, in ms. */
    public long mFirstAudioPacketDelayMs;
    public long mFirstVideoPacketDelayMs;
    public long mFirstFrameRenderDelayMs;
    public long mSDPUseTimeMs;
    public long mConnectTimeMs;

    /** Current delays from the legacy ssrc reports, in ms. */
    public long mVideoDelayMs;
    public long mVideoJitterBufferDelayMs;
    public long mAudioDelayMs;
    public long mAudioJitterBufferDelayMs;
    public long mSeiDiff;

    public WsWebRTCPortalReport() {
    }

    public WsWebRTCPortalReport(WsWebRTCPortalReport other) {
        mFramesReceived = other.mFramesReceived;
        mFramesDecoded = other.mFramesDecoded;
        mFramesDropped = other.mFramesDropped;
        mVideoPacketsLost = other.mVideoPacketsLost;
        mVideoPacketsReceived = other.mVideoPacketsReceived;
        mAudioPacketsLost = other.mAudioPacketsLost;
        mAudioPacketsReceived = other.mAudioPacketsReceived;
        mFrameWidth = other.mFrameWidth;
        mFrameHeight = other.mFrameHeight;
        mVideoBytesReceived = other.mVideoBytesReceived;
        mAudioBytesReceived = other.mAudioBytesReceived;
        mVideoDecodeFps = other.mVideoDecodeFps;
        mVideoDecoderAvgFps = other.mVideoDecoderAvgFps;
        mVideoBitrate = other.mVideoBitrate;
        mAudioBitrate = other.mAudioBitrate;
        mAverageBitRate = other.mAverageBitRate;
        mTotalFrozenTimeMs = other.mTotalFrozenTimeMs;
        mFrozenRate = other.mFrozenRate;
        mRTT = other.mRTT;
        mVideoNacksSent = other.mVideoNacksSent;
        mAudioNacksSent = other.mAudioNacksSent;
        mPlayTimeMs = other.mPlayTimeMs;
        mVideoRenderFps = other.mVideoRenderFps;
        mVideoRenderReceived = other.mVideoRenderReceived;
        mVideoRenderDropped = other.mVideoRenderDropped;
        mFirstAudioPacketDelayMs = other.mFirstAudioPacketDelayMs;
        mFirstVideoPacketDelayMs = other.mFirstVideoPacketDelayMs;
        mFirstFrameRenderDelayMs = other.mFirstFrameRenderDelayMs;
        mSDPUseTimeMs = other.mSDPUseTimeMs;
        mConnectTimeMs = other.mConnectTimeMs;
        mVideoDelayMs = other.mVideoDelayMs;
        mVideoJitterBufferDelayMs = other.mVideoJitterBufferDelayMs;
        mAudioDelayMs = other.mAudioDelayMs;
        mAudioJitterBufferDelayMs = other.mAudioJitterBufferDelayMs;
        mSeiDiff = other.mSeiDiff;
    }
}
