/*
 * Drives one video playback session: it loads a configuration string into global settings, asks a
 * center URL for play addresses, picks a line and a definition, and builds the matching IPlayer
 * and view. The constructor runs SuperPlayerImplInit, which records device details for LogReport
 * and sends an HTTP GET. The HttpGetUrl callback posts to the main looper, parses the reply as
 * live or VOD, attaches a view for the current line and calls init to create and register the
 * player. Playback calls such as play, pause and seek reach mIPlayer only while it is non-null,
 * and LogReport and BackgroundTimer are updated alongside them. Replays and live line switches
 * destroy the player and repeat the center request; GloabalConfig's refresh and switch-line flags
 * block a second one until callObserverOnInit clears them.
 */
package com.zalsadex;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.alberio.libwswebrtc.WsWebRTCSurfaceView;
import com.zalsadex.common.AndroidInfo;
import com.zalsadex.common.BackgroundTimer;
import com.zalsadex.common.GloabalConfig;
import com.zalsadex.common.HttpURLClient;
import com.zalsadex.common.LogReport;
import com.zalsadex.tclbLive.tcLbLive;
import com.zalsadex.tcvod.TcVod;
import com.zalsadex.tcwebrtc.tcwebrtc;
import com.zalsadex.utils.NetUtil;
import com.zalsadex.alberio.WSYPlayer;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuperPlayerImpl implements SuperPlayer {
    private static final int         SUPPORT_MAJOR_VERSION         = 8;
    private static final int         SUPPORT_MINOR_VERSION         = 2;
    private static final int         SUPERPLAYER_MODE = 1;

    private static final String    TAG                              = "wm:SuperPlayerImpl:";


    /**
     * Set by ParseLiveJson or ParseVodJson from data.sectionId and pushed into GloabalConfig again
     * on every init.
     */
    private String                     msectionid = "";
    /**
     * The hd, sd and ld fields hold the first url of the matching hdPlayUrls, sdPlayUrls or
     * ldPlayUrls array. They stay empty until a parse finds them, and an empty value makes init
     * and switchClassfy keep the current mUrl.
     */
    private String                   mhdPlayUrls = "";
    private String                   msdPlayUrls = "";
    private String                   mldPlayUrls = "";
    private SuperPlayerDef.PlayerType    mCurrentPlayType    = SuperPlayerDef.PlayerType.VOD;
    private SuperPlayerDef.PlayerMode    mCurrentPlayMode    = SuperPlayerDef.PlayerMode.WINDOW;
    /**
     * Only assigned here, so getPlayerState reports PLAYING whenever a player exists.
     */
    private SuperPlayerDef.PlayerState   mCurrentPlayState   = SuperPlayerDef.PlayerState.PLAYING;

    /**
     * The address handed to the player; for live it is the url of the WEBRTC entry whose vendor
     * matches currentLine, for VOD the first playUrls entry. When it is null or empty, replay
     * takes the full re-init path.
     */
    private String                     mUrl;

    private Context                     mActivityContext;
    private JSONObject                  mConfObj;


    private IPlayer mIPlayer;
    private TXCloudVideoView mTXCloudVideoView;
    private SurfaceView mSurfaceView;

    private HttpGetUrl mHttpGetUrl = new HttpGetUrl();

    private String mConfStr;

    private String vodDefinitionList;
    private String liveLineList;
    /**
     * Selects which view initView creates and which live entry ParseLiveJson accepts. It is
     * compared case-insensitively with "TENCENT_CLOUD", "ALIYUN" or "ALBERIO".
     */
    private String currentLine = "TENCENT_CLOUD";
    private String curVodDefinition = "h";
    /**
     * Vendor of the chosen play entry; init uses it, not currentLine, to decide which IPlayer to
     * build and which view to pass.
     */
    private String mvendor;
    private String mCenterUrl;

    /**
     * Points back to this object so that the HttpGetUrl callbacks and switchLiveLine can reach
     * initialize, destroy and mbisreplay.
     */
    SuperPlayerImpl mSuperPlayerImpl;

    /**
     * Stays false until a live replay or line switch has run; while it is false, setLiveLineList
     * lets the order-0 WEBRTC entry set currentLine.
     */
    private boolean switchLine = false;

    // 观察者，SuperPlayerImpl 会把产生的事件通知出去
    SuperPlayerObserver mObserver = null;

    /**
     * Set when replay has no URL and must rebuild from scratch; the HttpGetUrl callback then
     * starts playback itself on the "TENCENT_CLOUD" line and clears the flag.
     */
    private boolean mbisreplay = false;
    private boolean mlive;

    /**
     * Chooses the live player class in init, and ParseLiveJson reads playUrls only when it is 0.
     */
    private int mNum = 0;

    private WmCloudVideoView wmCloudVideoView;


    /**
     * Takes its live/VOD mode from GloabalConfig after storing the configuration, so setConf must
     * run before getlive. A live session reports "0" to LogReport and VOD reports "1". VOD also
     * fixes currentLine to "TENCENT_CLOUD".
     */
    public SuperPlayerImpl(SuperPlayerObserver observer, String conf, Context context, WmCloudVideoView wmVideoView) {
        AndroidInfo.getInstance().setContext(context);
        String TAG = "SuperPlayerImpl:";

        // 初始化
        mObserver = observer;
        mSuperPlayerImpl = this;
        mActivityContext = context;
        mConfStr = conf;
        wmCloudVideoView = wmVideoView;
        switchLine = false;


        // An unparsable configuration is logged and reported, but construction goes on with
        // mConfObj left null and whatever GloabalConfig already holds.
        try {
            mConfObj = new JSONObject(mConfStr);
            GloabalConfig.getInstance().setConf(mConfStr);
        }catch (Exception e){
            LogReport.getInstance().ReportLogError(e.toString());
            Log.e(GloabalConfig.MainTag + TAG, "SuperPlayerImpl:" + e.toString());
        }
        mlive = GloabalConfig.getInstance().getlive();
        if(true == mlive)
        {
            mCurrentPlayType = SuperPlayerDef.PlayerType.LIVE;
            LogReport.getInstance().setmlive("0");
        }else{
            mCurrentPlayType = SuperPlayerDef.PlayerType.VOD;
            currentLine = "TENCENT_CLOUD";
            LogReport.getInstance().setmlive("1");
            LogReport.getInstance().setCurrentLiveLine(currentLine);
        }

        mCenterUrl = GloabalConfig.getInstance().GetUrl();
        Log.d(GloabalConfig.MainTag + TAG,  String.format("centerurl:%s",mCenterUrl));

        // Ends by firing the asynchronous center request, so the player does not exist yet when
        // the constructor returns.
        SuperPlayerImplInit();
    }

    /**
     * Shared first step for construction, replay and switchLiveLine: it refreshes the device and
     * network details in LogReport, marks the player stopped and resets the dot marks. It then
     * requests mCenterUrl with mHttpGetUrl, whose callback finishes the setup.
     */
    private void SuperPlayerImplInit(){
        String netType = NetUtil.getDeviceSolution(mActivityContext);
        LogReport.getInstance().setContext(mActivityContext);
        LogReport.getInstance().setResolution(netType);

        String memory = NetUtil.getRAMTotalMemorySize(mActivityContext);
        LogReport.getInstance().setDeviceMen(memory);


        netType = NetUtil.GetNetStateStr(mActivityContext);
        LogReport.getInstance().setNetType(netType);

        setOAID();

        // Kept true until callObserverOnInit reports success or play is called.
        GloabalConfig.getInstance().setPlayerStop(true);
        setDotMarks("","");
        HttpURLClient.getInstance().get(mCenterUrl, mHttpGetUrl);
    }

    /**
     * Gives the device a persistent identifier. The first run stores
     * Build.BRAND-Build.MODEL-currentMillis under "oaid" in the private "wmsp" preferences; later
     * runs reuse the stored value. Either way the value is copied into GloabalConfig.
     */
    private void setOAID(){
        SharedPreferences sp = mActivityContext.getSharedPreferences("wmsp", Context.MODE_PRIVATE);
        String value = sp.getString("oaid" , "");
        if(value.equalsIgnoreCase("")){
            Date date = new Date();
            long time = date.getTime();
            String sTime = Build.BRAND + "-" + Build.MODEL + "-"+  time;
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("oaid" , sTime);
            // commit writes synchronously, so the identifier is on disk before it is published.
            editor.commit();
            GloabalConfig.getInstance().setOaid(sTime);
        }else{
            GloabalConfig.getInstance().setOaid(value);
        }
    }

    /**
     * Replaces every child of the container with a fresh view for currentLine: a TXCloudVideoView
     * for "TENCENT_CLOUD", and a SurfaceView or WsWebRTCSurfaceView held in mSurfaceView for
     * "ALIYUN" or "ALBERIO". For any other line the container is left as it was.
     */
    private void initView(WmCloudVideoView wmCloudVideoView){
        if(currentLine.equalsIgnoreCase("TENCENT_CLOUD")){
            mTXCloudVideoView  = new TXCloudVideoView(mActivityContext);

            wmCloudVideoView.removeAllViews();
            wmCloudVideoView.removeView(mTXCloudVideoView);
            wmCloudVideoView.addView(mTXCloudVideoView);

        }else if(currentLine.equalsIgnoreCase("ALIYUN")){
            SurfaceView surfaceView = new SurfaceView(mActivityContext);
            mSurfaceView = surfaceView;

            wmCloudVideoView.removeAllViews();
            wmCloudVideoView.removeView(surfaceView);
            wmCloudVideoView.addView(surfaceView);


        }else if(currentLine.equalsIgnoreCase("ALBERIO")){
            WsWebRTCSurfaceView surfaceView = new WsWebRTCSurfaceView(mActivityContext);
            mSurfaceView = surfaceView;

            wmCloudVideoView.removeAllViews();
            wmCloudVideoView.removeView(surfaceView);
            wmCloudVideoView.addView(surfaceView);

        }
    }




    /**
     * Casts mActivityContext to Activity, so a non-Activity context throws ClassCastException. It
     * also needs mTXCloudVideoView to have been created by initView.
     */
    private void AdjustLayoutSize(){
        WindowManager wm = ((Activity)mActivityContext).getWindowManager();

        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;


        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                height,
                width);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mTXCloudVideoView.setLayoutParams(layoutParams);
    }


    /**
     * Runs init with the stored configuration and context once a parse has filled mUrl and
     * mvendor.
     */
    public void initialize() {
        init(mConfStr, mActivityContext, mTXCloudVideoView);
    }

    public static String getVersion() {
        return GloabalConfig.SdkVersion;
    }

    public static String getBuildCode() {
        return GloabalConfig.buildcode;
    }

    /**
     * Builds the player for the parsed addresses. The definition code from GloabalConfig ("h", "s"
     * or "l") replaces mUrl only when that definition's address is non-empty. A player already
     * registered in GloabalConfig is destroyed first. Live sessions choose the class by mvendor
     * and VOD always uses TcVod. The method returns true on every path; success or failure reaches
     * the caller only through onInit.
     */
    public boolean init(String cnf, Context activityContext, TXCloudVideoView videoView) {


        String clazzfy = GloabalConfig.getInstance().getclassfy();
        if (clazzfy.equals("h")) {
            if (!mhdPlayUrls.isEmpty())
            {
                mUrl = mhdPlayUrls;
            }
        }
        if (clazzfy.equals("s")) {
            if (!msdPlayUrls.isEmpty())
            {
                mUrl = msdPlayUrls;
            }
        }
        if (clazzfy.equals("l")) {
            if (!mldPlayUrls.isEmpty())
            {
                mUrl = mldPlayUrls;
            }
        }


        // LogReport and GloabalConfig receive the chosen URL before the player exists, so reports
        // made during creation already refer to it.
        LogReport.getInstance().setCurrPlayUrl(mUrl);

        GloabalConfig.getInstance().setsectionid(msectionid);

        LogReport.getInstance().ReportLogEnter();

        // Handles a repeated init: the previous player is looked up through GloabalConfig, so an
        // instance from an earlier SuperPlayerImpl is destroyed as well.
        if (null != GloabalConfig.getInstance().getmPlayer())
        {
            //重复初始化处理
            GloabalConfig.getInstance().getmPlayer().destroy();
            mIPlayer = null;
        }


        GloabalConfig.getInstance().setCentrUrl(mUrl);

        if (true == mlive)
        {
            if(null!=mvendor && mvendor.equals("TENCENT_CLOUD")){
                Log.d(TAG,"use:webrtc,tcwebrtc");
                // mNum 0 builds tcwebrtc, and 1 or 2 builds tcLbLive.
                if(mNum==0){
                    mIPlayer = new tcwebrtc(mObserver);
                }else if(1==mNum || 2==mNum){
                    mIPlayer = new tcLbLive(mObserver);
                }

            }else if(null!=mvendor && mvendor.equals("ALBERIO")){
                // For ALBERIO, the HttpDNS IP, if one is set, replaces the host before the player
                // sees the URL.
                mUrl = handlePlayUrl(mUrl);

                // handlePlayUrl may have rewritten the host, so the stored and reported URLs are
                // updated to match.
                GloabalConfig.getInstance().setCentrUrl(mUrl);
                LogReport.getInstance().setCurrPlayUrl(mUrl);
                mIPlayer = new WSYPlayer(mObserver);

            }else if(null!=mvendor && mvendor.equals("ALIYUN")){
                // "ALIYUN" returns here before any player is built, so neither callObserverOnInit
                // nor setmPlayer runs for it.
                GloabalConfig.getInstance().setCentrUrl(mUrl);
                LogReport.getInstance().setCurrPlayUrl(mUrl);
                return true;
            }
        } else {
            Log.d(TAG,"use:TcVod");
            mIPlayer = new TcVod(mObserver);
        }

        // The URL is set before init, so the player has its address when it sets up.
        mIPlayer.setPlayURL(mUrl);

        boolean result = false;
        // Only a "TENCENT_CLOUD" vendor gets the TXCloudVideoView; every other vendor, VOD
        // included, gets mSurfaceView from initView.
        if(null!=mvendor && mvendor.equals("TENCENT_CLOUD")){
            result = mIPlayer.init(mConfStr, activityContext, mTXCloudVideoView);
        }else{
            result = mIPlayer.init(mConfStr, activityContext,mSurfaceView);
        }
        // Registered globally even when init failed, so the next init or destroy can find and
        // release it.
        GloabalConfig.getInstance().setmPlayer(mIPlayer);
        if (result) {
            callObserverOnInit(true, "success");
        }else{
            callObserverOnInit(false, "init player failed");
        }

        return true;
    }

    // 使用 HttpDNS 解析出的 IP 替换播放地址的域名
    private String handlePlayUrl(String url){
        try{
            if(!GloabalConfig.getInstance().getIpFromWsHttpDns().equalsIgnoreCase("")){
                String[] mm = url.split("https://");
                url = "http://"+GloabalConfig.getInstance().getIpFromWsHttpDns()+"/" +mm[1];
            }
            // The IP is cleared after one use, so a later init needs a fresh lookup through
            // handleHttpDns.
            GloabalConfig.getInstance().setIpFromWsHttpDns("");
        }catch (Exception e){
            e.printStackTrace();
        }
        return url;
    }




    /**
     * Sends the reply to the live or VOD parser. On failure it posts a failed onInit to the main
     * looper and reports the raw reply; on success it leaves the next steps to HttpGetUrl.
     */
    private boolean PraseJson(String info){
        boolean bsuccess;
        if(true == mlive){
            bsuccess = ParseLiveJson(info);
        }else{
            bsuccess = ParseVodJson(info);
        }

        if(!bsuccess){
            Handler handler = new Handler(mActivityContext.getApplicationContext().getMainLooper());
            Runnable runnable=new Runnable(){
                @Override
                public void run() {
                    callObserverOnInit(false,"failed:get playurl error.");
                }
            };
            handler.post(runnable);
            String msg = "get playeurll failed." + info;
            LogReport.getInstance().ReportLogError(msg);
        }

        return  bsuccess;
    }

    /**
     * Besides notifying the observer, it clears the refresh and switch-line flags that replay and
     * switchLiveLine set. A success also marks the player as running. Every center-request outcome
     * should pass through here, or later switches stay blocked.
     */
    public void callObserverOnInit(boolean result, String status) {
        mObserver.onInit(result, status);
        GloabalConfig.getInstance().setRefresh(false);
        GloabalConfig.getInstance().setSwitchLine(false);
        if (true == result)
        {
            GloabalConfig.getInstance().setPlayerStop(false);
        }

    }


    /**
     * Builds a JSON array of the WEBRTC lines only. Example: two entries give
     * [{"key":"TENCENT_CLOUD","definitions":["h"]},{"key":"ALBERIO","definitions":["h"]}]. With no
     * WEBRTC entries there is no comma to trim, and the result is "[]".
     */
    private void  setLiveLineList(JSONArray playUrls){
        // The list is assembled as text: each WEBRTC entry adds a fastjson-serialised map followed
        // by a comma, and the last comma is cut before "]" is appended.
        int length = playUrls.length();
        String tmpUrlList = "[";
        String re;

        try {
            for (int i = 0; i < length; i++) {
                JSONObject urlobj = playUrls.getJSONObject(i);
                if(  urlobj.get("vf").equals("WEBRTC")){
                    // The order value is cast to Integer; a non-integer order throws
                    // ClassCastException, which this catch does not take, and ParseLiveJson's
                    // catch then returns false.
                    if((Integer)urlobj.get("order") == 0){
                        // Only the first session takes the order-0 vendor as its line, so a line
                        // chosen by switchLiveLine survives the new center reply.
                        if(!switchLine){
                            setCurrentLine(urlobj.get("vendor").toString());
                            LogReport.getInstance().setCurrentLiveLine(urlobj.get("vendor").toString());
                            System.out.println("直播首次进入房间使用默认线路："+urlobj.get("vendor").toString());
                        }

                    }

                    HashMap playInfo = new HashMap();
                    playInfo.put("key",urlobj.get("vendor"));
                    playInfo.put("definitions",new String[]{"h"});

                    tmpUrlList = tmpUrlList + JSON.toJSONString(playInfo) + ",";
                }
            }

            int remo = tmpUrlList.lastIndexOf(',');
            if (remo != -1) {
                 re = tmpUrlList.substring(0, remo);
            }else{
                 re = tmpUrlList;
            }
            re = re + "]";
            liveLineList = re;
        }catch (JSONException e){
            e.printStackTrace();
        }
    }
    /**
     * Reads a live reply. Under data it requires sectionId and a non-empty playUrls. It records
     * the server clock offset, picks the WEBRTC entry for currentLine, then stores the first hd,
     * sd and ld URLs. Any exception returns false without a log report.
     */
    private boolean ParseLiveJson(String info){
        String keyData = "data";


        try {
            JSONObject jbb = new JSONObject(info);
            if(jbb.has(keyData))
            {
                JSONObject data = jbb.getJSONObject(keyData);

                if(data.has("sectionId"))
                {
                    String sectionId = data.getString("sectionId");
                    msectionid = sectionId;
                    GloabalConfig.getInstance().setsectionid(msectionid);
                }else{
                    String msg = "result has no sectionId "+ info;
                    LogReport.getInstance().ReportLogError(msg);
                    return false;
                }

                clockFixed(data);

                if (data.has("playUrls")) {
                    JSONArray playUrls = data.getJSONArray("playUrls");
                    int length = playUrls.length();

                    // An empty playUrls array is an error, and mUrl keeps its previous value.
                    if (length <= 0)
                    {
                        String msg = "playUrls length is 0"+ info;
                        LogReport.getInstance().ReportLogError(msg);
                        return false;
                    }

                    if(mNum==0){
                        setLiveLineList(playUrls);

                        // Scans for the first WEBRTC entry whose vendor equals currentLine,
                        // ignoring case. mvendor is overwritten on every step, so after a match it
                        // holds the matched vendor. Reaching the last index without a match
                        // reports error 60001 to the observer and fails. A match on the last index
                        // breaks before that check.
                        for (int j=0;j<length;j++){
                            JSONObject recieverJObject=playUrls.getJSONObject(j);
                            mvendor = recieverJObject.getString("vendor");
                            if(recieverJObject.get("vf").equals("WEBRTC")){
                                if(mvendor.equalsIgnoreCase(currentLine)){
                                    mUrl = recieverJObject.getString("url");
                                    break;
                                }
                            }

                            if(j==(length-1)){
                                String msg = "result has no currentLine "+ currentLine + " result:" +info;
                                LogReport.getInstance().ReportLogError(msg);
                                mObserver.onError(60001,"cannot find line:"+currentLine);
                                return false;
                            }
                        }
                    }


                } else {
                    String msg = "result has no playUrls "+ info;
                    LogReport.getInstance().ReportLogError(msg);
                    return false;
                }


                // The definition arrays are optional; a missing or empty array keeps the previous
                // address for that definition.
                if (data.has("hdPlayUrls")) {
                    JSONArray hdurl = data.getJSONArray("hdPlayUrls");
                    if (hdurl.length() != 0) {
                        mhdPlayUrls =  hdurl.getJSONObject(0).getString("url");
                    }
                }

                if (data.has("sdPlayUrls")) {
                    JSONArray sdurl = data.getJSONArray("sdPlayUrls");
                    if (sdurl.length() != 0) {
                        msdPlayUrls =  sdurl.getJSONObject(0).getString("url");
                    }
                }

                if (data.has("ldPlayUrls")) {
                    JSONArray ldurl = data.getJSONArray("ldPlayUrls");
                    if (ldurl.length() != 0) {
                        mldPlayUrls =  ldurl.getJSONObject(0).getString("url");
                    }
                }

            }else{
                String msg = "result has no data "+ info;
                LogReport.getInstance().ReportLogError(msg);
                return false;
            }
        }catch (Exception e){
            return false;
        }

        return true;
    }
    /**
     * Reads a VOD reply, which, unlike live, also requires roomId. The first playUrls entry gives
     * mUrl and mvendor, and the optional videoMarks array feeds the dot marks.
     */
    private boolean ParseVodJson(String info){
        String keyData = "data";

        try {
            JSONObject jbb = new JSONObject(info);
            if(jbb.has(keyData))
            {

                JSONObject data = jbb.getJSONObject(keyData);
                if(data.has("roomId")) {
                    String roomId = data.getString("roomId");
                    GloabalConfig.getInstance().setroomId(roomId);
                }else{
                    String msg = "result has no roomId "+ info;
                    LogReport.getInstance().ReportLogError(msg);
                    return false;
                }


                if(data.has("sectionId"))
                {
                    String sectionId = data.getString("sectionId");
                    msectionid = sectionId;
                    GloabalConfig.getInstance().setsectionid(msectionid);

                }else{
                    String msg = "result has no sectionId "+ info;
                    LogReport.getInstance().ReportLogError(msg);
                    return false;
                }

                clockFixed(data);


                if (data.has("playUrls")) {
                    JSONArray playUrls = data.getJSONArray("playUrls");
                    if(playUrls.length() != 0) {
                        // Only index 0 is used; any further entries are ignored.
                        mUrl = playUrls.getJSONObject(0).getString("url");
                        mvendor =  playUrls.getJSONObject(0).getString("vendor");
                    }else{
                        String msg = "playUrls has no urls "+ info;
                        LogReport.getInstance().ReportLogError(msg);
                        return false;
                    }
                } else {

                    String msg = "result has no playUrls "+ info;
                    LogReport.getInstance().ReportLogError(msg);
                    return false;
                }

                if (data.has("hdPlayUrls")) {
                    JSONArray hdurl = data.getJSONArray("hdPlayUrls");
                    if (hdurl.length() != 0) {
                        mhdPlayUrls =  hdurl.getJSONObject(0).getString("url");
                    }
                }

                if (data.has("sdPlayUrls")) {
                    JSONArray sdurl = data.getJSONArray("sdPlayUrls");
                    if (sdurl.length() != 0) {
                        msdPlayUrls =  sdurl.getJSONObject(0).getString("url");
                    }
                }

                if (data.has("ldPlayUrls")) {
                    JSONArray ldurl = data.getJSONArray("ldPlayUrls");
                    if (ldurl.length() != 0) {
                        mldPlayUrls =  ldurl.getJSONObject(0).getString("url");
                    }
                }

                if(data.has("videoMarks")){
                    handleDotMarks(data.getJSONArray("videoMarks"));
                }
            }else{
                String msg = "result has no data "+ info;
                LogReport.getInstance().ReportLogError(msg);
                return false;
            }
        }catch (Exception e){
            String msg = "ParseVodJson parse failed:"+ e.toString();
            LogReport.getInstance().ReportLogError(msg);
            return false;
        }

        return true;
    }

    /**
     * Records how far the server clock in data.timestamp is from the device clock, in
     * milliseconds. Offsets up to 10 minutes (600000 ms) count as 0. For example, server
     * 1000900000 against local 1000000000 gives diff 900000, which is kept. A missing or
     * non-numeric timestamp also sets 0.
     */
    private void clockFixed(JSONObject data){

        try {
            if (data.has("timestamp")) {
                Date date = new Date();
                long time = date.getTime();
                String timestamp = data.getString("timestamp");

                long ret = Long.parseLong(timestamp);
                long diff = ret - time;
                System.out.println("系统时间"+ret + " local:" + time + " diff:" +diff);
                if(Math.abs(diff) > 10*60*1000){
                    LogReport.getInstance().setTimeDiff(diff);
                }else{
                    LogReport.getInstance().setTimeDiff(0);
                }
            }else{
                LogReport.getInstance().setTimeDiff(0);
            }
        }catch (NumberFormatException ne){
            LogReport.getInstance().setTimeDiff(0);
        }catch (JSONException e){
            LogReport.getInstance().setTimeDiff(0);
        }

    }
    // 播放
    @Override
    public void play() {
        Log.i(TAG, mIPlayer +" play ");
        LogReport.getInstance().ReportLogPlay();
        // The stopped flag is cleared even when no player exists yet.
        GloabalConfig.getInstance().setPlayerStop(false);
        // Connection timing starts just before the player's play call, so it covers the player's
        // own start-up.
        if (null != mIPlayer)
        {
            LogReport.getInstance().ConnStartTime();
            mIPlayer.play();
        }
        Log.d(TAG,String.format("mUrl:%s",mUrl));
    }


    /**
     * Ends the watch-time count, reports the code and message, and forwards them to the observer
     * only when one is set.
     */
    private void onError(int code, String msg)
    {
        LogReport.getInstance().EndWatchTime();
        String sub = String.format("code:%d msg:%s",code,msg);
        LogReport.getInstance().ReportLogError(sub);

        if (null != mObserver){
            Log.e(TAG, String.format("onError:code:%d msg:%s",code,msg));
            mObserver.onError(code,msg);
        }
    }

    private String getPlayName() {
        return currentLine;
    }

    // 暂停
    @Override
    public void pause() {
        // The watch time ends and the pause is reported even without a player; the background
        // timer starts only when a player was paused.
        Log.i(TAG, mIPlayer +" pause ");
        LogReport.getInstance().ReportLogPaused();

        LogReport.getInstance().EndWatchTime();

        if (null != mIPlayer)
        {
            mIPlayer.pause();
            BackgroundTimer.getInstance().startTimer();
        }
    }

    // 恢复
    @Override
    public void resume() {
        Log.i(TAG, mIPlayer +" resume ");
        LogReport.getInstance().ReportLogPlayResumed();
        LogReport.getInstance().StartWatchTime();

        // Stops the timer that pause started, whether or not a player exists.
        BackgroundTimer.getInstance().stopTimer();

        if (null != mIPlayer)
        {
            mIPlayer.resume();
        }
    }

    // 停止
    @Override
    public void stop() {
        Log.i(TAG, mIPlayer +" stop ");
        // The stopped flag and the reports are set before the null check, so stop with no player
        // still marks the session stopped.
        GloabalConfig.getInstance().setPlayerStop(true);
        LogReport.getInstance().ReportLogPlayStop();
        LogReport.getInstance().EndWatchTime();

        BackgroundTimer.getInstance().stopTimer();

        if (null != mIPlayer)
        {
            mIPlayer.stop();
        }
    }

    // 销毁
    @Override
    public void destroy() {
        // The timer, quit report and watch-time end run before the null check, so destroy with no
        // player still does that bookkeeping.
        Log.i(TAG, mIPlayer +" start destroy ");

        BackgroundTimer.getInstance().stopTimer();

        LogReport.getInstance().ReportLogQuit();

        LogReport.getInstance().EndWatchTime();

        if(null==mIPlayer){
            return;
        }
        mIPlayer.destroy();

        Log.i(TAG, mIPlayer +" end destroy ");
        // Clearing the global reference too stops the next init from destroying this player a
        // second time.
        mIPlayer = null;
        GloabalConfig.getInstance().setmPlayer(mIPlayer);
    }

    // 重试
    @Override
    public void replay() {
        // Takes one of three paths. With no URL it marks mbisreplay and reruns the whole center
        // request. For VOD it asks the existing player to replay. For live it destroys the player
        // and reruns the center request, but only while neither the refresh nor the switch-line
        // flag is set.
        Log.i(TAG, mIPlayer +" replay ");
        if (mUrl == null || mUrl.isEmpty())
        {
            mbisreplay = true;
            SuperPlayerImplInit();
        }else{
            if(!mlive){
                if(null==mIPlayer){
                    return;
                }
                mIPlayer.rePlay();
            }else{

                Log.i(TAG, mIPlayer +" replay " + getLiveCurrentLine() + " RefreshFlag:" + (!GloabalConfig.getInstance().getRefresh() && !GloabalConfig.getInstance().getSwitchLine()));
                try {
                    if(!GloabalConfig.getInstance().getRefresh() && !GloabalConfig.getInstance().getSwitchLine())
                    {
                        GloabalConfig.getInstance().setRefresh(true);
                        GloabalConfig.getInstance().setSwitchLine(true);
                        // Set before the re-init so that setLiveLineList keeps the current line
                        // rather than falling back to the order-0 vendor.
                        switchLine = true;
                        destroy();
                        LogReport.getInstance().setcsip("-");
                        LogReport.getInstance().setCurrentLiveLine(getLiveCurrentLine());

                        // For "ALBERIO" a new HttpDNS lookup is started, then the calling thread
                        // blocks for 500 ms before the center request. handlePlayUrl later reads
                        // whatever IP has been stored by the time init runs.
                        if(getLiveCurrentLine().equalsIgnoreCase("ALBERIO")){
                            handleHttpDns(GloabalConfig.getInstance().getHttpdnsUrl());
                            Thread.sleep(500);
                        }

                        SuperPlayerImplInit();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

    }
    /**
     * "data" holds a JSON string, not an object, so it is parsed a second time. Only the string
     * "1" for openHttpDNS triggers the ALBERIO lookup. Failures are ignored.
     */
    public void handleHttpDns(String httpdnsUrl){
        // Clears the stored IP first, so a failed or disabled lookup leaves init using the plain
        // URL.
        GloabalConfig.getInstance().setIpFromWsHttpDns("");
        HttpURLClient.getInstance().requestHttpDns(httpdnsUrl, new HttpURLClient.OnHttpCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject wsLivejson = new JSONObject(response);
                    // A reply without data, or one that fails to parse, leaves the IP empty;
                    // errors from the request are ignored too.
                    if(!wsLivejson.has("data")){
                        return;
                    }
                    String wsLivedata = wsLivejson.getString("data");

                    JSONObject wsLivedataJson = new JSONObject(wsLivedata);

                    if(wsLivedataJson.has("openHttpDNS") && wsLivedataJson.getString("openHttpDNS").equals("1")){
                        HttpURLClient.getInstance().requestWSHttpDns(GloabalConfig.getInstance().getWsHttpdnsUrl());
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onError(String msg) {

            }
        });
    }

    // 切换清晰度
    @Override
    public void switchClassfy(String definition) {
        // Does nothing without a player. A definition whose address is empty, or a code other than
        // "h", "s" or "l", leaves mUrl unchanged but still records the code and triggers replay.
        Log.i(TAG, mIPlayer +" switchClassfy " + definition);
        if(null==mIPlayer){
            return;
        }
        setCurVodDefinitions(definition);

        if (definition.equals("h")) {
            if (!mhdPlayUrls.isEmpty())
            {
                mUrl = mhdPlayUrls;
                mIPlayer.setPlayURL(mUrl);
                LogReport.getInstance().setDefinition("h");
            }
        }
        if (definition.equals("s")) {
            if (!msdPlayUrls.isEmpty())
            {
                mUrl = msdPlayUrls;
                mIPlayer.setPlayURL(mUrl);
                LogReport.getInstance().setDefinition("s");
            }
        }
        if (definition.equals("l")) {
            if (!mldPlayUrls.isEmpty())
            {
                mUrl = mldPlayUrls;
                mIPlayer.setPlayURL(mUrl);
                LogReport.getInstance().setDefinition("l");
            }
        }

        LogReport.getInstance().setCurrPlayUrl(mUrl);
        // For VOD this restarts the existing player on the new URL. For live it destroys the
        // player and rebuilds it from a new center reply, where init picks the URL from
        // GloabalConfig's definition code.
        replay();
    }

    // 切换播放方式
    @Override
    public void switchPlayMode(SuperPlayerDef.PlayerMode playMode) {
        // 全屏 悬浮 窗口 之间切换
        if (mCurrentPlayMode == playMode)
        {
            return;
        }
        // Only the stored mode changes; no view or player is touched.
        mCurrentPlayMode = playMode;

    }

    // 设置view
    @Override
    public void setPlayerView( TXCloudVideoView txCloudVideoView) {
        if(null!=mIPlayer)
        {
            mIPlayer.setPlayerView(txCloudVideoView);
        }
    }

    // seek
    @Override
    public void seek(int seekPos) {
        Log.i(TAG, mIPlayer +" seek " +  seekPos);
        if(null==mIPlayer){
            return;
        }
        mIPlayer.seek(seekPos);
    }

    // 截图
    @Override
    public void snapshot() {
        Log.i(TAG, mIPlayer +" snapshot");
        if(null==mIPlayer){
            return;
        }
        mIPlayer.snapshot();
    }

    // 设置回放速率
    @Override
    public void setRate(float rate) {
        Log.i(TAG, mIPlayer +" setRate:" +  rate);
        if(null==mIPlayer){
            return;
        }
        mIPlayer.setRate(rate);
    }

    // 设置静音
    @Override
    public void setMute(boolean mute) {
        Log.i(TAG, mIPlayer +" setMute:" +  mute);
        if(null==mIPlayer){
            return;
        }
        mIPlayer.setMute(mute);
    }


    @Override
    public String getPlayURL() {
        return mUrl;
    }

    @Override
    public SuperPlayerDef.PlayerMode setPlayerMode(SuperPlayerDef.PlayerMode playerType) {
        mCurrentPlayMode = playerType;
        return mCurrentPlayMode;
    }

    @Override
    public SuperPlayerDef.PlayerMode getPlayerMode() {
        return mCurrentPlayMode;
    }

    @Override
    public SuperPlayerDef.PlayerState getPlayerState(){
        // With no player the state is END, whatever mCurrentPlayState holds.
        if(null==mIPlayer){
            return SuperPlayerDef.PlayerState.END;
        }
        return mCurrentPlayState;
    }

    @Override
    public SuperPlayerDef.PlayerType getPlayerType() {
        return mCurrentPlayType;
    }

    /**
     * Receives the center reply. Both outcomes are reposted to the main looper of the application
     * context, so parsing, view changes and observer calls run on that thread whatever thread
     * delivers the callback.
     */
    class HttpGetUrl implements HttpURLClient.OnHttpCallback {

        @Override
        public void onSuccess(final String res) {

            Handler handler = new Handler(mActivityContext.getApplicationContext().getMainLooper());
            Runnable runnable=new Runnable(){

                @Override
                public void run() {

                    try{
                        Log.d(TAG,"geturlresult:"+res);
                        JSONObject jb = new JSONObject(res);
                        // A reply without "code", or with a non-zero code, fails init at once and
                        // skips parsing.
                        if(!jb.has("code")){
                            String msg = String.format("no code key.centerurl:%s res:%s",mCenterUrl,res);
                            Log.e(TAG, "run: " + msg);
                            callObserverOnInit(false, msg);
                            LogReport.getInstance().ReportLogError(msg);
                            return;
                        }
                        int code = jb.getInt("code");
                        if(code != 0){
                            String msg = String.format("failed.reqcenterurlcode:%d centerurl:%s res:%s",code,mCenterUrl,res);
                            Log.e(TAG, "run: " + msg);
                            callObserverOnInit(false,msg);
                            LogReport.getInstance().ReportLogError(msg);
                            return;
                        }

                    }catch (Exception e){
                        // A reply that is not valid JSON is only logged here and then falls
                        // through to PraseJson, which fails on it and posts the failed onInit
                        // itself.
                        String msg = String.format("failed.reqcenterurl e:%s res:%s",e.toString(),res);
                        LogReport.getInstance().ReportLogError(msg);
                        Log.e(TAG, "run: " + msg);
                    }

                    // parse json
                    if(true == PraseJson(res)){
                        // The view must exist before initialize, because init passes
                        // mTXCloudVideoView or mSurfaceView to the player.
                        initView(wmCloudVideoView);
                        mSuperPlayerImpl.initialize();
                        // A rebuilt replay on "TENCENT_CLOUD" starts playback right away; on other
                        // lines mbisreplay stays set until a later reply on that line.
                        if(mSuperPlayerImpl.mbisreplay){
                            if(currentLine.equalsIgnoreCase("TENCENT_CLOUD")){
                                mIPlayer.setPlayURL(mUrl);
                                mIPlayer.play();
                                mSuperPlayerImpl.mbisreplay = false;
                            }
                        }
                    }

                }
            };
            handler.post(runnable);

        }

        @Override
        public void onError(final String error) {
            // A transport failure fails init, and the flags set by replay or switchLiveLine are
            // cleared through callObserverOnInit.
            Handler handler = new Handler(mActivityContext.getApplicationContext().getMainLooper());
            Runnable runnable=new Runnable(){
                @Override
                public void run() {
                    Log.e(TAG, "geturlerror:"+ error);
                    callObserverOnInit(false,"reqplayurlerror"+error);
                }
            };
            handler.post(runnable);

        }
    }


    @Override
    public void setObserver(SuperPlayerObserver observer) {
        mObserver = observer;
    }

    @Override
    public void ReportMsgLog(String msgName) {
        // Each reported message also restarts the watch-time count.
        LogReport.getInstance().ReportMsgLog(msgName);
        LogReport.getInstance().StartWatchTime();
    }

    @Override
    public String getLiveLineList() {
        return liveLineList;
    }

    @Override
    public void switchLiveLine(final String line) {
        Log.i(TAG, mIPlayer +" switchLiveLine " + line + " switchLiveLineFlag:" + (!GloabalConfig.getInstance().getRefresh() && !GloabalConfig.getInstance().getSwitchLine()));
        try {
            // The same guard as replay: a switch that arrives while one is still in progress is
            // dropped silently.
            if(!GloabalConfig.getInstance().getSwitchLine() && !GloabalConfig.getInstance().getRefresh())
            {
                GloabalConfig.getInstance().setRefresh(true);
                GloabalConfig.getInstance().setSwitchLine(true);
                    // The old player is released before currentLine changes, so its destroy report
                    // still names the old line.
                    mSuperPlayerImpl.destroy();

                    switchLine = true;
                    // The new line only takes effect through the next center reply. A line that
                    // the reply does not list as WEBRTC ends in error 60001 and a failed onInit.
                    setCurrentLine(line);

                    LogReport.getInstance().setcsip("-");

                     LogReport.getInstance().setCurrentLiveLine(getLiveCurrentLine());
                     if(getLiveCurrentLine().equalsIgnoreCase("ALBERIO")){
                           handleHttpDns(GloabalConfig.getInstance().getHttpdnsUrl());
                           Thread.sleep(500);
                     }

                    SuperPlayerImplInit();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getLiveCurrentLine() {
        return currentLine;
    }

    public void setCurrentLine(String line) {
        currentLine = line;
    }

    public void setCurVodDefinitions(String definitions) {
        curVodDefinition = definitions;
    }

    @Override
    public String getVodCurrentDefinition() {
        return curVodDefinition;
    }

    public void setVodDefinitionList(String vodDefinitionList) {
        this.vodDefinitionList = vodDefinitionList;
    }

    @Override
    public String getVodDefinitionList() {
        // A fixed list of the three codes that init and switchClassfy understand.
        return "[\"h\",\"s\",\"l\"]";
    }

    private HashMap dotMarkerJson;

    @Override
    public String getPlayDot() {
        // Serialised with fastjson, so it gives {"start":...,"end":...} with string offsets, or
        // "null" before any marks have been set.
        return JSON.toJSONString(dotMarkerJson);
    }

    /**
     * Scans the marks, taking status 1 as the start offset and status 2 as the end; later entries
     * overwrite earlier ones. For example, [{"status":1,"offset":30},{"status":2,"offset":95}]
     * gives start "30" and end "95". A missing offset becomes "-1".
     */
    private void handleDotMarks(JSONArray videoMarks){
        if(videoMarks!=null){
            int len = videoMarks.length();
            String start = "";
            String end = "";
            try{
                for (int i = 0; i < len; i++) {
                    JSONObject curObj = videoMarks.getJSONObject(i);
                    long status = -1;
                    long offset = -1;

                    if(curObj.has("status")){
                        status = curObj.getInt("status");
                    }

                    if(curObj.has("offset")){
                        offset = curObj.getInt("offset");
                    }

                    if(1 == status){
                        start = "" + offset;
                    }else if(2 == status){
                        end = "" + offset;
                    }

                }
            }catch (JSONException e){
                e.printStackTrace();
            }finally {
                // Runs even after a JSONException, so the offsets read before the failure are
                // still stored and reported.
                setDotMarks(start, end);
                LogReport.getInstance().setDotMarker(start, end);
                System.out.println("打点信息" + getPlayDot());
            }
        }
    }

    /**
     * Replaces the map rather than editing it, so each call leaves exactly the start and end keys.
     */
    private void setDotMarks(String start, String end){
        try{
            dotMarkerJson = new HashMap();
            dotMarkerJson.put("start", start);
            dotMarkerJson.put("end", end);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
