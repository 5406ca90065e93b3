/*
 * Answers Dart calls that arrive on a MethodChannel, chosen by method name. It can open a store
 * page or a given URI, return the IMEI, user agent or OAID, send the user to the home screen, or
 * start CrashReport. The OAID is cached in the private "oaid" preferences file. When that cache is
 * blank, getOAID starts an OAIDHelper lookup and still returns the blank value at once. onIdsValid
 * later stores the result, so a later getOAID returns it.
 */
package cn.dravavex.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.tencent.bugly.crashreport.CrashReport;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

/** @noinspection ALL */
public class WMMethodChannelDelegate implements MethodChannel.MethodCallHandler, OAIDHelper.AppIdsUpdater {
    private static final String TAG = "WMMethodChannelDelegate";

    private static final String BUGLY_APP_ID = "YOUR_BUGLY_APP_ID";
    private static final String DEVICE_OAID_KEY = "device_oaid_key";

    private final Context context;
    private final MethodChannel methodChannel;
    /**
     * Passes this delegate, which implements OAIDHelper.AppIdsUpdater, so lookup results come back
     * through onIdsValid.
     */
    private final OAIDHelper oaidHelper = new OAIDHelper(this);
    private SharedPreferences sharedPreferences;
    /**
     * Created once in initSp and reused for every OAID write.
     */
    private SharedPreferences.Editor editor;

    public WMMethodChannelDelegate(Context context, MethodChannel methodChannel) {
        this.context = context;
        this.methodChannel = methodChannel;
        initSp(context);
    }

    private void initSp(Context context) {
        sharedPreferences = context.getSharedPreferences("oaid", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        if("installAPK".equals(method)) {
            String apkPath = call.argument("filePath");
            installAPK(apkPath);
            // Replies 0 whichever branch installAPK took, including when it only shows the toast.
            result.success(0);
        } else if ("getIMEI".equals(method)) {
            result.success(DeviceIdUtil.getIMEIDeviceId(context));
        } else if ("getUA".equals(method)) {
            String ua = System.getProperty("http.agent");
            result.success(ua);
        } else if ("getOAID".equals(method)) {
            // A missing key yields "", so the trim check below treats a missing value and a blank
            // one alike.
            String oaid = sharedPreferences.getString(DEVICE_OAID_KEY,"");
            if(oaid.trim().isEmpty()) {
                // The lookup is not awaited, so this call still returns the blank value and the
                // Dart side must ask again later.
                oaidHelper.getDeviceIds(context);
            }
            Log.d(TAG, "onMethodCall: flutter调用了oaid"+oaid);
            result.success(oaid);
        } else if ("backToHome".equals(method)) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // ACTION_MAIN with CATEGORY_HOME targets the launcher, which moves this app to the
            // background without finishing it.
            intent.addCategory(Intent.CATEGORY_HOME);
            context.startActivity(intent);
            result.success(null);
        } else if ("initializeBugly".equals(method)) {
            // The false argument starts crash reporting with debug mode off.
            CrashReport.initCrashReport(context, BUGLY_APP_ID, false);
            result.success(true);
        } else {
            result.notImplemented();
        }
    }

    /**
     * 打开应用市场详情页，无法打开时改用传入的地址
     * @param filePath*/
    private void installAPK(String filePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            // Falls back to viewing filePath itself with the same ACTION_VIEW intent, started only
            // if some app resolves that URI.
            intent.setData(Uri.parse(filePath));
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            } else {
                Toast.makeText(context, "您的手机未安装应用市场。", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * android主动调用flutter方法
     * */
    private void notifyToDart(final String method, final HashMap<String, Object> params) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {//在主线程中执行
            @Override
            public void run() {
                methodChannel.invokeMethod(method, params);
            }
        });
    }

    @Override
    public void onIdsValid(String oaid) {
        Log.e(TAG, "onIdsValid: "+oaid);
        // commit() writes synchronously and replaces any OAID stored before.
        editor.putString(DEVICE_OAID_KEY,oaid).commit();
    }
}
