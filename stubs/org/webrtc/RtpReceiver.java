// Stand-in for the WebRTC engine's RtpReceiver (a customised build, not served by Maven Central): a receiver's track and observer; no packet ever arrives.
package org.webrtc;

public class RtpReceiver {

    public interface Observer {
        void onFirstPacketReceived(MediaStreamTrack.MediaType mediaType);
    }

    private final MediaStreamTrack track;
    private Observer observer;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }

    public void SetObserver(Observer observer) {
        this.observer = observer;
    }
}
