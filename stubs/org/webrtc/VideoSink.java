// Stand-in for the WebRTC engine's VideoSink (a customised build, not served by Maven Central): what a video track hands its frames to.
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
