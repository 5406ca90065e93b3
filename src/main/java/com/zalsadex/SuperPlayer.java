package com.zalsadex;

import com.tencent.rtmp.ui.TXCloudVideoView;

/**
 * This is the playback contract for both live (LIVE) and on-demand (VOD) players. Per the notes
 * below, definition queries give empty for live and line queries give empty for VOD.
 */
public interface SuperPlayer {
	
	/*
	 * 此函数主要用来播放接口,播放的路径由config设定
	 */
	void play();
	
	/*
	 * 此函数停止播放
	 */
	void stop();
	
	/**
	 * 重新播放
	 */
	void replay();
	
	/**
	 * 暂停
	 */
	void pause();
	
	/**
	 * 恢复播放
	 */
	void resume();
	
	/**
	 * 快进或后退播放
	 * @param second
	 */
	void seek(int second);
	
	/*
	 * 此函数主要用来设置渲染的view
	 */
	void setPlayerView(TXCloudVideoView videoView);
	
	/*
	 * 静音设置，
	 *true :  静音,
	 *false : 不静音
	 */
	void setMute(boolean enable);
	
	/*
	 * 此函数设置播放速率
	 *  
	 */
	void setRate(float IPlaySpeed);
	
	/*
	 * 此函数为截图
	 */
	void snapshot();
	
	/*
	 * 此函数主要用来设置播放类型
	 * PlayerMode.FLOAT: 浮窗模式
	 * PlayerMode.FULLSCREEN: 全屏模式
	 * PlayerMode.WINDOW:小窗模式
	 */
	SuperPlayerDef.PlayerMode setPlayerMode(SuperPlayerDef.PlayerMode mode);
	
	/*
	 * 返回当前播放器模式
	 */
	SuperPlayerDef.PlayerMode getPlayerMode();
	
	/*
	 * 监听模式切换
	 * @param mode PlayerMode.WINDOW普通窗口模式，PlayerMode.FULLSCREEN窗口最大化，PlayerMode.FLOAT悬浮窗口
	 *  								    切换到WINDOW模式是，需要主播显示当前小窗口，activity/fragment的话需要返回到当时执行全屏前的页面，浮窗的话需要关闭浮窗，回到全屏前页面。
	 *   									切换到FLOAT模式是，需要hide掉当前小窗口（activity/fragment），浮窗这边需要显示到界面。
	 *   									切换到FULLSCREEN模式是，需要hide掉小窗口，activity/fragment的话需要启动一个新的全屏页面
	 */
	void switchPlayMode(SuperPlayerDef.PlayerMode mode);
	
	/**
	 * 此函数返回播放类型
	 * 直播有LIVE,点播有VOD
	 * @return
	 */
	SuperPlayerDef.PlayerType getPlayerType();
	/**
	 * 播放状态,
	 * 包括正在播放、暂停、繁忙
	 *
	 */
	SuperPlayerDef.PlayerState getPlayerState();
	
	/*
	 * observer一个监听器
	 */
	void setObserver(SuperPlayerObserver surperPlayerCB);
	
	/*
	 *获取当前播放的点播分辨率,直播获取的为空，
	 * 
	 */	
	String getVodCurrentDefinition();
	
	/*
	 *获取点播分辨率列表,直播获取的为空，	
	 */
	String getVodDefinitionList();
	
	/*
	 *设置播放主线,对直播的状态上报使用
	 * @parmas 主播线路
	 */
	void  switchClassfy(String liveLine);
	
	/*
	 *获取当前播放播放线路
	 * @return 当前主线
	 */
	String getLiveCurrentLine();
	
	/*
	 *获取并返回线路列表，点播获取的为空，
	 * @return json 主线列表
	 */
	String getLiveLineList();
	
	/*
	 *切换直播流
	 * params: 直播线路
	 */
	void switchLiveLine(String json);
	
	/**
	 * 播放打点
	 * 
	 */
	String getPlayDot();
	
	/**
	 * 播放地址
	 */
	String getPlayURL();
	/*
	 * 此函数释放播放器
	 */
	void destroy();

	/**
	 * Unlike the other methods, this name starts with a capital letter, so implementations must
	 * match that exact case.
	 */
	void ReportMsgLog(String logMsg);
}
