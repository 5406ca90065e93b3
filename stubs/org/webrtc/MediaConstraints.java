// Stand-in for the WebRTC engine's MediaConstraints (a customised build, not served by Maven Central): the client sets none.
package org.webrtc;

public class MediaConstraints {
}
