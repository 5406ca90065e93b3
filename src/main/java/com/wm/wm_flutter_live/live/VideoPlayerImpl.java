/*
 * Defines the player contract that PlayerPlatformViewDelegate calls, implemented here by
 * TXVideoPlayer. It also defines NotifyDartImpl, the callback interface an implementation uses to
 * push player events back toward Dart. createVideoPlayerView receives the NotifyDartImpl and the
 * creation arguments and returns the view to embed. The other methods act on the player that call
 * built. Query methods return strings that the delegate sends to Dart unchanged, and event
 * callbacks carry only primitives and strings so they fit a channel argument map.
 */
package com.wm.wm_flutter_live.live;

import android.content.Context;
import android.view.View;

import java.util.Map;

public interface VideoPlayerImpl {
    /**
     * 创建videoView
     */
    View createVideoPlayerView(Context context, NotifyDartImpl impl, Map<String, Object> arguments);

    /**
     * 播放
     */
    void play();

    /**
     * 暂停
     */
    void pause();

    /**
     * seek
     */
    void seekTo(int position);

    /**
     * 重新播放
     */
    void replay();

    /**
     * 恢复播放
     */
    void resume();

    /**
     * 停止播放
     */
    void stop();

    /**
     * 销毁
     */
    void destroy();

    /**
     * 上报消息
     */
    void reportMessageLog(String content);

    /**
     * 切换清晰度
     */
    void switchClarity(String clarity);

    /**
     * 设置播放速率
     */
    void setRate(double rate);

    /**
     * 设置静音
     */
    void setMute(boolean isMute);

    /**
     * 获取播放打点信息
     */
    String getPlayTimeDot();

    /**
     * 切换直播线路
     */
    void switchLiveLine(String url);

    /**
     * 获取版本号
     */
    String getVersion();


    /**
     * 获取直播线路列表
     */
    String getLiveLineList();

    /**
     * 获取当前直播线路
     */
    String getCurrentLine();

    /**
     * 获取支持清晰度
     */
    String getVodDefinitionList();

    /**
     * 获取当前清晰度
     */
    String getVodCurrentDefinition();

    /**
     * 播放器事件通知dart侧
     */
    interface NotifyDartImpl {
        /**
         * 初始化
         */
        void onInit(boolean success, String msg);

        /**
         * 视频开始播放
         */
        void onPlayBegin(String msg);

        /**
         * 视频暂停播放
         */
        void onPlayPause();

        /**
         * 视频播放停止
         */
        void onPlayStop();

        /**
         * 视频缓冲中
         */
        void onPlayLoading();

        /**
         * 视频加载完成
         */
        void onPlayLoadEnd();

        /**
         * 视频播放进度
         */
        void onPlayProcess(long progress, long total);

        /**
         * 视频播放seek
         */
        void onSeek(int position);

        /**
         * 视频播放错误
         */
        void onError(int code, String msg);
    }
}
