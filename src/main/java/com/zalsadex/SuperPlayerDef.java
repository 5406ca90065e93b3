package com.zalsadex;

/**
 * Enumerations shared by SuperPlayer and the vendor players.
 */
public class SuperPlayerDef {

    /**
     * How the player is shown: a small window, full screen or a floating window.
     */
    public enum PlayerMode {
        WINDOW,
        FULLSCREEN,
        FLOAT
    }

    public enum PlayerState {
        PLAYING,
        PAUSE,
        LOADING,
        END
    }

    /**
     * VOD for on-demand videos, LIVE for live rooms.
     */
    public enum PlayerType {
        VOD,
        LIVE
    }
}
