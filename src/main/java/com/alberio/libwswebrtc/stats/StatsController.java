/*
 * Turns WebRTC statistics into a running WsWebRTCPortalReport that other threads can read.
 * processRtcStats builds a StatsSnapshot from each standard stats report and keeps the first and
 * the previous snapshot, so it can derive per-interval frame rates and bitrates as well as
 * whole-session averages. processStatsReports reads delay values from legacy "ssrc" reports into
 * the last snapshot and copies them to the report, and the setters record one-off timings. Every
 * write, and the copy made in getPortalReport, holds the portalReport lock. lastSnapshot is set
 * only by processRtcStats, so processStatsReports relies on at least one earlier processRtcStats
 * call.
 */
package com.alberio.libwswebrtc.stats;

import android.util.Log;

import com.alberio.libwswebrtc.WsWebRTCPortalReport;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.webrtc.Logging;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;
import org.webrtc.StatsReport;

public class StatsController {

    /**
     * One sample of the counters at timestampUs. Most counters grow over the session, so the
     * static methods take the difference between two snapshots to get a rate over the gap between
     * them.
     */
    public static class StatsSnapshot{
        long timestampUs;

        long videoPacketsReceived;
        int videoPacketsLost;
        long videoBytesReceived;

        long frameWidth;
        long frameHeight;

        long framesReceived;
        long framesDecoded;
        long framesDropped;

        double totalFreezesDuration;
        double totalFramesDuration;

        long roundTripTimeMs;

        long videoNacksSent;
        long audioNacksSent;

        long audioPacketsReceived;
        int audioPacketsLost;
        long audioBytesReceived;

        long  targetDelayMs;
        long  jitterBufferDelayMs;
        long  maxDecodeDelayMs;
        long  renderDelayMs;
        long  seiDiff;

        long  audioDelayMs;
        long  audioJitterBufferDelayMs;

        public static float computeVideoFps(StatsSnapshot previous, StatsSnapshot current) {
            // Microseconds are converted to seconds. For example, snapshots 500000 µs apart with
            // framesDecoded going from 100 to 115 give 15 / 0.5 = 30 fps. Both callers in
            // processRtcStats compare timestamps first, so the duration here is non-zero.
            final float durationSeconds = (float) (current.timestampUs - previous.timestampUs) / TimeUnit.SECONDS.toMicros(1);
            return (current.framesDecoded - previous.framesDecoded)
                    / durationSeconds;
        }

        public static long computeVideoBitrate(StatsSnapshot previous, StatsSnapshot current) {
            long intervalUs = current.timestampUs - previous.timestampUs;
            if (intervalUs == 0){
                return 0;
            }
            // Bytes times 8 gives bits, and multiplying by 1000000 before dividing by the interval
            // keeps integer precision. For example, 125000 bytes over 1000000 µs gives 1000000
            // bits per second.
            return (current.videoBytesReceived - previous.videoBytesReceived) * 8 * TimeUnit.SECONDS.toMicros(1) / intervalUs;
        }

        public static long computeAudioBitrate(StatsSnapshot previous, StatsSnapshot current) {
            long intervalUs = current.timestampUs - previous.timestampUs;
            if (intervalUs == 0){
                return 0;
            }
            // Same bits-per-second formula as the video rate, applied to the audio byte counter.
            return (current.audioBytesReceived - previous.audioBytesReceived) * 8 * TimeUnit.SECONDS.toMicros(1) / intervalUs;
        }
    }

    /**
     * Holds the shared report and also serves as the lock for every read and write of it.
     */
    private final WsWebRTCPortalReport portalReport = new WsWebRTCPortalReport();

    /**
     * Baseline for the session averages and play time; set on the first processRtcStats call and
     * never replaced.
     */
    private StatsSnapshot firstSnapshot;
    /**
     * The previous sample that interval rates are measured against; processStatsReports also
     * writes its legacy delay fields into it.
     */
    private StatsSnapshot lastSnapshot;

    /**
     * Scans every entry of a standard stats report into a fresh snapshot, then updates the portal
     * report against the stored snapshots. A member that is absent leaves its field at zero. If
     * several entries share a type and kind, the one iterated last wins.
     */
    public void processRtcStats(RTCStatsReport reports){

        final StatsSnapshot newSnapshot = new StatsSnapshot();
        // The report timestamp is a double in microseconds; the cast truncates any fraction.
        newSnapshot.timestampUs = (long) reports.getTimestampUs();

        for(Map.Entry<String, RTCStats>  report : reports.getStatsMap().entrySet()){

            Map<String, Object> members = report.getValue().getMembers();
            String type = report.getValue().getType();
            // Entries such as candidate-pair have no "kind", so this is null.
            // equalsIgnoreCase(null) returns false, so those entries skip the kind-based branches.
            String kind = (String) members.get("kind");

            // The casts assume the boxed types the map holds: a long for packetsReceived and
            // nackCount, an int for packetsLost and a BigInteger for bytesReceived.
            if("inbound-rtp".equalsIgnoreCase(type) && "video".equalsIgnoreCase(kind)){
                if(members.get("packetsReceived") != null){
                    newSnapshot.videoPacketsReceived = (long) members.get("packetsReceived");
                }
                if(members.get("packetsLost") != null){
                    newSnapshot.videoPacketsLost = (int) members.get("packetsLost");
                }
                if(members.get("bytesReceived") != null){
                    // The byte counter arrives as a BigInteger and is narrowed to a long with
                    // longValue.
                    newSnapshot.videoBytesReceived = ((BigInteger) members.get("bytesReceived")).longValue();
                }

                if(members.get("nackCount") != null){
                    newSnapshot.videoNacksSent = (long) members.get("nackCount");
                }
            }

            if("inbound-rtp".equalsIgnoreCase(type) && "audio".equalsIgnoreCase(kind)){
                if(members.get("packetsReceived") != null){
                    newSnapshot.audioPacketsReceived = (long) members.get("packetsReceived");
                }
                if(members.get("packetsLost") != null){
                    newSnapshot.audioPacketsLost = (int) members.get("packetsLost");
                }
                if(members.get("bytesReceived") != null){
                    newSnapshot.audioBytesReceived = ((BigInteger) members.get("bytesReceived")).longValue();
                }

                if(members.get("nackCount") != null){
                    newSnapshot.audioNacksSent = (long) members.get("nackCount");
                }
            }

            // Frame size, frame counters and freeze durations come from the video "track" entry,
            // not from inbound-rtp.
            if("track".equalsIgnoreCase(type) && "video".equalsIgnoreCase(kind)){
                if(members.get("frameWidth") != null){
                    newSnapshot.frameWidth = (long) members.get("frameWidth");
                }

                if(members.get("frameHeight") != null){
                    newSnapshot.frameHeight = (long) members.get("frameHeight");
                }

                if(members.get("framesReceived") != null){
                    newSnapshot.framesReceived = (long) members.get("framesReceived");
                }
                if(members.get("framesDecoded") != null){
                    newSnapshot.framesDecoded = (long) members.get("framesDecoded");
                }
                if(members.get("framesDropped") != null){
                    newSnapshot.framesDropped = (long) members.get("framesDropped");
                }

                if(members.get("decodeTimeMs") != null){
                    long decodeTimeMs = (long) members.get("decodeTimeMs");
                }

                if(members.get("freezeCount") != null){
                    long freezeCount = (long) members.get("freezeCount");
                }


                if(members.get("totalFreezesDuration") != null){
                    newSnapshot.totalFreezesDuration = (double) members.get("totalFreezesDuration");
                }

                if(members.get("totalFramesDuration") != null){
                    newSnapshot.totalFramesDuration = (double) members.get("totalFramesDuration");
                }
            }

            // Only the round-trip time from candidate-pair entries reaches the snapshot.
            if ("candidate-pair".equalsIgnoreCase(type)){

                if(members.get("currentRoundTripTime") != null){
                    // Seconds become whole milliseconds by truncation; for example, 0.0425 s
                    // becomes 42 ms.
                    newSnapshot.roundTripTimeMs = (long) ((double) members.get("currentRoundTripTime") * 1000);
                }

                if(members.get("totalRoundTripTime") != null){
                    double totalRoundTripTime = (double) members.get("totalRoundTripTime");
                }

                if(members.get("responsesReceived") != null){
                    long responsesReceived = ((BigInteger) members.get("responsesReceived")).longValue();
                }
            }

        }

        // On the first call, first and last are the same snapshot. No report fields are written
        // then, because there is nothing earlier to take a difference from.
        if (firstSnapshot == null)
            firstSnapshot = newSnapshot;

        if (lastSnapshot == null)
            lastSnapshot = newSnapshot;
        else {
            synchronized (portalReport){

                // Raw counters are copied as they are on each call; only the derived values below
                // depend on earlier snapshots.
                portalReport.mFramesReceived = newSnapshot.framesReceived;
                portalReport.mFramesDecoded = newSnapshot.framesDecoded;
                portalReport.mFramesDropped = newSnapshot.framesDropped;
                portalReport.mVideoPacketsLost = newSnapshot.videoPacketsLost;
                portalReport.mVideoPacketsReceived = newSnapshot.videoPacketsReceived;
                portalReport.mAudioPacketsLost = newSnapshot.audioPacketsLost;
                portalReport.mAudioPacketsReceived = newSnapshot.audioPacketsReceived;
                portalReport.mFrameWidth = newSnapshot.frameWidth;
                portalReport.mFrameHeight = newSnapshot.frameHeight;
                portalReport.mAudioBytesReceived = newSnapshot.audioBytesReceived;
                portalReport.mVideoBytesReceived = newSnapshot.videoBytesReceived;

                // When the timestamp has not advanced, the interval rates keep their previous
                // values rather than being recomputed over a zero gap.
                if (newSnapshot.timestampUs != lastSnapshot.timestampUs){
                    portalReport.mVideoDecodeFps = StatsSnapshot.computeVideoFps(lastSnapshot, newSnapshot);
                    portalReport.mVideoBitrate = StatsSnapshot.computeVideoBitrate(lastSnapshot, newSnapshot);
                    portalReport.mAudioBitrate = StatsSnapshot.computeAudioBitrate(lastSnapshot, newSnapshot);
                }

                // Averages run from the very first snapshot, so they cover the whole session so
                // far.
                if (newSnapshot.timestampUs != firstSnapshot.timestampUs) {
                    portalReport.mVideoDecoderAvgFps = StatsSnapshot.computeVideoFps(firstSnapshot, newSnapshot);
                    portalReport.mAverageBitRate = StatsSnapshot.computeVideoBitrate(firstSnapshot, newSnapshot);
                }

                // totalFreezesDuration is in seconds; multiplying by 1000 and truncating gives
                // milliseconds.
                portalReport.mTotalFrozenTimeMs = (long) (newSnapshot.totalFreezesDuration * 1000);
                // The frozen rate is the fraction of frame time spent frozen; for example, 1.5 s
                // over 60 s gives 0.025. With a zero denominator the old value is kept.
                if (newSnapshot.totalFramesDuration != 0) {
                    portalReport.mFrozenRate = (float) (newSnapshot.totalFreezesDuration/newSnapshot.totalFramesDuration);
                }

                portalReport.mRTT = newSnapshot.roundTripTimeMs;

                portalReport.mVideoNacksSent = newSnapshot.videoNacksSent;
                portalReport.mAudioNacksSent = newSnapshot.audioNacksSent;

                // Elapsed microseconds are divided down to milliseconds and then 1 is added; for
                // example, 5000000 µs after the first snapshot gives 5001 ms.
                portalReport.mPlayTimeMs = (newSnapshot.timestampUs - firstSnapshot.timestampUs) / 1000 + 1;

            }

            // lastSnapshot advances only after the rates above have used the old one as their
            // starting point.
            lastSnapshot = newSnapshot;
        }
    }

    /**
     * Stores render-side counters reported by the caller; only the last three parameters reach the
     * report.
     */
    public void setVideoRenderStats(int decodedFps, int outputFps, float videoRenderFps, long videoRenderReceived, long videoRenderDropped)
    {
        synchronized (portalReport){
            portalReport.mVideoRenderFps = videoRenderFps;
            portalReport.mVideoRenderReceived = videoRenderReceived;
            portalReport.mVideoRenderDropped = videoRenderDropped;
        }
    }

    public void setFirstAudioPacketDelayMs(long firstAudioPacketDelayMs){
        synchronized (portalReport){
            portalReport.mFirstAudioPacketDelayMs = firstAudioPacketDelayMs;
        }
    }

    public void setFirstVideoPacketDelayMs(long firstVideoPacketDelayMs){
        synchronized (portalReport){
            portalReport.mFirstVideoPacketDelayMs = firstVideoPacketDelayMs;
        }
    }

    public void setFirstFrameRenderDelayMs(long firstFrameRenderDelayMs){
        synchronized (portalReport){
            portalReport.mFirstFrameRenderDelayMs = firstFrameRenderDelayMs;
        }
    }

    public void setSdpUseTimeMs(long sdpUseTimeMs){
        synchronized (portalReport){
            portalReport.mSDPUseTimeMs = sdpUseTimeMs;
        }
    }

    /**
     * Builds a new report from the shared one while holding the lock, so no writer can change
     * fields while it is being built.
     */
    public WsWebRTCPortalReport getPortalReport(){
        synchronized (portalReport){
            return new WsWebRTCPortalReport(portalReport);
        }
    }

    public void setConnectTimeMs(long connectTimeMs){
        synchronized (portalReport){
            portalReport.mConnectTimeMs = connectTimeMs;
        }
    }

    /**
     * Reads delay values from legacy stats. Each report's values are matched by name and stored
     * into lastSnapshot, and after every report the current delay fields are copied into the
     * portal report.
     */
    public void processStatsReports(StatsReport[] reports) {
        Iterator<StatsReport> reportIterator = Arrays.asList(reports).iterator();

        while(reportIterator.hasNext()) {
            StatsReport report = reportIterator.next();
            if (report.type.equals("ssrc")) {
                // Collects the text of every value, but only for the log line after the loop.
                String reportId = "";
                String mediaType = "";
                StatsReport.Value[] values = report.values;
                int valueCount = values.length;
                int valueIndex = 0;

                while(valueIndex < valueCount) {
                    StatsReport.Value value = values[valueIndex];
                    // mediaType is learned while walking the values. Any value that comes before
                    // the "mediaType" entry sees an empty string and matches neither media branch.
                    if (value.name.equals("mediaType")) {
                        mediaType = value.value;
                    }

                    if (mediaType.equals("video")) {
                        if (value.name.equals("googTargetDelayMs")) {
                            // Long.parseLong throws NumberFormatException if the value text is not
                            // a plain integer.
                            lastSnapshot.targetDelayMs = Long.parseLong(value.value);
                        }

                        // Video and audio use the same name, "googJitterBufferMs"; the current
                        // mediaType decides which field receives it.
                        if (value.name.equals("googJitterBufferMs")) {
                            lastSnapshot.jitterBufferDelayMs = Long.parseLong(value.value);
                        }

                        if (value.name.equals("googMaxDecodeMs")) {
                            lastSnapshot.maxDecodeDelayMs = Long.parseLong(value.value);
                        }

                        if (value.name.equals("googRenderDelayMs")) {
                            lastSnapshot.renderDelayMs = Long.parseLong(value.value);
                        }

                        if (value.name.equals("googSeiDiff")) {
                            lastSnapshot.seiDiff =  Long.parseLong(value.value);

                            Log.d("WsWebRTCStatsController", "googSeiDiff " + lastSnapshot.seiDiff);
                        }
                    }

                    if (mediaType.equals("audio")) {
                        if (value.name.equals("googCurrentDelayMs")) {
                            lastSnapshot.audioDelayMs = Long.parseLong(value.value);
                        }

                        if (value.name.equals("googJitterBufferMs")) {
                            lastSnapshot.audioJitterBufferDelayMs = Long.parseLong(value.value);
                        }
                    }

                    reportId = reportId + value.toString();
                    ++valueIndex;
                }

                Logging.d("WsWebRTCStatsController", "PortalReport " + mediaType + "->" + reportId);
            }

            // This copy runs for every report in the array, including ones that are not "ssrc", so
            // it always reflects lastSnapshot as it stands at that point.
            synchronized (portalReport){
                portalReport.mVideoDelayMs = lastSnapshot.targetDelayMs;
                portalReport.mVideoJitterBufferDelayMs = lastSnapshot.jitterBufferDelayMs;
                portalReport.mAudioDelayMs = lastSnapshot.audioDelayMs;
                portalReport.mAudioJitterBufferDelayMs = lastSnapshot.audioJitterBufferDelayMs;
                portalReport.mSeiDiff = lastSnapshot.seiDiff;
            }
        }
    }
}
