// Stand-in for the WebRTC engine's DefaultVideoDecoderFactory (a customised build, not served by Maven Central): hardware decoding into the shared EGL context; decodes nothing.
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    private final EglBase.Context eglContext;

    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
        this.eglContext = eglContext;
    }
}
