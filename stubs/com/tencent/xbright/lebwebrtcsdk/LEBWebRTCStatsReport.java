// Stand-in for the LEB WebRTC SDK (not served by Maven Central): one periodic playback stats sample.
package com.tencent.xbright.lebwebrtcsdk;

public class LEBWebRTCStatsReport {
    public long mFirstAudioPacketDelayMs;
    public long mAudioPacketsLost;
    public long mAudioPacketsReceived;
    /** Kbps */
    public long mAudioBitrate;
    public long mFirstVideoPacketDelayMs;
    public long mFirstFrameRenderDelayMs;
    public long mVideoPacketsLost;
    public long mVideoPacketsReceived;
    public float mVideoDecodeFps;
    public float mVideoDecoderAvgFps;
    public float mVideoRenderFps;
    public long mVideoRenderReceived;
    public long mVideoRenderDropped;
    public long mTotalFrozenTimeMs;
    public long mFrozenCount;
    /** Frozen time over play time, 0 to 1. */
    public float mFrozenRate;
    /** Kbps */
    public long mVideoBitrate;
    public long mFramesDecoded;
    public long mFramesDropped;
    public long mFramesReceived;
    /** Kbps */
    public long mAverageBitRate;
    public long mRTT;
    public long mPlayTimeMs;
}
