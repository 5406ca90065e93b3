/*
 * Bridges one TXVodPlayer to a Flutter texture and a per-player MethodChannel. The constructor
 * takes the SurfaceTextureEntry and wraps its SurfaceTexture in a Surface the player renders into.
 * It attaches an event listener and only then registers itself as the channel handler, so Dart
 * calls cannot reach a half-built player. onMethodCall maps each Dart method name to a player
 * call, reading its single argument under the key "arg". The nested listener turns player events
 * into Dart method calls posted through MainHandler. dispose stops playback, releases the texture
 * entry, surface texture and Surface, and unregisters the handler.
 */
package com.wm.wm_ali_player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.Surface;

import com.tencent.rtmp.ITXVodPlayListener;
import com.tencent.rtmp.TXLiveConstants;
import com.tencent.rtmp.TXVodPlayConfig;
import com.tencent.rtmp.TXVodPlayer;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.util.HashMap;

public class VideoPlayer implements MethodChannel.MethodCallHandler {


    private static final String TAG = "VideoPlayer";
    /**
     * Set to null by dispose, which also removes this object as the channel handler.
     */
    private TXVodPlayer vodPlayer;
    private TextureRegistry.SurfaceTextureEntry textureEntry;
    private final MethodChannel methodChannel;
    private SurfaceTexture surfaceTexture;
    private Surface surface;

    /**
     * Order matters: the player must exist before setupVideoPlayer attaches the surface and
     * listener, and handler registration comes last.
     */
    VideoPlayer(Context context, TextureRegistry.SurfaceTextureEntry textureEntry, MethodChannel methodChannel) {
        this.textureEntry = textureEntry;
        this.methodChannel = methodChannel;
        vodPlayer = new TXVodPlayer(context);
        setupVideoPlayer();
        methodChannel.setMethodCallHandler(this);
    }

    private void setupVideoPlayer() {
        // The surface texture belongs to the entry Flutter registered, so frames the player draws
        // into surface show up in the Flutter texture with that entry's id.
        surfaceTexture = textureEntry.surfaceTexture();
        surface = new Surface(surfaceTexture);
        vodPlayer.setSurface(surface);
        vodPlayer.setVodListener(new ITXVodPlayListenerImpl(methodChannel));
    }


    public void setConfig(HashMap<String, String> headers) {
        TXVodPlayConfig tPlayConfig = new TXVodPlayConfig();
        // The headers are copied into a new HashMap before being set on a freshly built
        // TXVodPlayConfig. A null headers map makes the HashMap constructor throw
        // NullPointerException.
        tPlayConfig.setHeaders(new HashMap<String, String>(headers));
        vodPlayer.setConfig(tPlayConfig);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Each branch reads its value from the key "arg" and converts it directly, so a missing or
        // mistyped argument throws before result is answered.
        switch (call.method) {
            case "play": {
                String url = call.argument("arg");
                vodPlayer.startPlay(url);
                result.success(null);
                break;
            }
            case "setConfig": {
                HashMap<String, String> headers = call.argument("arg");
                setConfig(headers);
                result.success(null);
                break;
            }
            case "pause": {
                vodPlayer.pause();
                result.success(null);
                break;
            }
            case "resume": {
                vodPlayer.resume();
                result.success(null);
                break;
            }
            // arg is in milliseconds, so 2500 ms seeks to 2.5 seconds.
            case "seek": {
                int millis = call.argument("arg");
                vodPlayer.seek(millis / 1000f);
                result.success(null);
                break;
            }
            case "setAutoPlay": {
                // The argument is unboxed to a primitive boolean, so a null value throws
                // NullPointerException; the same holds for setLoop and setMute.
                boolean autoPlay = call.argument("arg");
                vodPlayer.setAutoPlay(autoPlay);
                result.success(null);
                break;
            }
            case "setLoop": {
                boolean loop = call.argument("arg");
                vodPlayer.setLoop(loop);
                result.success(null);
                break;
            }
            case "setMute": {
                boolean mute = call.argument("arg");
                vodPlayer.setMute(mute);
                result.success(null);
                break;
            }
            case "setRate": {
                // Dart doubles arrive as Double and are narrowed to float for the player. A Dart
                // int sent here arrives as Integer and fails the cast, so 2 must be sent as 2.0.
                double rate = call.argument("arg");
                vodPlayer.setRate((float) rate);
                result.success(null);
                break;
            }
            case "dispose": {
                Long.parseLong(call.argument("arg").toString());
                dispose();
                result.success(null);
                break;
            }
        }
    }

    /**
     * Each resource is null-checked and then nulled, so a second dispose skips every release and
     * only clears the channel handler again.
     */
    public void dispose() {
        if (vodPlayer != null) {
            vodPlayer.stopPlay(false);
            vodPlayer = null;
        }
        if (textureEntry != null) {
            textureEntry.release();
            textureEntry = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        // After this, Dart calls on this channel no longer reach onMethodCall.
        methodChannel.setMethodCallHandler(null);
    }

    /**
     * Declared static, so it holds only the channel and no reference to the enclosing VideoPlayer.
     */
    static class ITXVodPlayListenerImpl implements ITXVodPlayListener {

        private final MethodChannel methodChannel;

        ITXVodPlayListenerImpl(MethodChannel methodChannel) {
            this.methodChannel = methodChannel;
        }

        @Override
        public void onPlayEvent(TXVodPlayer player, int event, Bundle param) {
            // A progress event is forwarded only when isPlaying is true. The three bundle values
            // go to Dart as ints under buffered, position and duration.
            if (event == TXLiveConstants.PLAY_EVT_PLAY_PROGRESS && player.isPlaying()) {
                int playable = param.getInt("EVT_PLAYABLE_DURATION_MS");
                int progress = param.getInt("EVT_PLAY_PROGRESS_MS");
                int duration = param.getInt("EVT_PLAY_DURATION_MS");
                HashMap<String, Object> map = new HashMap<>();
                map.put("buffered", playable);
                map.put("position", progress);
                map.put("duration", duration);
                callDartMethod("onPlayProgress", map);
            } else if (event == TXLiveConstants.PLAY_EVT_PLAY_BEGIN) {
                callDartMethod("onPlayBegin", null);
            } else if (event == TXLiveConstants.PLAY_EVT_PLAY_END) {
                callDartMethod("onPlayEnd", null);
                // Once the end event has been sent to Dart, the listener stops the player itself.
                player.stopPlay(false);
            } else if (event == TXLiveConstants.PLAY_EVT_PLAY_LOADING) {
                callDartMethod("onLoading", null);
            } else if (event == TXLiveConstants.PLAY_EVT_VOD_LOADING_END) {
                callDartMethod("onLoadingEnd", null);
            } else if (event == TXLiveConstants.PLAY_ERR_NET_DISCONNECT) {
                callDartMethod("onNetDisconnect", null);
            } else if (event == TXLiveConstants.PLAY_EVT_VOD_PLAY_PREPARED) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("width", player.getWidth());
                map.put("height", player.getHeight());
                callDartMethod("onPrepared", map);
            } else if (event == TXLiveConstants.PLAY_EVT_RCV_FIRST_I_FRAME) {
                callDartMethod("onFirstFrame", null);
            }
        }

        @Override
        public void onNetStatus(TXVodPlayer player, Bundle status) {
            HashMap<String, Object> map = new HashMap<>();
            // Bundle.get returns the raw object, so netSpeed reaches Dart as whatever type the
            // player stored under that key, or null when the key is absent.
            map.put("netSpeed", status.get("NET_SPEED"));
            callDartMethod("onNetStatus", map);
        }

        private void callDartMethod(final String method, final HashMap<String, Object> params) {
            // Every event is posted through MainHandler rather than invoked on the player's
            // callback thread.
            MainHandler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    // A null params is swapped for an empty map, so Dart always receives a map and
                    // never null.
                    if (params != null) {
                        map = params;
                    }
                    methodChannel.invokeMethod(method, map);
                }
            });
        }
    }
}
