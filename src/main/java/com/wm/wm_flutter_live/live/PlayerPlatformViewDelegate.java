/*
 * Connects one platform-view player to Dart in both directions. As a MethodCallHandler it turns
 * "player_*" method calls into VideoPlayerImpl calls. It answers 0 for commands and passes through
 * the player's string for queries. As NotifyDartImpl it receives player events and sends them back
 * over the same channel as on* method calls carrying an argument map. The VideoPlayerImpl is
 * supplied by the caller, and this class does not create its view. Outgoing events are posted to
 * the main looper before invokeMethod.
 */
package com.wm.wm_flutter_live.live;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

public class PlayerPlatformViewDelegate implements MethodChannel.MethodCallHandler, VideoPlayerImpl.NotifyDartImpl {

    /**
     * These are the method names Dart receives for player events, so each must match a handler
     * name on the Dart side.
     */
    private final String ON_INIT = "onInit";

    private final String ON_PLAY_BEGIN = "onPlayBegin";

    private final String ON_PLAY_PAUSE = "onPlayPause";

    private final String ON_PLAY_STOP = "onPlayStop";

    private final String ON_PLAY_LOADING = "onPlayLoading";

    private final String ON_PLAY_LOAD_END = "onPlayLoadEnd";

    private final String ON_PLAY_PROGRESS = "onPlayProgress";

    private final String ON_SEEK = "onSeek";

    private final String ON_ERROR = "onError";

    private final Context context;
    private final MethodChannel channel;
    private final VideoPlayerImpl videoPlayerImpl;

    public PlayerPlatformViewDelegate(Context context, MethodChannel channel, VideoPlayerImpl videoPlayerImpl) {
        this.context = context;
        this.channel = channel;
        this.videoPlayerImpl = videoPlayerImpl;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Command branches reply success(0) as soon as the player call returns. They do not wait
        // for the matching event, which arrives later through the NotifyDartImpl callbacks.
        switch (call.method) {
            case "player_play": {
                videoPlayerImpl.play();
                result.success(0);
                break;
            }
            case "player_pause": {
                videoPlayerImpl.pause();
                result.success(0);
                break;
            }
            case "player_seek": {
                // A missing "seek" argument fails the unboxing with NullPointerException before
                // the player is touched.
                int seek = call.argument("seek");
                videoPlayerImpl.seekTo(seek);
                result.success(0);
                break;
            }
            case "player_destroy": {
                videoPlayerImpl.destroy();
                result.success(0);
                break;
            }
            case "player_resume": {
                videoPlayerImpl.resume();
                result.success(0);
                break;
            }
            case "player_rePlay": {
                videoPlayerImpl.replay();
                result.success(0);
                break;
            }
            case "player_reportMessageLog": {
                // A missing "message" reaches reportMessageLog as null; TXVideoPlayer returns
                // early on null, and switchClarity below handles a null clarity the same way.
                String content = call.argument("message");
                videoPlayerImpl.reportMessageLog(content);
                result.success(0);
                break;
            }
            case "player_switchClarity": {
                String clarity = call.argument("clarity");
                videoPlayerImpl.switchClarity(clarity);
                result.success(0);
                break;
            }
            case "player_setRate": {
                // Dart must send rate as a double and mute as a boolean. An integer rate fails with
                // ClassCastException.
                double rate = call.argument("rate");
                videoPlayerImpl.setRate(rate);
                result.success(0);
                break;
            }
            case "player_setMute": {
                boolean isMute = call.argument("mute");
                videoPlayerImpl.setMute(isMute);
                result.success(0);
                break;
            }
            case "player_stop": {
                videoPlayerImpl.stop();
                result.success(0);
                break;
            }
            case "player_switch_live_line": {
                String line = call.argument("line");
                // A null or blank line skips switchLiveLine and replies an error.
                if (line == null || line.trim().isEmpty()) {
                    result.error("-1", "line is empty", null);
                    // Returning here keeps result from being answered a second time by the
                    // success(0) after the switch.
                    return;
                }
                videoPlayerImpl.switchLiveLine(line);
                result.success(0);
                break;
            }
            case "player_get_play_time_dot": {
                // Query branches hand the player's string to Dart unchanged. TXVideoPlayer returns
                // an empty string when its SuperPlayer has not been created yet.
                result.success(videoPlayerImpl.getPlayTimeDot());
                break;
            }
            case "player_get_live_line_list": {
                result.success(videoPlayerImpl.getLiveLineList());
                break;
            }
            case "player_get_live_current_line": {
                result.success(videoPlayerImpl.getCurrentLine());
                break;
            }
            case "player_get_vod_definition_list": {
                result.success(videoPlayerImpl.getVodDefinitionList());
                break;
            }
            case "player_get_vod_current_definition": {
                result.success(videoPlayerImpl.getVodCurrentDefinition());
                break;
            }

            case "player_getVersion": {
                result.success(videoPlayerImpl.getVersion());
                break;
            }
            // notImplemented makes the pending Dart call fail with MissingPluginException.
            default:
                result.notImplemented();
                break;
        }
    }

    @Override
    public void onInit(boolean success, String msg) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("success", success);
        params.put("msg", msg);
        notifyToDart(ON_INIT, params);
    }

    @Override
    public void onPlayBegin(String msg) {
        // The msg argument is not forwarded. Dart receives an empty map for the begin, pause,
        // stop, loading and load-end events.
        notifyToDart(ON_PLAY_BEGIN, new HashMap<>());
    }

    @Override
    public void onPlayPause() {
        notifyToDart(ON_PLAY_PAUSE, new HashMap<>());
    }

    @Override
    public void onPlayStop() {
        notifyToDart(ON_PLAY_STOP, new HashMap<>());
    }

    @Override
    public void onPlayLoading() {
        notifyToDart(ON_PLAY_LOADING, new HashMap<>());
    }

    @Override
    public void onPlayLoadEnd() {
        notifyToDart(ON_PLAY_LOAD_END, new HashMap<>());
    }

    @Override
    public void onPlayProcess(long current, long duration) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // current and duration are boxed as Long, so Dart gets them as ints with whatever units
        // the player reports.
        params.put("current", current);
        params.put("duration", duration);
        notifyToDart(ON_PLAY_PROGRESS, params);
    }

    @Override
    public void onSeek(int position) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("position", position);
        notifyToDart(ON_SEEK, params);
    }

    @Override
    public void onError(int code, String msg) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("code", code);
        params.put("msg", msg);

        notifyToDart(ON_ERROR, params);
    }

    /**
     * 通知dart播放器状态发生变化
     */
    private void notifyToDart(final String method, final HashMap<String, Object> params) {
        // A null method or channel drops the event. Otherwise a new main-looper Handler carries
        // the call, because player callbacks may come from other threads and channel calls belong
        // on the platform thread.
        if (method == null || channel == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                channel.invokeMethod(method, params);
            }
        });
    }
}
