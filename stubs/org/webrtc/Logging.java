// Stand-in for the WebRTC engine's Logging (a customised build, not served by Maven Central): writes to the Android log.
package org.webrtc;

import android.util.Log;

public class Logging {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
