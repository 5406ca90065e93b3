package com.wm.wm_flutter_volume;

import android.view.KeyEvent;

/**
 * Receives the volume keys an activity hands on. Returning true consumes the key.
 */
public interface VolumeKeyListener {
    boolean onVolumeKeyDown(int keyCode, KeyEvent event);
}
