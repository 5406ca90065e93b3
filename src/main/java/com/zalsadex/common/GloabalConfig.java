/*
 * Holds one process-wide configuration, reached through getInstance. setConf parses a JSON string
 * into room, user and class fields and derives the center request URL, the log URL and the DNS
 * lookup URLs for the test, stage or product environment. Other code reads these through getters
 * and can overwrite a few of them: center URL, room, section and sign. The class also carries
 * shared runtime state: the current IPlayer, the refresh, line-switch and player-stop flags, and
 * the background-duration flag that BackgroundTimer's thread writes, the one field declared
 * volatile.
 */
package com.zalsadex.common;

import android.util.Log;

import com.zalsadex.IPlayer;

import org.json.JSONObject;

public class GloabalConfig {
	public static String MainTag = "wm:";
	public static String SdkVersion= "1.2.7";//SdkVersion定义当前版本名(上报终端类型参数)
	public static String buildcode= "28";//buildcode 上报终端类型参数

	String TAG = MainTag + "GloabalConfig:";
	private JSONObject mConfObj;


	public static String TEST = "test";
	public static String STAGE = "stage";
	public static String PRODUCT = "product";

	/**
	 * setConf compares this value to TEST, STAGE and PRODUCT exactly. Any other value leaves every
	 * derived URL as it was before the call.
	 */
	String mDev = TEST;

	boolean mlive;
	String mmid = "";
	String mappId = "";
	String mclassfy = "";
	String mroomId = "";
	String mcode = "";
	String mvideoId = "";
	String mclasstype = "";
	String mrole = "";
	String mclassId = "";
	String mmthid = "";
	String mchlid = "";
	String mgrpid = "";
	String msectionid = "";
	String mappversion = "";//appversion 客户自定义的版本号（上报终端类型参数）
	private String mCentrUrl;
	private String mLogUrl;
	private String mConfStr;
	String mSign ="";
	String mStartTime ="";
	private String mTestDomain = "https://test-open.player-vendor.example";
	private String mStageDomain = "https://open.player-vendor.example";
	private String mProductDomain = "https://open.player-vendor.example";

	private String mLogTestDomain= "https://test-data.player-vendor.example";
	private String mLogStageDomain= "https://data.player-vendor.example";
	private String mLogProductDomain= "https://data.player-vendor.example";
	private String mlogUri = "/a.gif?wm-data-name=wmdata&form_type=json";

	private String mliveURI = "%s/api/live/service/room/getLiveStream?roomId=%s&uid=%s&code=%s&appId=%s&version=1.0";
	/**
	 * The format slots in order are domain, roomId, code, uid and appId, and setConf passes mmid
	 * as uid.
	 */
	private String mliveURI2 = "%s/api/live/service/room/getLiveStreamV2?roomId=%s&code=%s&uid=%s&appId=%s&vfList=WEBRTC,FLV";

	/**
	 * The format slots in order are domain, videoId, uid and appId.
	 */
	private	String mvodURI = "%s/api/live/service/video/getVideoPlayUrl?videoId=%s&uid=%s&appId=%s&version=1.0";
	private IPlayer mPlayer;
	private boolean isRefresh = false;
	private boolean switchLine = false;
	private boolean initFlag = true;
	private boolean isPlayerStop = true;
	private String oaid;

	private String mtHttpdnsTestUri = "https://test-open.player-vendor.example/api/live/service/global/config/client_parameter_sdk" ;
	private String mHttpdnsStageUri = "https://open.player-vendor.example/api/live/service/global/config/client_parameter_sdk" ;
	private String mHttpdnsProductUri = "https://open.player-vendor.example/api/live/service/global/config/client_parameter_sdk" ;

	private String mHttpdnsUrl="";
	private String wsHttpdnsUri= "https://edge.wshttpdns.com/v1/httpdns/clouddns" ;
	private String wsHttpdnsUrl;
	private String ipFromWsHttpDns="";
	private volatile boolean isBackgroundDurationLong = false;
	private boolean hasStartTime = false;
	
    public static GloabalConfig getInstance(){
		return Holder.instance;
	}

	private static class Holder {
		static final GloabalConfig instance = new GloabalConfig();
	}
	
	/**
	 * The JSON must hold live, roomId, mid, appId, classfy, code, dev, classtype, role, classId,
	 * mthid, childid, grpid and appversion, plus videoId when live is false. sign and startTime
	 * are optional. A missing required key throws partway through, so fields assigned before it
	 * take new values and later ones keep old values. The error is then reported and logged, and
	 * the center URL is cleared, so the request that follows fails instead of asking for the
	 * previous room.
	 * mConfStr is stored before parsing, even for input that fails.
	 */
	public void setConf(String confStr){
		try{
			mConfStr = confStr;
			mConfObj = new JSONObject(confStr);
			Log.d("request conf","urlStr conf:"+confStr);
			mlive = mConfObj.getBoolean("live");
			// Both branches read roomId, and only VOD also requires videoId. A live config may
			// therefore omit videoId, and mvideoId keeps its earlier value.
			if( true == mlive ){
				mroomId =  mConfObj.getString("roomId");
			}
			else{
				mroomId =  mConfObj.getString("roomId");
				mvideoId =  mConfObj.getString("videoId");
			}

			mmid =   mConfObj.getString("mid");
			mappId =  mConfObj.getString("appId");
			mclassfy = mConfObj.getString("classfy");
			mcode = 	mConfObj.getString("code");
			mDev =  	mConfObj.getString("dev");
			mclasstype = mConfObj.getString("classtype");
			mrole = mConfObj.getString("role");
			mclassId = mConfObj.getString("classId");
			mmthid = mConfObj.getString("mthid");
			mchlid  = mConfObj.getString("childid");
			mgrpid = mConfObj.getString("grpid");
			mappversion =mConfObj.getString("appversion");
			// An absent sign resets mSign to empty rather than keeping the previous config's sign.
			if( mConfObj.has("sign")) {
                mSign =mConfObj.getString("sign");
            }
			else{
				mSign = "" ;
			}
			// An absent startTime stores "0" and clears hasStartTime, so a real "0" can be told
			// apart from a missing key.
			if( mConfObj.has("startTime")){
				hasStartTime = true;
				mStartTime =mConfObj.getString("startTime");
			}else {
				hasStartTime = false;
				mStartTime = "0";
			}

	        if( true == mlive) {
                if (true == mDev.equals(TEST)) {
                    // With dev test, roomId r1, code c9, mid u1 and appId a1, this yields the test
                    // domain followed by getLiveStreamV2 with
                    // roomId=r1&code=c9&uid=u1&appId=a1&vfList=WEBRTC,FLV.
                    mCentrUrl = String.format(mliveURI2, mTestDomain, mroomId, mcode, mmid, mappId);
                    mLogUrl = mLogTestDomain + mlogUri;
                    // The query ends with an empty ws_ret_type value.
                    wsHttpdnsUrl = wsHttpdnsUri + "?ws_domain=test-ws-live-play.player-vendor.example&ws_ret_type=";
                    mHttpdnsUrl = mtHttpdnsTestUri;
                } else if (true == mDev.equals(STAGE)) {
                    mCentrUrl = String.format(mliveURI2, mStageDomain, mroomId, mcode, mmid, mappId);
                    mLogUrl = mLogStageDomain + mlogUri;
                    wsHttpdnsUrl = wsHttpdnsUri + "?ws_domain=ws-live-play.player-vendor.example&ws_ret_type=";
                    mHttpdnsUrl = mHttpdnsStageUri;
                } else if (mDev.equals(PRODUCT)) {
                    mCentrUrl = String.format(mliveURI2, mProductDomain, mroomId, mcode, mmid, mappId);
                    mLogUrl = mLogProductDomain + mlogUri;
                    wsHttpdnsUrl = wsHttpdnsUri + "?ws_domain=ws-live-play.player-vendor.example&ws_ret_type=";
                    mHttpdnsUrl = mHttpdnsProductUri;
                }
            }
			else {
				// VOD sets only the center and log URLs. wsHttpdnsUrl and mHttpdnsUrl keep
				// whatever an earlier live config gave them, or their initial null and empty
				// values.
				if (true == mDev.equals(TEST)) {
					mLogUrl = mLogTestDomain + mlogUri;
					mCentrUrl = String.format(mvodURI, mTestDomain, mvideoId, mmid, mappId);
				} else if (true == mDev.equals(STAGE) ){
					mCentrUrl =String.format(mvodURI, mStageDomain, mvideoId, mmid, mappId);
					mLogUrl = mLogStageDomain + mlogUri;
				}
				else if( mDev.equals(PRODUCT)){
					mCentrUrl =String.format(mvodURI, mProductDomain, mvideoId, mmid, mappId);
					mLogUrl = mLogProductDomain + mlogUri;
				}
			}
		}catch(Exception e){
			   LogReport.getInstance().ReportLogError("error: "+e.toString() + "func setConf:"+confStr);
			   Log.e(TAG,"GloabalConfig:"+e.toString() );
			   mCentrUrl = null;
		}
	}
	
	/**
	 * Returns null before any setConf and after a failed one, since mCentrUrl starts unset.
	 */
	public String GetUrl(){
		return mCentrUrl;
	}

	/**
	 * The URL set here lasts until the next setConf rebuilds it.
	 */
	public void setCentrUrl(String url){
        mCentrUrl = url;
    }
	
	public String GetLogUrl(){
		return mLogUrl;
	}
	public String getmid(){
		return mmid;
	}

	public String getappId(){
		return mappId;
	}

	public String getclassfy(){
		return mclassfy;
	}

	public String getcode(){
		return mcode;
	}

	public boolean getlive(){
		return mlive;
	}

	public String getDev(){
		return mDev;
	}

	public String getclasstype(){
		return mclasstype;
	}
	
	
	public String getrole(){
		return mrole;
	}
	public String getclassId(){
		return mclassId;
	}
	public String getmthid(){
		return mmthid;
	}
	
	public String getchlid(){
		return mchlid;
	}
	public String getgrpid(){
		return mgrpid;
	}
	/**
	 * setConf never fills the section id, so it stays empty until setsectionid is called.
	 */
	public String getsectionid(){
		return msectionid;
	}
	public String getroomId(){
		return mroomId;
	}
	public String getappversion(){
		return mappversion;
	}
	public String getvideoId(){return mvideoId;}
	
	public void setsectionid(String sectionId){
		msectionid = sectionId;
	}
	
	/**
	 * Changing the room here does not rebuild mCentrUrl, which still holds the room from the last
	 * setConf.
	 */
	public void setroomId(String roomId){
		mroomId = roomId;
	}

	public String getmSign() {
		return mSign;
	}

	public void setmSign(String le_sign) {
		this.mSign = le_sign;
	}

	public boolean getRefresh() {
		return isRefresh;
	}

	public void setRefresh(boolean refresh) {
		isRefresh = refresh;
	}

	public boolean getSwitchLine() {
		return switchLine;
	}

	public void setSwitchLine(boolean switchLine) {
		this.switchLine = switchLine;
	}

	/**
	 * Holds whatever player was last set, including null. Nothing in this class clears it.
	 */
	public IPlayer getmPlayer(){
		return  mPlayer;
	}

	public void setmPlayer(IPlayer player){
		mPlayer = player;
	}

	public boolean isPlayerStop() {
		return isPlayerStop;
	}

	public void setPlayerStop(boolean playerStop) {
		isPlayerStop = playerStop;
	}

	public String getOaid() {
		return oaid;
	}

	public void setOaid(String oaid) {
		this.oaid = oaid;
	}

    public String getWsHttpdnsUrl() {
		return wsHttpdnsUrl;
    }

	/**
	 * Starts empty and changes only through its setter, since setConf does not touch it.
	 */
	public String getIpFromWsHttpDns() {
		return ipFromWsHttpDns;
	}

	public void setIpFromWsHttpDns(String ipFromWsHttpDns) {
		this.ipFromWsHttpDns = ipFromWsHttpDns;
	}

    public boolean isBackgroundDurationLong() {
        return isBackgroundDurationLong;
    }

    public void setBackgroundDurationLong(boolean backgroundDurationLong) {
        isBackgroundDurationLong = backgroundDurationLong;
    }

	public String getmStartTime() {
		return mStartTime;
	}

	/**
	 * Reflects the last setConf that got as far as the startTime check.
	 */
	public boolean isHasStartTime() {
		return hasStartTime;
	}

	public String getHttpdnsUrl() {
		return mHttpdnsUrl;
	}
}
