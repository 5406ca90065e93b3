package com.zalsadex;

import android.graphics.Bitmap;

/**
 * Receives the player's events. Every method does nothing by default, so a listener overrides only
 * the events it needs.
 */
public abstract class SuperPlayerObserver {

    /**
     * The outcome of SuperPlayerImpl's init: "success", or a message telling why it failed.
     */
    public void onInit(boolean isSuccess, String msg) {
    }

    public void onPlayBegin(String code) {
    }

    public void onPlayPause() {
    }

    public void onPlayStop() {
    }

    public void onPlayLoading() {
    }

    public void onPlayLoadEnd() {
    }

    /**
     * @param current  position in seconds
     * @param duration length in seconds, 0 when unknown (live)
     */
    public void onPlayProgress(long current, long duration) {
    }

    /**
     * @param position the position in seconds a seek was asked for
     */
    public void onSeek(int position) {
    }

    public void onError(int code, String msg) {
    }

    /**
     * The picture a snapshot took, or null when there was nothing to take.
     */
    public void onSnapshot(Bitmap bitmap) {
    }
}
