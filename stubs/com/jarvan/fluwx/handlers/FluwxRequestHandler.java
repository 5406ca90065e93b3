// Stand-in for the Fluwx WeChat plugin (not served by Maven Central): WeChat is absent here, so no intent carries its request.
package com.jarvan.fluwx.handlers;

import android.content.Intent;
import android.util.Log;

public class FluwxRequestHandler {
    private static final String TAG = "FluwxRequestHandler";

    /** The real plugin hands a request from WeChat on to Dart; without WeChat there is none, so it only logs. */
    public static void handleRequestInfoFromIntent(Intent intent) {
        Log.d(TAG, "handleRequestInfoFromIntent: no WeChat request in " + intent);
    }
}
