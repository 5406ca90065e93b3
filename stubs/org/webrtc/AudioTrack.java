// Stand-in for the WebRTC engine's AudioTrack (a customised build, not served by Maven Central): keeps its playout volume; plays nothing.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    private double volume = 1.0;

    AudioTrack() {
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }
}
