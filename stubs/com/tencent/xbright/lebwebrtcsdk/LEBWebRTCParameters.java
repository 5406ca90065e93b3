// Stand-in for the LEB WebRTC SDK (not served by Maven Central): keeps the playback parameters it is given.
package com.tencent.xbright.lebwebrtcsdk;

public class LEBWebRTCParameters {

    /**
     * Receives the engine's log lines; severity 0 verbose, 1 info, 2 warning, 3 error.
     */
    @FunctionalInterface
    public interface Loggable {
        void onLogMessage(String tag, int severity, String message);
    }

    private String mStreamUrl;
    private int mLoggingSeverity;
    private Loggable mLoggable;
    private boolean mHwDecode;
    private boolean mEncryptionDisabled;
    private boolean mSEICallback;
    private int mConnectionTimeOutInMs;
    private int mStatsReportPeriodInMs;
    private int mMinJitterDelayMs;
    private boolean mAudioJitterBufferFastAccelerate;
    private int mAudioFormat;

    public void setStreamUrl(String streamUrl) {
        mStreamUrl = streamUrl;
    }

    public String getStreamUrl() {
        return mStreamUrl;
    }

    public void setLoggingSeverity(int severity) {
        mLoggingSeverity = severity;
    }

    public void setLoggable(Loggable loggable) {
        mLoggable = loggable;
    }

    public void enableHwDecode(boolean enable) {
        mHwDecode = enable;
    }

    public void disableEncryption(boolean disable) {
        mEncryptionDisabled = disable;
    }

    boolean isEncryptionDisabled() {
        return mEncryptionDisabled;
    }

    public void enableSEICallback(boolean enable) {
        mSEICallback = enable;
    }

    public void setConnectionTimeOutInMs(int timeOutInMs) {
        mConnectionTimeOutInMs = timeOutInMs;
    }

    public void setStatsReportPeriodInMs(int periodInMs) {
        mStatsReportPeriodInMs = periodInMs;
    }

    public void setMinJitterDelayMs(int delayMs) {
        mMinJitterDelayMs = delayMs;
    }

    public void enableAudioJitterBufferFastAccelerate(boolean enable) {
        mAudioJitterBufferFastAccelerate = enable;
    }

    public void setAudioFormat(int audioFormat) {
        mAudioFormat = audioFormat;
    }

    /**
     * Hands a log line to the Loggable if its severity is at least the logging severity.
     */
    void log(String tag, int severity, String message) {
        if (mLoggable != null && severity >= mLoggingSeverity) {
            mLoggable.onLogMessage(tag, severity, message);
        }
    }
}
