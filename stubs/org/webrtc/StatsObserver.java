// Stand-in for the WebRTC engine's legacy StatsObserver (a customised build, not served by Maven Central).
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
