// Stand-in for the WebRTC engine's MediaStreamTrack (a customised build, not served by Maven Central): a received track; carries no media.
package org.webrtc;

public class MediaStreamTrack {

    public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

    MediaStreamTrack() {
    }
}
