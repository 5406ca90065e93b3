package com.wm.flutter_custom_tpns_plugin;

import android.os.Handler;
import android.os.Looper;

/** One Handler on the main looper, so callbacks from any thread can post to Dart. */
public class MainHandler extends Handler {
    private static MainHandler instance;

    private MainHandler() {
        super(Looper.getMainLooper());
    }

    public static synchronized MainHandler getInstance() {
        if (instance == null) {
            instance = new MainHandler();
        }
        return instance;
    }
}
