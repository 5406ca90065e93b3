// Stand-in for the WebRTC engine's PeerConnection (a customised build, not served by Maven Central): keeps its transceivers and descriptions, builds a small offer from them and stats with zero counters; plays nothing and never connects.
package org.webrtc;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Holds the transceivers and the local and remote descriptions under one lock, and builds offers
 * and stats from them. Each observer or callback runs on the calling thread once the lock is
 * released, whereas WebRTC calls back asynchronously. After dispose, offers and descriptions fail
 * and stats deliver nothing, but addTransceiver still adds.
 */
public class PeerConnection {

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public interface Observer {
        void onIceConnectionChange(IceConnectionState newState);
    }

    public static class IceServer {
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        /** null leaves DTLS-SRTP on. */
        public Boolean enableDtlsSrtp;
        public int audioJitterBufferMaxPackets = 50;
        public boolean audioJitterBufferFastAccelerate;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private final RTCConfiguration config;
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean disposed;

    PeerConnection(RTCConfiguration config) {
        this.config = config;
    }

    public synchronized RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiver.RtpTransceiverInit init) {
        RtpTransceiver transceiver = new RtpTransceiver(mediaType, init);
        transceivers.add(transceiver);
        return transceiver;
    }

    /** One media section per transceiver, in the order they were added. */
    public void createOffer(SdpObserver observer, MediaConstraints constraints) {
        StringBuilder sdp = new StringBuilder();
        synchronized (this) {
            if (disposed) {
                observer.onCreateFailure("PeerConnection closed");
                return;
            }
            String proto = Boolean.FALSE.equals(config.enableDtlsSrtp) ? "RTP/SAVPF" : "UDP/TLS/RTP/SAVPF";
            sdp.append("v=0\r\no=- ").append(System.currentTimeMillis()).append(" 1 IN IP4 0.0.0.0\r\ns=-\r\nt=0 0\r\n");
            for (int mid = 0; mid < transceivers.size(); mid++) {
                RtpTransceiver transceiver = transceivers.get(mid);
                boolean audio = transceiver.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
                // Unlike a WebRTC offer, these sections carry no ICE credentials, fingerprint or
                // candidates. For example, a SEND_RECV audio transceiver added second gives the
                // lines m=audio 9 UDP/TLS/RTP/SAVPF 111, a=mid:1 and a=sendrecv.
                sdp.append(audio ? "m=audio 9 " + proto + " 111" : "m=video 9 " + proto + " 96").append("\r\n")
                        .append("c=IN IP4 0.0.0.0\r\n")
                        .append("a=mid:").append(mid).append("\r\n")
                        .append("a=").append(transceiver.direction.name().toLowerCase(Locale.ROOT).replace("_", "")).append("\r\n")
                        .append(audio ? "a=rtpmap:111 opus/48000/2" : "a=rtpmap:96 H264/90000").append("\r\n");
            }
        }
        observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
    }

    public void setLocalDescription(SdpObserver observer, SessionDescription sdp) {
        synchronized (this) {
            if (disposed) {
                observer.onSetFailure("PeerConnection closed");
                return;
            }
            localDescription = sdp;
        }
        observer.onSetSuccess();
    }

    /** Takes an SDP answer to the local offer; anything else fails. */
    public void setRemoteDescription(SdpObserver observer, SessionDescription sdp) {
        String error = null;
        synchronized (this) {
            if (disposed) {
                error = "PeerConnection closed";
            } else if (localDescription == null || localDescription.type != SessionDescription.Type.OFFER) {
                error = "no local offer";
            } else if (sdp.type != SessionDescription.Type.ANSWER || sdp.description == null || !sdp.description.startsWith("v=")) {
                error = "not an SDP answer";
            } else {
                remoteDescription = sdp;
            }
        }
        if (error != null) {
            observer.onSetFailure(error);
        } else {
            observer.onSetSuccess();
        }
    }

    /** An inbound-rtp entry per transceiver, every counter zero. Nothing is delivered once disposed. */
    public void getStats(RTCStatsCollectorCallback callback) {
        Map<String, RTCStats> stats = new LinkedHashMap<>();
        synchronized (this) {
            if (disposed) {
                return;
            }
            for (int mid = 0; mid < transceivers.size(); mid++) {
                Map<String, Object> members = new HashMap<>();
                members.put("kind", kind(transceivers.get(mid)));
                members.put("packetsReceived", 0L);
                members.put("packetsLost", 0);
                members.put("bytesReceived", BigInteger.ZERO);
                stats.put("IT" + mid, new RTCStats("inbound-rtp", members));
            }
        }
        callback.onStatsDelivered(new RTCStatsReport(TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis()), stats));
    }

    /** A legacy ssrc report per transceiver, giving its media type; track null means every track. */
    public boolean getStats(StatsObserver observer, MediaStreamTrack track) {
        List<StatsReport> reports = new ArrayList<>();
        synchronized (this) {
            if (disposed) {
                return false;
            }
            for (RtpTransceiver transceiver : transceivers) {
                if (track == null || track == transceiver.getReceiver().track()) {
                    reports.add(new StatsReport("ssrc", new StatsReport.Value[] {new StatsReport.Value("mediaType", kind(transceiver))}));
                }
            }
        }
        observer.onComplete(reports.toArray(new StatsReport[0]));
        return true;
    }

    public synchronized void dispose() {
        disposed = true;
        transceivers.clear();
    }

    private static String kind(RtpTransceiver transceiver) {
        return transceiver.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? "audio" : "video";
    }
}
