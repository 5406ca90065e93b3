/*
 * Builds and posts JSON analytics events for a video player from one shared LogReport instance.
 * Callers feed metrics through setters and timing helpers. Each Report method first calls InitLog
 * to rewrite the shared mJsobj tree and its four nested objects from those fields and from
 * GloabalConfig. It then stamps times, an event code and a running sequence number, serializes the
 * tree and passes the string to HttpURLClient.postJson with callbacks that ignore or only log the
 * outcome. Watch-time heartbeats form a small state machine: StartWatchTime sends the first beat
 * and starts WatchThread, which calls ReportWatchTime about every 30 seconds until EndWatchTime
 * stops it, and all timestamps are device milliseconds shifted by timeDiff.
 */
package com.zalsadex.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.zalsadex.SuperPlayerImpl;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LogReport {
    private static final String TAG = "wm:LogReport:";
    private Context mContext = null;
    private String mDefinition = "h";
    private String mlive = "0";  // 0:直播，1点播
    private String mDuration = "0";
    /**
     * Running counter shared by every event type. Each report pre-increments it, so the first
     * report carries what_seq 1, and an enter followed by a play carries 1 then 2. No shown method
     * resets it.
     */
    private int mSeq = 0;
    private int watchReportState = 3; //1 开始播放上报，2播放中心跳上报，3其他状态
    /**
     * Holds the heartbeat thread only between StartWatchTime creating it and EndWatchTime stopping
     * and clearing it. The null check in StartWatchTime keeps this field from starting a second
     * one.
     */
    private WatchThread mWThread = null;
    /**
     * Replaced by Resettrace_id only on the first beat of a watch session (state 1) and reused by
     * the later beats of that session. Other events get "-" from InitLog.
     */
    private String mTraceId = "-";  // 开始观看时生成的随机数
    /**
     * Sent as what_view_duration. For on-demand playback getCourseStatus parses it as a long, so
     * there it must hold text Long.parseLong accepts.
     */
    private String mCurrPlayTime = "0";
    private String mCurrPlayUrl = "-";
    private String mNetType = "-";
    private String mAppName;
    private String mDeviceMen = "-";
    private String mResolution = "";
    private String mPackageName;
    /**
     * Sent as what_to_pass on every event; setCurrentLiveLine replaces it.
     */
    private String currentLiveLine = "TENCENT_CLOUD";

    /**
     * WatchThread counts this in one-second sleeps, so a heartbeat comes roughly every 30 seconds
     * plus the time each ReportWatchTime call takes.
     */
    private final int REPORT_DELAY_SECOND = 30;              // 上报周期
    /**
     * Multiplied by 1000 and compared with the millisecond gap between heartbeats; a gap above
     * 60000 drops that beat.
     */
    private final int REPORT_TIMEOUT_SECOND = 60;  // 上报超时时间
    private String mReqUrl;
    /**
     * mJsobj is the outgoing event. The four objects below are nested into it by reference, so
     * keys put into them after they are attached still appear when mJsobj is serialized.
     */
    private JSONObject mJsobj;
    private JSONObject mwhen_reserve;
    private JSONObject mwhere_reserve;
    private JSONObject mbusiness_message;
    private JSONObject mwhat_reserve;
    /**
     * Adjusted start of a connection attempt. While it is 0, ConnStartTime has not run and
     * SuccessTimeEnd reports "-".
     */
    private long mConnStartTime = 0L;

    /**
     * Added to device clock readings everywhere this class takes a timestamp; set from outside
     * through setTimeDiff.
     */
    private long timeDiff = 0L;
    private long mServerTime = 0L;//服务器时间
    /**
     * Adjusted time of the previous heartbeat, which ReportWatchTime uses to compute
     * what_interval.
     */
    private long lastReportTime = 0L;

    /**
     * Set by setDotMarker and compared with the playback time in getCourseStatus.
     */
    private long startMarker = 0L;
    private long endMarker = 0L;

    // what_reserve
    private String mafdelay = "-";
    /**
     * These metric strings default to "-" and InitLog copies them into what_reserve on every
     * event. A setter therefore takes effect on the next report, and the value stays until it is
     * set again.
     */
    private String mapckl = "-";
    private String mapckrcv = "-";
    private String maspeed = "-";
    private String mvolume = "-";
    private String mvrecfrdelay = "-";
    private String mvfRenDelay = "-";
    private String mvpplost = "-";
    private String mdfps = "-";
    private String mdavfps = "-";
    private String mrfps = "-";
    private String mvrrecv = "-";
    private String mvrdrop = "-";
    private String mtlfrozentm = "-";
    private String mfrozenrate = "-";
    private String mfrzncnt = "-";
    private String mvbtrate = "-";
    private String mvfrdecod = "-";
    private String mvfrdrop = "-";
    private String mvfrcv = "-";
    private String mvpktlst = "-";
    private String mvpktrcv = "-";
    private String mwidth = "-";
    private String mhight = "-";
    private String mavbt = "-";
    private String mppdelay = "-";
    private String mapkl = "-";
    private String mapkr = "-";
    private String mcntime = "-";
    private String mrtt = "-";

    /**
     * Filled only by setwifipower(String) and sent as what_netpower. getwifipower reads the RSSI
     * itself and does not store it here.
     */
    private String mnetpower = "-";
    private String mseiclock = "-";
    private String mcsip = "-";
    private String mcpu_ur = "-";
    private String mmem_ur = "-";
    /**
     * setseiclock fills mSeiTime and mCurTime. ReportMsgLog overwrites mSeiTime with its own
     * adjusted timestamp.
     */
    private long mSeiTime = 0L;

    private long mCurTime = 0L;

    /**
     * Lets the inner WatchThread call back into the enclosing instance.
     */
    private LogReport mLogReport = this;

    /**
     * Records the adjusted start of a connection. Pair it with SuccessTimeEnd, which turns the
     * elapsed gap into mcntime.
     */
    public synchronized void ConnStartTime(){
        mConnStartTime = new Date().getTime() + timeDiff;
    }

    /**
     * Both readings carry timeDiff, so it cancels out. With timeDiff 500, a start at device time
     * 1000 stores 1500, and an end at device time 1800 gives 1800 - 1500 + 500 = 800 ms.
     */
    public synchronized void SuccessTimeEnd(){
        if (0 == mConnStartTime){
            mcntime = "-";
            return;
        }
        long SuccessTime = new Date().getTime()  - mConnStartTime + timeDiff;
        mcntime = String.format("%d",SuccessTime);
    }

    /**
     * Reads the music stream volume from the system audio service. If setContext has not been
     * called, it returns 1 instead.
     */
    public synchronized int getaudiovolume(){
        if (null == mContext){
            return 1;
        }
        AudioManager audioManager = (AudioManager)mContext. getSystemService(mContext.AUDIO_SERVICE);
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Returns the RSSI of the current Wi-Fi connection in dBm. It uses mContext directly, so
     * setContext must have run first.
     */
    public synchronized int getwifipower(){
        WifiManager wm = (WifiManager)mContext.getSystemService(mContext.WIFI_SERVICE);
        WifiInfo wi = wm.getConnectionInfo();
        return wi.getRssi();
    }

    public synchronized void setContext(Context context) {
        mContext = context;
    }

    /**
     * Chooses the report endpoint once from the dev setting. "test" selects the test host, while
     * "stage" and any other value select the same non-test host. GloabalConfig must be usable when
     * the instance is first created, and the JSON objects made here are reused for every event.
     */
    private LogReport() {
        String dev = GloabalConfig.getInstance().getDev();
        if(dev.equals("test"))
            mReqUrl = "https://test-data.analytics.example/a.gif?wm-data-name=wmdata&form_type=json";
        else if(dev.equals("stage"))
            mReqUrl = "https://data.analytics.example/a.gif?wm-data-name=wmdata&form_type=json";
        else
            mReqUrl = "https://data.analytics.example/a.gif?wm-data-name=wmdata&form_type=json";
        mJsobj = new JSONObject();
        mwhen_reserve = new JSONObject();
        mwhere_reserve = new JSONObject();
        mbusiness_message = new JSONObject();
        mwhat_reserve = new JSONObject();
    }

    /**
     * Initialization-on-demand holder: the instance is built when getInstance first touches
     * Holder, and class initialization runs that construction once even with concurrent callers.
     */
    static private class Holder {
        static private LogReport instance = new LogReport();
    }

    static public LogReport getInstance() {
        return Holder.instance;
    }

    /**
     * True only when str is one or more characters 0-9, so an empty string, a sign or a decimal
     * point gives false. A null str throws.
     */
    public boolean isNumeric(String str){
        Pattern pattern = Pattern.compile("[0-9]+");
        Matcher isNum = pattern.matcher(str);
        if( !isNum.matches() ){
            return false;
        }
        return true;
    }

    /**
     * Sent as when_vlt in when_reserve on the next event.
     */
    public void setDuration(String dr){
        mDuration = dr;
    }

    /**
     * Only the exact string "0" selects the live branches in InitLog (webrtc, room id as content)
     * and getCourseStatus. Any other value is treated as on-demand.
     */
    public void setmlive(String strlive){
        mlive = strlive;
    }

    public void setafdelay(String value){
        mafdelay = value;
    }

    public void setapckl(String value){
        mapckl = value;
    }

    public void setapckrcv(String value){
        mapckrcv = value;
    }

    public void setaspeed(String value){
        maspeed = value;
    }

    public void setvolume(String value){
        mvolume = value;
    }

    public void setvrecfrdelay(String value){
        mvrecfrdelay = value;
    }

    public void setvfRenDelay(String value){
        mvfRenDelay = value;
    }

    public void setvpplost(String value){
        mvpplost = value;
    }

    public void setdfps(String value){
        mdfps = value;
    }

    public void setdavfps(String value){
        mdavfps = value;
    }

    public void setrfps(String value){
        mrfps = value;
    }

    public void setvrrecv(String value){
        mvrrecv = value;
    }

    public void setvrdrop(String value){
        mvrdrop = value;
    }

    public void settlfrozentm(String value){
        mtlfrozentm = value;
    }

    public void setFrozenRate(String frozenRate){
        mfrozenrate = frozenRate;
    }

    public void setfrzncnt(String value){
        mfrzncnt = value;
    }

    public void setvbtrate(String value){
        mvbtrate = value;
    }

    public void setvfrdecod(String value){
        mvfrdecod = value;
    }

    public void setvfrdrop(String value){
        mvfrdrop = value;
    }

    public void setvfrcv(String value){
        mvfrcv = value;
    }

    public void setvpktlst(String value){
        mvpktlst = value;
    }

    public void setvpktrcv(String value){
        mvpktrcv = value;
    }

    public void setwidth(String value){
        mwidth = value;
    }

    public void sethight(String value){
        mhight = value;
    }

    public void setavbt(String value){
        mavbt = value;
    }

    public void setppdelay(String value){
        mppdelay = value;
    }

    public void setapkl(String value){
        mapkl = value;
    }

    public void setapkr(String value){
        mapkr = value;
    }

    public void setcntime(String value){
        mcntime = value;
    }

    public void setrtt(String value){
        mrtt = value;
    }

    public void setwifipower(String value){
        mnetpower = value;
    }

    /**
     * Ignores input that is not all digits, so "" or "-5" leave the previous values. For "123456"
     * it stores 123456 in mSeiTime and stamps mCurTime with the adjusted current time. InitLog
     * sends mseiclock, which this method does not change.
     */
    public synchronized void setseiclock(String seiclock){
        if (false == isNumeric(seiclock)){
            return;
        }
        mSeiTime = Long.parseLong(seiclock);
        mCurTime = new Date().getTime() + timeDiff;
    }

    public synchronized void setcsip(String value){
        mcsip = value;
    }

    /**
     * Formats usage with exactly four decimals, so 0.5 becomes "0.5000". DecimalFormat uses the
     * default locale, so the decimal separator can be a comma. The result is also cached in
     * mcpu_ur, but InitLog sets that to "-" before each event.
     */
    public synchronized String getcpuur(){
        float cpuur = AndroidInfo.getInstance().getCpuUsed();
        DecimalFormat df = new DecimalFormat("0.0000");
        String p =df.format(cpuur);
        mcpu_ur = p;
        return p;
    }

    /**
     * Uses the same formatting as getcpuur. InitLog calls it on every event, so what_mem_ur is
     * sampled fresh each time.
     */
    public synchronized String getmemur(){
        float memur = AndroidInfo.getInstance().getmem_use_ur();
        DecimalFormat df = new DecimalFormat("0.0000");
        String p =df.format(memur);
        mmem_ur = p;
        return p;
    }

    /**
     * Rewrites every key of the shared event tree from current fields and GloabalConfig. It resets
     * per-event keys such as what_loadtime, what_reason, what_co, what_interval and trace_id to
     * their defaults, so one report's extras do not carry into the next. An exception stops the
     * rebuild at that point and is only logged, leaving the remaining keys from the previous
     * event.
     */
    public synchronized void InitLog() {
        try {
            // The time keys set here are placeholders; each Report method overwrites all three
            // with its own timestamp.
            long et = new Date().getTime() + timeDiff;
            mJsobj.put("event_time", String.format("%d",et));
            mJsobj.put("start_time", String.format("-"));
            mJsobj.put("end_time", String.format("-"));
            mJsobj.put("application_type", "app");
            mwhen_reserve.put("when_vlt", mDuration);
            mJsobj.put("when_reserve", mwhen_reserve);
            String mid = GloabalConfig.getInstance().getmid();
            mJsobj.put("mid", mid);
            mJsobj.put("uid", "-");
            mJsobj.put("ssid", "-");
            mJsobj.put("process_id", "-");
            mJsobj.put("trace_id", "-");
            String brand = Build.BRAND; // 手机厂商
            mJsobj.put("device_name", brand);
            String moduel = Build.MODEL; // 机型
            mJsobj.put("device_type", moduel);
            mJsobj.put("device_resolution",mResolution);
            mJsobj.put("platform_type", "mobile");
            mJsobj.put("device_mem", mDeviceMen);
            mJsobj.put("net_status", mNetType);
            mJsobj.put("turist_id", "-");
            mJsobj.put("who_reserve", "-");
            mJsobj.put("os", "android");
            String os = Build.VERSION.RELEASE;  // android系统版本号
            mJsobj.put("os_version", os);
            mJsobj.put("env_type","-");
            mJsobj.put("env_version","-");
            mJsobj.put("url","-");
            mJsobj.put("sdk",GloabalConfig.SdkVersion);
            // where_reserve
            mwhere_reserve.put("where_url", mCurrPlayUrl);
            mwhere_reserve.put("where_vr", mDefinition);
            // mlive "0" selects webrtc here and the room id as content below. Any other value
            // selects hls and the video id.
            if( true == mlive.equals("0")){
                mwhere_reserve.put("where_vf", "webrtc");
            }else{
                mwhere_reserve.put("where_vf", "hls");
            }
            mwhere_reserve.put("where_to_sip", "-");
            mJsobj.put("where_reserve", mwhere_reserve);

            String appVersion = GloabalConfig.getInstance().getappversion();
            mJsobj.put("application_version", appVersion);
            String product_type = GloabalConfig.getInstance().getclasstype();
            mJsobj.put("product_type", product_type);
            mJsobj.put("business_type", "zb");
            mJsobj.put("cur_page_info", "zbj-md-ed");
            if( true == mlive.equals("0")){
                mJsobj.put("content", GloabalConfig.getInstance().getroomId());
            }else{
                mJsobj.put("content", GloabalConfig.getInstance().getvideoId());
            }

            mJsobj.put("pre_page_info", "-");
            mbusiness_message.put("zb_to_mid", "-");
            String roletype = GloabalConfig.getInstance().getrole();
            mbusiness_message.put("zb_role_type", roletype);
            // business_message is attached before its last three keys are put. They still reach
            // the output because mJsobj holds this same object.
            mJsobj.put("business_message", mbusiness_message);
            mbusiness_message.put("mthid", GloabalConfig.getInstance().getmthid());
            mbusiness_message.put("childid", GloabalConfig.getInstance().getchlid());
            mbusiness_message.put("grpid", GloabalConfig.getInstance().getgrpid());
            mJsobj.put("project_no", "10001-dk-zb-app-zbj");
            // what_reserve
            mwhat_reserve.put("what_app_id", "id_androidplayer");
            mwhat_reserve.put("what_room_id", GloabalConfig.getInstance().getroomId());
            mwhat_reserve.put("what_cid", GloabalConfig.getInstance().getclassId());
            mwhat_reserve.put("what_code", GloabalConfig.getInstance().getcode());
            mwhat_reserve.put("what_useragent", "-");
            mwhat_reserve.put("what_reason", "-");
            mwhat_reserve.put("what_live", mlive);
            // Placeholder; every Report method overwrites it with the next mSeq value.
            mwhat_reserve.put("what_seq", "0");  // 自增变量
            mwhat_reserve.put("what_en", "0");
            mwhat_reserve.put("what_co", "-");
            mwhat_reserve.put("what_desc", "-");
            mwhat_reserve.put("what_to_pass", currentLiveLine);
            String mthid = GloabalConfig.getInstance().getsectionid();
            mwhat_reserve.put("what_sectionid", mthid);
            mwhat_reserve.put("what_afdelay", mafdelay);
            mwhat_reserve.put("what_apckl", mapckl);
            mwhat_reserve.put("what_apckrcv", mapckrcv);
            mwhat_reserve.put("what_aspeed", maspeed);
            mwhat_reserve.put("what_volume", mvolume);
            mwhat_reserve.put("what_vrecfrdelay", mvrecfrdelay);
            mwhat_reserve.put("what_vfrendelay", mvfRenDelay);
            mwhat_reserve.put("what_vpplost", mvpplost);
            mwhat_reserve.put("what_dfps", mdfps);
            mwhat_reserve.put("what_davfps", mdavfps);
            mwhat_reserve.put("what_rfps", mrfps);
            mwhat_reserve.put("what_vrrecv", mvrrecv);
            mwhat_reserve.put("what_vrdrop", mvrdrop);
            mwhat_reserve.put("what_tlfrozentm", mtlfrozentm);
            mwhat_reserve.put("what_frozenrate", mfrozenrate);
            mwhat_reserve.put("what_frzncnt", mfrzncnt);
            mwhat_reserve.put("what_vbtrate", mvbtrate);
            mwhat_reserve.put("what_vfrdecod", mvfrdecod);
            mwhat_reserve.put("what_vfrdrop", mvfrdrop);
            mwhat_reserve.put("what_vfrcv", mvfrcv);
            mwhat_reserve.put("what_vpktlst", mvpktlst);
            mwhat_reserve.put("what_vpktrcv", mvpktrcv);
            mwhat_reserve.put("what_width", mwidth);
            mwhat_reserve.put("what_height", mhight);
            mwhat_reserve.put("what_avbt", mavbt);
            mwhat_reserve.put("what_ppdelay", mppdelay);
            mwhat_reserve.put("what_apkl", mapkl);
            mwhat_reserve.put("what_apkr", mapkr);
            mwhat_reserve.put("what_cntime", mcntime);
            mwhat_reserve.put("what_rtt", mrtt);
            mwhat_reserve.put("what_netpower", mnetpower);
            mwhat_reserve.put("what_seiclock", mseiclock);
            mwhat_reserve.put("what_csip", mcsip);
            mwhat_reserve.put("what_loadtime", "-");
            // This builder always sends CPU usage as "-", while memory usage is sampled through
            // getmemur.
            mcpu_ur = "-";
            mmem_ur = getmemur();
            mwhat_reserve.put("what_cpu_ur", mcpu_ur);
            mwhat_reserve.put("what_mem_ur", mmem_ur);
            mwhat_reserve.put("what_buildcode", SuperPlayerImpl.getBuildCode());//构建号
            String appid = GloabalConfig.getInstance().getappId();
            mwhat_reserve.put("what_headers_happid", appid);// header 里的happid
            String sign = GloabalConfig.getInstance().getmSign();
            mwhat_reserve.put("what_headers_xwmvsign", sign);//header里的xwmvsign
            String ua = "id_androidplayer," + GloabalConfig.SdkVersion;
            mwhat_reserve.put("what_headers_xwmvua", ua);//header里的xwmvua
            String requrl = GloabalConfig.getInstance().GetUrl();
            mwhat_reserve.put("what_request_centerurl", requrl);//中心回包的host
            String oaid = GloabalConfig.getInstance().getOaid();
            mwhat_reserve.put("what_device_imei", oaid);//设备oaid
            mwhat_reserve.put("what_view_duration",mCurrPlayTime);
            mwhat_reserve.put("what_course_status","-");
            // what_client_time carries the raw, unshifted device clock only when timeDiff is
            // nonzero; otherwise it is "-". With timeDiff 2000 and device time 1000000, event_time
            // is 1002000 and what_client_time is 1000000.
            String client_time = "-";
            if (Math.abs(timeDiff) > 0) {
                client_time = ""+new Date().getTime();
            }
            mwhat_reserve.put("what_client_time",client_time);
            mwhat_reserve.put("what_interval","0");

            mJsobj.put("what_reserve", mwhat_reserve);
            mJsobj.put("event_type", "enter");
            mJsobj.put("how_reserve", "-");
        } catch (Exception e) {
            Log.d(TAG, String.format("InitLog:%s", e.toString()));
        }
    }
    /**
     * Makes a new decimal id from a Random seeded with the adjusted current millisecond, so two
     * calls in the same millisecond with the same timeDiff return the same id. Negative draws are
     * negated. The value read from trace_id is replaced before use; if that key were missing,
     * getString would throw and "" would be returned.
     */
    public String Resettrace_id() {
        try {
            String trace_id = mJsobj.getString("trace_id");
            long curtime = new Date().getTime() + timeDiff;
            Random rng = new Random(curtime);
            long rngid = rng.nextLong();
            if (rngid < 0) {
                rngid = rngid * (-1);
            }
            trace_id = String.format("%d", rngid);
            return trace_id;
        } catch (Exception e) {
            Log.d(TAG, String.format("InitLog:%s", e.toString()));
            return "";
        }
    }
    // 进入房间上报
    public synchronized void ReportLogEnter() {
        InitLog();
        // Stays empty if building fails, and the post below still runs with that empty body.
        String strReq = "";
        try {
            long et = new Date().getTime() + timeDiff;
            mJsobj.put("event_time", String.format("%d",et) );
            mJsobj.put("start_time", String.format("%d",et));
            mJsobj.put("end_time", String.format("%d",et));
            mwhat_reserve.put("what_en", "0");
            int curseq;
            // The pre-increment runs inside a synchronized method, so each event gets its own
            // number even when reports come from several threads.
            curseq = ++mSeq;
            mwhat_reserve.put("what_seq", String.format("%d",curseq));  // 自增
            mJsobj.put("event_type", "enter");
            strReq = mJsobj.toString();
        } catch (Exception e) {
            Log.d(TAG, String.format("ReportLogEnter:%s", e.toString()));
        }
        // The callbacks do nothing, so a failed delivery is neither retried nor reported to the
        // caller.
        HttpURLClient mHttpUrlClient = HttpURLClient.getInstance();
        mHttpUrlClient.postJson(mReqUrl, strReq, new HttpURLClient.OnHttpCallback() {
            @Override
            public void onSuccess(String json) {
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    /**
     * Follows the same steps with what_en "17" and event_type "load", plus what_loadtime from
     * curLoadtime. InitLog resets what_loadtime to "-" on the next event, so only this event
     * carries it.
     */
    public synchronized void ReportLoadTime(long curLoadtime) {
        InitLog();
        String strReq = "";
        try {
            long et = new Date().getTime() + timeDiff;
            mJsobj.put("event_time", String.format("%d",et));
            mJsobj.put("start_time", String.format("%d",et));
            mJsobj.put("end_time", String.format("%d",et));
            mwhat_reserve.put("what_en", "17");  // 17
            int curseq;
            curseq = ++mSeq;
            mwhat_reserve.put("what_seq", String.format("%d",curseq));  // 累加
            mwhat_reserve.put("what_loadtime", String.format("%d",curLoadtime));  // 加载时间
            mJsobj.put("event_type", "load");
            strReq = mJsobj.toString();
        } catch (Exception e) {
            Log.d(TAG, String.format("ReportLogEnter:%s", e.toString()));
        }
        HttpURLClient mHttpUrlClient = HttpURLClient.getInstance();
        mHttpUrlClient.postJson(mReqUrl, strReq, new HttpURLClient.OnHttpCallback() {
            @Override
            public void onSuccess(String json) {

            }

            @Override
            public void onError(String error) {
            }
        });
    }

    /**
     * Follows the same steps with what_en "2" and event_type "quit".
     */
    public synchronized void ReportLogQuit() {
        InitLog();
        String strReq = "";
        try {
            long et =new Date().getTime() + timeDiff;
            mJsobj.put("event_time", String.format("%d",et));
            mJsobj.put("start_time", String.format("%d",et));
            mJsobj.put("end_time", String.format("%d",et));
            mwhat_reserve.put("what_en", "2");  // 2
            int curseq;
            curseq = ++mSeq;
            mwhat_reserve.put("what_seq", String.format("%d",curseq));  // 累加
            mJsobj.put("event_type", "quit");
            strReq = mJsobj.toString();
        } catch (Exception e) {
            Log.d(TAG, String.format("ReportLogQuit:%s", e.toString()));
        }
        HttpURLClient mHttpUrlClient = HttpURLClient.getInstance();
        mHttpUrlClient.postJson(mReqUrl, strReq, new HttpURLClient.OnHttpCallback() {
            @Override
            public void onSuccess(String json) {
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    /**
     * Follows the same steps with what_en "1" and event_type "play".
     */
    public synchronized void ReportLogPlay() {
        InitLog();
        String strReq = "";
        try {
            long et =new Date().getTime() + timeDiff;
            mJsobj.put("event_time", String.format("%d",et));
            mJsobj.put("start_time", String.format("%d",et));
            mJsobj.put("end_time", String.format("%d",et));
            mwhat_reserve.put("what_en", "1");
            int curseq;
            curseq = ++mSeq;
            mwhat_reserve.put("what_seq", String.format("%d",curseq));  // 累加
            mJsobj.put("event_type", "play");
            strReq = mJsobj.toString();
        } catch (Exception e) {
            Log.d(TAG, String.format("ReportLogPlay:%s", e.toString()));
        }
        HttpURLClient mHttpUrlClient = HttpURLClient.getInstance();
        mHttpUrlClient.postJson(mReqUrl, strReq, new HttpURLClient.OnHttpCallback() {
            @Override
            public void onSuccess(String json) {
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    /**
     * Uses what_en "5" with event_type "play", so only the code separates this event from the
     * other play events.
     */
    public synchronized void ReportLogPaused() {
        InitLog();
        String strReq = "";
        try {
            long et =new Date().getTime() + timeDiff;
            mJsobj.put("event_time", String.format("%d",et));
            mJsobj.put("start_time", String.format("%d",et));
            mJsobj.put("end_time", String.format("%d",et));
            mwhat_reserve.put("what_en", "5");  // 5
            int curseq;
            curseq = ++mSeq;
            mwhat_reserve.put("what_seq", String.format("%d",curseq));  // 累加
            mJsobj.put("event_type", "play");
            strReq = mJsobj.toString();
        } catch (Exception e) {
            Log.d(TAG, String.format("ReportLogPaused:%s", e.toString()));
        }
        HttpURLClient mHttpUrlClient = HttpURLClient.getInstance();
        mHttpUrlClient.postJson(mReqUrl, strReq, new HttpURLClient.OnHttpCallback() {
            @Override
            public void onSuccess(String json) {
            }

            @Override
            public void onError(String error) {
            }
        });
    }
    /*
    连接成功通知
     */
    public synchronized void ReportLogConnectedSuccess() {
        InitLog();
        String strReq = "";
        try {
            long et =new Date().getTime() + timeDiff;
            mJsobj.put("event_time", String.format("%d",et));
            mJsobj.put("start_time", String.format("%d",et));
            mJsobj.put("end_time", String.format("%d",et));
            mwhat_reserve.put("what_en", "15");  // 15
            int curseq;
            curseq = ++mSeq;
            mwhat_reserve.put("what_seq", String.format("%d",curseq));  // 累加
            mwhat_reserve.put("what_seq", String.format("%d",curseq));
            mwhat_reserve.put("what_cntime", mcntime);  // 连接服务器时间
            mJsobj.put("event_type", "connect");
            strReq = mJsobj.toString();
        } catch (Exception e) {
            Log.d(TAG, String.format("ReportLogPlaySuccess:%s", e.toString()));
        }
        HttpURLClient mHttpUrlClient = HttpURLClient.getInstance();
        mHttpUrlClient.postJson(mReqUrl, strReq, new HttpURLClient.OnHttpCallback() {
            @Override
            public void onSuccess(String json) {
            }

            @Override
            public void onError(String error) {
            }
        });
    }
    /*
    连接失败通知
     */
    public synchronized void ReportLogConnectedFailed() {
        InitLog();
        String strReq = "";
        try {
            long et =new Date().getTime() + timeDiff;
            mJsobj.put("event_time", String.format("%d",et));
            mJsobj.put("start_time", String.format("%d",et));
            mJsobj.put("end_time", String.format("%d",et));
            mwhat_reserve.put("what_en", "16");  // 16
            int curseq;
            curseq = ++mSeq;
            mwhat_reserve.put("what_seq", String.format("%d",curseq));  // 累加
            mwhat_reserve.put("what_cntime", mcntime);  // 连接服务器时间
            mJsobj.put("event_type", "connect");
            strReq = mJsobj.toString();
        } catch (Exception e) {
            Log.d(TAG, String.format("ReportLogPlaySuccess:%s", e.toString()));
        }
        HttpURLClient mHttpUrlClient = HttpURLClient.getInstance();
        mHttpUrlClient.postJson(mReqUrl, strReq, new HttpURLClient.OnHttpCallback() {
            @Override
            public void onSuccess(String json) {
            }

            @Override
            public void onError(String error) {
            }
        });
    }
    /*
    播放成功
     */
    public synchronized void ReportLogPlaySuccess() {
        InitLog();
        String strReq = "";
        try {
            long et =new Date().getTime() + timeDiff;
            mJsobj.put("event_time", String.format("%d",et));
            mJsobj.put("start_time", String.format("%d",et));
            mJsobj.put("end_time", String.format("%d",et));
            mwhat_reserve.put("what_en", "4");  // 4
            int curseq;
            curseq = ++mSeq;
            mwhat_reserve.put("what_seq", String.format("%d",curseq));  // 累加
            mJsobj.put("event_type", "play");
            strReq = mJsobj.toString();
        } catch (Exception e) {
            Log.d(TAG, String.format("ReportLogPlaySuccess:%s", e.toString()));
        }
        HttpURLClient mHttpUrlClient = HttpURLClient.getInstance();
        mHttpUrlClient.postJson(mReqUrl, strReq, new HttpURLClient.OnHttpCallback() {
            @Override
            public void onSuccess(String json) {
            }

            @Override
            public void onError(String error) {
            }
        });
    }


    /* 播放失败
     */
    public synchronized void ReportLogPlayFailed() {
        InitLog();
        String strReq = "";
        try {
            long et =new Date().getTime() + timeDiff;
            mJsobj.put("event_time", String.format("%d",et));
            mJsobj.put("start_time", String.format("%d",et));
            mJsobj.put("end_time", String.format("%d",et));
            mwhat_reserve.put("what_en", "3");  // 3
            int curseq;
            curseq = ++mSeq;
            mwhat_reserve.put("what_seq", String.format("%d",curseq));  // 累加
            mJsobj.put("event_type", "play");
            strReq = mJsobj.toString();
        } catch (Exception e) {
            Log.d(TAG, String.format("ReportLogPlayFailed:%s", e.toString()));
        }
        HttpURLClient mHttpUrlClient = HttpURLClient.getInstance();
        mHttpUrlClient.postJson(mReqUrl, strReq, new HttpURLClient.OnHttpCallback() {
            @Override
            public void onSuccess(String json) {
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    /**
     * Follows the same steps with what_en "6" and event_type "play".
     */
    public synchronized void ReportLogPlayResumed() {
        InitLog();
        String strReq = "";
        try {
            long et =new Date().getTime() + timeDiff;
            mJsobj.put("event_time", String.format("%d",et));
            mJsobj.put("start_time", String.format("%d",et));
            mJsobj.put("end_time", String.format("%d",et));
            mwhat_reserve.put("what_en", "6");  // 6
            int curseq;
            curseq = ++mSeq;
            mwhat_reserve.put("what_seq", String.format("%d",curseq));  // 累加
            mJsobj.put("event_type", "play");
            strReq = mJsobj.toString();
        } catch (Exception e) {
            Log.d(TAG, String.format("ReportLogPlayResumed:%s", e.toString()));
        }
        HttpURLClient mHttpUrlClient = HttpURLClient.getInstance();
        mHttpUrlClient.postJson(mReqUrl, strReq, new HttpURLClient.OnHttpCallback() {
            @Override
            public void onSuccess(String json) {
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    /**
     * Follows the same steps with what_en "14" and event_type "stop".
     */
    public synchronized void ReportLogPlayStop() {
        InitLog();
        String strReq = "";
        try {
            long et =new Date().getTime() + timeDiff;
            mJsobj.put("event_time", String.format("%d",et));
            mJsobj.put("start_time", String.format("%d",et));
            mJsobj.put("end_time", String.format("%d",et));
            mwhat_reserve.put("what_en", "14");  // 14
            int curseq;
            curseq = ++mSeq;
            mwhat_reserve.put("what_seq", String.format("%d",curseq));  // 累加
            mJsobj.put("event_type", "stop");
            strReq = mJsobj.toString();
        } catch (Exception e) {
            Log.d(TAG, String.format("ReportLogPlayStop:%s", e.toString()));
        }
        HttpURLClient mHttpUrlClient = HttpURLClient.getInstance();
        mHttpUrlClient.postJson(mReqUrl, strReq, new HttpURLClient.OnHttpCallback() {
            @Override
            public void onSuccess(String json) {
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    /**
     * Uses what_en "12" and event_type "error", and sets what_reason from errmsg. String.format
     * turns a null errmsg into "null".
     */
    public synchronized void ReportLogError(String errmsg) {
        InitLog();
        String strReq = "";
        try {
            long et =new Date().getTime() + timeDiff;
            mJsobj.put("event_time", String.format("%d",et));
            mJsobj.put("start_time", String.format("%d",et));
            mJsobj.put("end_time", String.format("%d",et));
            mwhat_reserve.put("what_en", "12"); // 12
            int curseq;
            curseq = ++mSeq;
            mwhat_reserve.put("what_seq", String.format("%d",curseq));  // 累加
            mwhat_reserve.put("what_reason", String.format("%s", errmsg));
            mJsobj.put("event_type", "error");
            strReq = mJsobj.toString();
        } catch (Exception e) {
            Log.d(TAG, String.format("ReportLogPlayResumed:%s", e.toString()));
        }
        HttpURLClient mHttpUrlClient = HttpURLClient.getInstance();
        mHttpUrlClient.postJson(mReqUrl, strReq, new HttpURLClient.OnHttpCallback() {
            @Override
            public void onSuccess(String json) {
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    /**
     * Follows the same steps with what_en "13" and event_type "debug".
     */
    public synchronized void ReportLogDebug() {
        InitLog();
        String strReq = "";
        try {
            long et =new Date().getTime() + timeDiff;
            mJsobj.put("event_time", String.format("%d", et));
            mJsobj.put("start_time", String.format("%d",et));
            mJsobj.put("end_time", String.format("%d",et));
            mwhat_reserve.put("what_en", "13"); // 13
            int curseq;
            curseq = ++mSeq;
            mwhat_reserve.put("what_seq", String.format("%d",curseq));
            mJsobj.put("event_type", "debug");
            strReq = mJsobj.toString();
        } catch (Exception e) {
            Log.d(TAG, String.format("ReportLogDebug:%s", e.toString()));
        }
        HttpURLClient mHttpUrlClient = HttpURLClient.getInstance();
        mHttpUrlClient.postJson(mReqUrl, strReq, new HttpURLClient.OnHttpCallback() {
            @Override
            public void onSuccess(String json) {
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    /**
     * Uses what_en "10" and event_type "message", sets what_co from msgstr and sets what_seiclock
     * to the adjusted time of this call. mSeiTime is overwritten with that same value.
     */
    public synchronized void ReportMsgLog(String msgstr) {
        InitLog();
        String strReq = "";
        try {
            long et =new Date().getTime() + timeDiff;
            mJsobj.put("event_time", String.format("%d",et));
            mJsobj.put("start_time", String.format("%d",et));
            mJsobj.put("end_time", String.format("%d",et));
            mwhat_reserve.put("what_en", "10"); // 10
            int curseq;
            curseq = ++mSeq;
            mwhat_reserve.put("what_seq", String.format("%d",curseq));  // 累加

            mwhat_reserve.put("what_co", String.format("%s",msgstr));

            mSeiTime = new Date().getTime() + timeDiff;
            mwhat_reserve.put("what_seiclock", String.format("%d",mSeiTime));

            mJsobj.put("event_type", "message");
            strReq = mJsobj.toString();
        } catch (Exception e) {
            Log.d(TAG, String.format("ReportLogDebug:%s", e.toString()));
        }
        HttpURLClient mHttpUrlClient = HttpURLClient.getInstance();
        mHttpUrlClient.postJson(mReqUrl, strReq, new HttpURLClient.OnHttpCallback() {
            @Override
            public void onSuccess(String json) {
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    // 观看时长心跳上报
    public synchronized void ReportWatchTime() {
        InitLog();
        String strReq = "";
        try {
            if( 1 == watchReportState ) {
                mTraceId = Resettrace_id();
                mwhat_reserve.put("what_interval", "0");
            }

            // Set after InitLog has reset trace_id to "-", so every heartbeat of the session
            // carries the session id.
            mJsobj.put("trace_id", mTraceId);
            long et =new Date().getTime() + timeDiff;
            mJsobj.put("event_time", String.format("%d",et));
            mJsobj.put("end_time", String.format("%d",et));

            if(1 == watchReportState){
                mlast_start_time = String.format("%d",et); // 收到开始报文,记录当前时间
                // lastReportTime receives the same value as et, taken through the string form.
                lastReportTime = Long.parseLong(mlast_start_time);
                mJsobj.put("start_time", String.format("%d",et));
                mJsobj.put("end_time", String.format("%d",et));
            }

            if( (2 == watchReportState) || (3==watchReportState) ) {
                mJsobj.put("start_time", mlast_start_time);
                mJsobj.put("end_time", String.format("%d",et));

                // Example: beats at 1000000 and 1031000 give an interval of 31000, sent as
                // what_interval "31000". A gap of 90000 exceeds 60000 and returns before posting.
                long thisReportTime = Long.parseLong(String.format("%d",et));
                long interval = thisReportTime - lastReportTime;
                // lastReportTime advances before the timeout check. After a dropped beat, the next
                // beat measures from the dropped one and is sent if that gap is within the limit.
                lastReportTime = thisReportTime;
                if (interval > REPORT_TIMEOUT_SECOND * 1000) {
                    // 超时
                    Log.d(TAG, "ReportWatchTime:heartTime timeout");
                    // Returning here skips the sequence increment, the post and the state update
                    // below.
                    return;
                }

                mwhat_reserve.put("what_interval", (interval+""));
            }

            mwhat_reserve.put("what_en", "9"); // 9
            int curseq;
            curseq = ++mSeq;
            mwhat_reserve.put("what_seq", String.format("%d",curseq));  // 累加
            // For on-demand playback this parses mCurrPlayTime. A NumberFormatException lands in
            // the catch below, which leaves strReq empty, and the post still runs.
            mwhat_reserve.put("what_course_status",getCourseStatus());
            mJsobj.put("event_type", "watch");
            strReq = mJsobj.toString();
            Log.d(TAG, "ReportWatchTime:" +strReq);

        } catch (Exception e) {
            Log.d(TAG, String.format("ReportLogDebug:%s", e.toString()));
        }
        HttpURLClient mHttpUrlClient = HttpURLClient.getInstance();
        mHttpUrlClient.postJson(mReqUrl, strReq, new HttpURLClient.OnHttpCallback() {
            @Override
            public void onSuccess(String json) {
                Log.d(TAG, "ReportWatchTime:onSuccess");
            }

            @Override
            public void onError(String error) {
                Log.d(TAG, "ReportWatchTime:onError");
            }
        });

        // The state moves to 2 only after the opening beat has gone to postJson; later beats keep
        // state 2.
        if( 1 == watchReportState ) {
            watchReportState = 2;
        }
    }

    /**
     * Adjusted session start as a decimal string. Only a state-1 beat sets it, and later beats of
     * the session send it as start_time.
     */
    private String mlast_start_time;

    /**
     * Acts only from state 3, so repeated calls during a session are ignored. It sends the opening
     * beat, which leaves the state at 2, then starts a WatchThread if none is held.
     */
    public synchronized void StartWatchTime() {
        Log.d(TAG, "1111:StartWatchTime: ");
        if( 3 != watchReportState ){
            return;
        }
        watchReportState = 1;
        ReportWatchTime();

        if (null == mWThread) {
            mWThread = new WatchThread();
            mWThread.start();
        }
    }

    /* 停止观看时通知
     */
    public synchronized void EndWatchTime() {
        Log.d(TAG, "1111:EndWatchTime: ");
        if( 2 != watchReportState ){
            return;
        }

        watchReportState = 3;
        if (null != mWThread) {
            mWThread.stopThread();
            mWThread = null;
        }
    }

    /**
     * Posts a separate small log record to a fixed endpoint, without InitLog or mJsobj. appname
     * and appidentifier are included only after setAppName or setPackageName have stored a value.
     * On a JSONException, strReq stays empty and the post still runs.
     */
    public synchronized void uploadLogs(
            String action,
            long usedtime,
            int fileid) {
        String strReq = "";
        try {
            JSONObject logData = new JSONObject();
            logData.put("action", action);
            logData.put("fileid", fileid);
            logData.put("type", "log");
            logData.put("bussiness", "superplayer");
            logData.put("usedtime",usedtime);
            logData.put("platform","android");
            if(null != mAppName)
                logData.put("appname",mAppName);
            if(null != mPackageName)
                logData.put("appidentifier",mPackageName);

            strReq = logData.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String reportUrl = "https://ilivelog.qcloud.com";
        HttpURLClient mHttpUrlClient = HttpURLClient.getInstance();
        mHttpUrlClient.postJson(reportUrl, strReq, new HttpURLClient.OnHttpCallback() {
            @Override
            public void onSuccess(String json) {
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    /**
     * When labelRes is 0 the name comes from nonLocalizedLabel; otherwise the string resource is
     * resolved through the context. A null context leaves mAppName unchanged.
     */
    public void setAppName(Context context) {
        if (context == null) {
            return;
        }

        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        mAppName = stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    /**
     * Reads the package name back through PackageManager. A failure is printed and leaves
     * mPackageName as it was.
     */
    public void setPackageName(Context context) {
        if(context == null) {
            return;
        }
        try {
            mPackageName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setCurrPlayTime(String currPlayTime) {
        this.mCurrPlayTime = currPlayTime;
    }

    public void setDefinition(String definition) {
        this.mDefinition = definition;
    }

    public void setCurrPlayUrl(String currPlayUrl) {
        this.mCurrPlayUrl = currPlayUrl;
    }

    public void setNetType(String netType) {
        this.mNetType = netType;
    }

    public void setDeviceMen(String deviceMen) {
        this.mDeviceMen = deviceMen;
    }

    public void setResolution(String resolution) {
        this.mResolution = resolution;
    }

    public void setCurrentLiveLine(String currentLiveLine) {
        this.currentLiveLine = currentLiveLine;
    }

    public long getTimeDiff() {
        return timeDiff;
    }

    /**
     * Affects every timestamp taken afterwards, including the heartbeat gap. If it changes from 0
     * to 5000 between beats 30000 ms apart, that interval is reported as 35000.
     */
    public void setTimeDiff(long timeDiff) {
        this.timeDiff = timeDiff;
    }

    public void setmServerTime(long time) {
        this.mServerTime = time;
    }

    /**
     * Clears the player-stopped flag that WatchThread checks, then calls StartWatchTime, which
     * starts a new session only from state 3.
     */
    public void reStartWatchTime(){
        Log.d(TAG, "1111:reStartWatchTime: "+GloabalConfig.getInstance().isPlayerStop());
        GloabalConfig.getInstance().setPlayerStop(false);
        LogReport.getInstance().StartWatchTime();
    }

    /**
     * An empty string becomes "0", so setDotMarker("", "5000") stores 0 and 5000. Text that
     * Long.parseLong rejects, or a null argument, throws to the caller.
     */
    public void setDotMarker(String startTime,String endTime){
        if(startTime.equals("")){
            startTime = startTime +  "0";
        }
        if(endTime.equals("")){
            endTime = endTime +  "0";
        }
        this.startMarker = Long.parseLong(startTime);
        this.endMarker = Long.parseLong(endTime);
        System.out.println(this.startMarker + "--打点信息:"+this.endMarker);
    }

    //  -  直播
    //  1  点播时间 ＜ startMarker
    //  2  endMarker > 0 且 点播时间 ＞ endMarker
    //  0  其他情况
    private String getCourseStatus(){

        // Live playback returns before mCurrPlayTime is parsed, so its content does not matter
        // there.
        if (mlive.equals("0")){
            return "-";
        }
        String mCourseStatus = "0";

        // Example with startMarker 60000 and endMarker 3600000: play time 30000 gives "1", 4000000
        // gives "2" and 120000 gives "0". With the default markers of 0 and play time "0", the
        // result is "0".
        long curTime = Long.parseLong(mCurrPlayTime);
        if(curTime<startMarker){
            mCourseStatus = "1";
        }else if (endMarker>0 && curTime>endMarker) {
            mCourseStatus = "2";
        }
        return mCourseStatus;
    }

    /**
     * Ticks once per second and, on every 30th tick, sends a heartbeat unless GloabalConfig
     * reports the player stopped. A stopped player only skips that beat, and the count restarts
     * either way.
     */
    class WatchThread extends Thread {
        /**
         * volatile, so the loop sees the flag that stopThread writes from another thread.
         */
        private volatile boolean mbIsRun = true;

        public void stopThread() {
            mbIsRun = false;
        }

        @Override
        public void run() {
            int timecnt = 0;
            while ((true == mbIsRun)) {
                try {
                    // The first check runs at timecnt 0, so the thread's first beat comes about 30
                    // seconds after it starts, following the opening beat StartWatchTime already
                    // sent.
                    if (REPORT_DELAY_SECOND == timecnt) {
                        Log.d(TAG, this +" ReportWatchTime "+ !GloabalConfig.getInstance().isPlayerStop());
                        if(!GloabalConfig.getInstance().isPlayerStop()){
                            mLogReport.ReportWatchTime();
                        }
                        timecnt = 0;
                    }
                    Thread.sleep(1000);
                    ++timecnt;
                } catch (Exception e) {
                    Log.e(TAG, "run:" + e.toString());
                }

            }
        }
    }
}
