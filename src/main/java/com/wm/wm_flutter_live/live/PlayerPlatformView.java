package com.wm.wm_flutter_live.live;

import android.content.Context;
import android.view.View;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.Map;

/**
 * One player view with its own channel "wm_flutter_live/&lt;viewId&gt;", handled by a
 * PlayerPlatformViewDelegate over a TXVideoPlayer.
 */
class PlayerPlatformView implements PlatformView {
    private final MethodChannel channel;
    private final View view;

    PlayerPlatformView(Context context, BinaryMessenger messenger, int viewId, Map<String, Object> args) {
        channel = new MethodChannel(messenger, "wm_flutter_live/" + viewId);
        TXVideoPlayer txVideoPlayer = new TXVideoPlayer();
        PlayerPlatformViewDelegate delegate = new PlayerPlatformViewDelegate(context, channel, txVideoPlayer);
        channel.setMethodCallHandler(delegate);
        view = txVideoPlayer.createVideoPlayerView(context, delegate, args);
    }

    @Override
    public View getView() {
        return view;
    }

    /**
     * Only unhooks the channel; Dart stops the player with player_destroy.
     */
    @Override
    public void dispose() {
        channel.setMethodCallHandler(null);
    }
}
