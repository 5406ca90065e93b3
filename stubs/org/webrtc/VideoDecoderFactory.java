// Stand-in for the WebRTC engine's VideoDecoderFactory (a customised build, not served by Maven Central): what a factory decodes video with.
package org.webrtc;

public interface VideoDecoderFactory {
}
