// Stand-in for the WebRTC engine's EglBase (a customised build, not served by Maven Central): hands out one shared context; renders nothing.
package org.webrtc;

public class EglBase {

    /** The context renderers and decoders share. */
    public interface Context {
    }

    private final Context context = new Context() {
    };
    private boolean released;

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        if (released) {
            throw new IllegalStateException("EglBase released");
        }
        return context;
    }

    public void release() {
        released = true;
    }
}
