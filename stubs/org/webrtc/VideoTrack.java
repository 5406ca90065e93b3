// Stand-in for the WebRTC engine's VideoTrack (a customised build, not served by Maven Central): keeps its sinks; no frame ever arrives.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

    VideoTrack() {
    }

    public void addSink(VideoSink sink) {
        sinks.add(sink);
    }
}
