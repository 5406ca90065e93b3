package com.wm.wm_flutter_volume;

/**
 * An activity that passes its volume keys to a VolumeKeyListener. A null listener restores the
 * default key handling.
 */
public interface CanListenVolumeKey {
    void setVolumeKeyListener(VolumeKeyListener listener);
}
