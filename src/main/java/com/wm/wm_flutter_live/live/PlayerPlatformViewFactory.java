/*
 * Turns each platform-view request from Dart into a PlayerPlatformView that talks over the
 * engine's messenger.
 */
package com.wm.wm_flutter_live.live;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

/**
 * Makes one PlayerPlatformView per view; the creation args are the player's conf map.
 */
public class PlayerPlatformViewFactory extends PlatformViewFactory {
    private final BinaryMessenger messenger;

    public PlayerPlatformViewFactory(BinaryMessenger messenger) {
        // StandardMessageCodec decodes the creation params Dart sends, so a Dart map arrives in
        // create as a Map.
        super(StandardMessageCodec.INSTANCE);
        this.messenger = messenger;
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        // The cast expects the args to decode to a map or to be null; any other type throws
        // ClassCastException here.
        return new PlayerPlatformView(context, messenger, viewId, (Map<String, Object>) args);
    }
}
