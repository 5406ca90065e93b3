// Stand-in for the WebRTC engine's SoftwareVideoDecoderFactory (a customised build, not served by Maven Central): software decoding; decodes nothing.
package org.webrtc;

public class SoftwareVideoDecoderFactory implements VideoDecoderFactory {
}
