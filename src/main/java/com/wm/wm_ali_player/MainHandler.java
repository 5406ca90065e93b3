package com.wm.wm_ali_player;

import android.os.Handler;
import android.os.Looper;

/**
 * One Handler on the main looper, so player events reach the channel on the main thread.
 */
public class MainHandler extends Handler {
    private static final MainHandler INSTANCE = new MainHandler();

    private MainHandler() {
        super(Looper.getMainLooper());
    }

    public static MainHandler getInstance() {
        return INSTANCE;
    }
}
