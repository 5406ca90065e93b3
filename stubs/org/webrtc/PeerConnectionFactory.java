// Stand-in for the WebRTC engine's PeerConnectionFactory (a customised build, not served by Maven Central): builds stand-in peer connections.
package org.webrtc;

public class PeerConnectionFactory {

    public static class Builder {
        private VideoDecoderFactory videoDecoderFactory;

        public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
            this.videoDecoderFactory = videoDecoderFactory;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory(videoDecoderFactory);
        }
    }

    private final VideoDecoderFactory videoDecoderFactory;
    private boolean disposed;

    private PeerConnectionFactory(VideoDecoderFactory videoDecoderFactory) {
        this.videoDecoderFactory = videoDecoderFactory;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The engine never connects, so the observer is never called. */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        if (disposed) {
            throw new IllegalStateException("PeerConnectionFactory disposed");
        }
        return new PeerConnection(rtcConfig);
    }

    public void dispose() {
        disposed = true;
    }
}
