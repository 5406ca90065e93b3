package com.alberio.libwswebrtc.stats;

import static org.junit.Assert.assertEquals;

import com.alberio.libwswebrtc.WsWebRTCPortalReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;
import org.webrtc.StatsReport;

import java.math.BigInteger;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StatsControllerTest {

    private static RTCStatsReport sample(long timestampUs, long framesDecoded, long videoBytes, long audioBytes) {
        return new RTCStatsReport(timestampUs, Map.of(
                "v", new RTCStats("inbound-rtp", Map.of("kind", "video", "packetsReceived", 1000L, "packetsLost", 20,
                        "bytesReceived", BigInteger.valueOf(videoBytes))),
                "a", new RTCStats("inbound-rtp", Map.of("kind", "audio", "bytesReceived", BigInteger.valueOf(audioBytes))),
                "t", new RTCStats("track", Map.of("kind", "video", "framesDecoded", framesDecoded,
                        "totalFreezesDuration", 1.5, "totalFramesDuration", 60.0)),
                "c", new RTCStats("candidate-pair", Map.of("currentRoundTripTime", 0.0457))));
    }

    private static StatsReport ssrc(String... namesAndValues) {
        StatsReport.Value[] values = new StatsReport.Value[namesAndValues.length / 2];
        for (int i = 0; i < values.length; i++) {
            values[i] = new StatsReport.Value(namesAndValues[2 * i], namesAndValues[2 * i + 1]);
        }
        return new StatsReport("ssrc", values);
    }

    /** The values of the comments in StatsController. */
    @Test
    public void fillsRatesAveragesFrozenRateRttAndDelays() {
        StatsController controller = new StatsController();
        controller.processRtcStats(sample(0, 10, 0, 0));
        assertEquals(0, controller.getPortalReport().mFramesDecoded);
        controller.processRtcStats(sample(1_000_000, 40, 125_000, 4_000));
        WsWebRTCPortalReport report = controller.getPortalReport();
        assertEquals(30.0f, report.mVideoDecodeFps, 0.001f);
        assertEquals(1_000_000, report.mVideoBitrate);
        assertEquals(32_000, report.mAudioBitrate);
        controller.processRtcStats(sample(2_500_000, 70, 200_000, 4_000));
        controller.processStatsReports(new StatsReport[] {
                ssrc("googTargetDelayMs", "999", "mediaType", "video", "googTargetDelayMs", "120", "googJitterBufferMs", "40"),
                ssrc("mediaType", "audio", "googCurrentDelayMs", "80", "googJitterBufferMs", "30")});
        report = controller.getPortalReport();
        assertEquals(70, report.mFramesDecoded);
        assertEquals(1000, report.mVideoPacketsReceived);
        assertEquals(20, report.mVideoPacketsLost);
        assertEquals(20.0f, report.mVideoDecodeFps, 0.001f);
        assertEquals(400_000, report.mVideoBitrate);
        assertEquals(0, report.mAudioBitrate);
        assertEquals(24.0f, report.mVideoDecoderAvgFps, 0.001f);
        assertEquals(640_000, report.mAverageBitRate);
        assertEquals(1500, report.mTotalFrozenTimeMs);
        assertEquals(0.025f, report.mFrozenRate, 1e-6f);
        assertEquals(45, report.mRTT);
        assertEquals(2501, report.mPlayTimeMs);
        assertEquals(120, report.mVideoDelayMs);
        assertEquals(40, report.mVideoJitterBufferDelayMs);
        assertEquals(80, report.mAudioDelayMs);
        assertEquals(30, report.mAudioJitterBufferDelayMs);
    }
}
