/*
 * Holds one session's settings as mutable fields with defaults. WsWebRTCClient copies the default
 * volume in its constructor, reads the decoder, DTLS and jitter-buffer settings in startClient,
 * reads the stream URL and connect timeout when it posts the offer, and reads the report period
 * when the session connects.
 */
package com.alberio.libwswebrtc;

/**
 * Settings of one session. The client reads them when it starts.
 */
public class WsWebRTCParameters {
    private String mStreamUrl;
    /**
     * False by default, so DTLS-SRTP stays on, because the client sets enableDtlsSrtp to the
     * negation of this flag.
     */
    private boolean mDisableDTLS;
    private boolean mEnableHw;
    private int mAudioFormat;
    /**
     * One value sets two limits: the delay of the client's connect-timeout check, and the HTTP
     * connect and read timeouts of the offer POST. With 10000, a session not connected after 10 s
     * fails.
     */
    private int mConnTimeOutInMs = 10000;
    private int mAudioJitterBufferMaxPackets = 50;
    private boolean mAudioJitterBufferFastAccelerate;
    /**
     * Reports are scheduled at this fixed rate only when the value is above 0, so 0 or less turns
     * portal reports off.
     */
    private int mPortalReportPeriodInMs = 1000;
    private int mLoggingLevel;
    private double mDefaultVolume = 1.0;

    /** The URL the SDP offer is posted to. */
    public void setStreamUrl(String streamUrl) {
        mStreamUrl = streamUrl;
    }

    public String getStreamUrl() {
        return mStreamUrl;
    }

    public void disableDTLS(boolean disable) {
        mDisableDTLS = disable;
    }

    public boolean isDTLSDisabled() {
        return mDisableDTLS;
    }

    /** Hardware decoding into the view's EGL context. */
    public void enableHw(boolean enable) {
        mEnableHw = enable;
    }

    public boolean isHwEnabled() {
        return mEnableHw;
    }

    public void setAudioFormat(int audioFormat) {
        mAudioFormat = audioFormat;
    }

    public void setConnTimeOutInMs(int connTimeOutInMs) {
        mConnTimeOutInMs = connTimeOutInMs;
    }

    public int getConnTimeOutInMs() {
        return mConnTimeOutInMs;
    }

    public void setAudioJitterBufferMaxPackets(int maxPackets) {
        mAudioJitterBufferMaxPackets = maxPackets;
    }

    public int getAudioJitterBufferMaxPackets() {
        return mAudioJitterBufferMaxPackets;
    }

    public void enableAudioJitterBufferFastAccelerate(boolean enable) {
        mAudioJitterBufferFastAccelerate = enable;
    }

    public boolean isAudioJitterBufferFastAccelerateEnabled() {
        return mAudioJitterBufferFastAccelerate;
    }

    public void setPortalReportPeriodInMs(int periodInMs) {
        mPortalReportPeriodInMs = periodInMs;
    }

    public int getPortalReportPeriodInMs() {
        return mPortalReportPeriodInMs;
    }

    public void setLoggingLevel(int loggingLevel) {
        mLoggingLevel = loggingLevel;
    }

    /** The volume a session starts with, 0.0 for silence. */
    public void setDefaultVolume(double volume) {
        mDefaultVolume = volume;
    }

    public double getDefaultVolume() {
        return mDefaultVolume;
    }
}
