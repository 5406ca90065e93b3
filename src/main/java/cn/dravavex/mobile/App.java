/*
 * Sets up process-wide services when the Flutter application starts. After the Flutter base setup
 * it loads the native msaoaidsec library, pre-initializes UMConfigure with logging off, and
 * configures Unicorn with options built by ysfOptions and a Glide-based loader for still images.
 */
package cn.dravavex.mobile;

import com.qiyukf.nimlib.sdk.StatusBarNotificationConfig;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.YSFOptions;
import com.umeng.commonsdk.UMConfigure;
import com.wm.wm_flutter_qiyukf.GlideGifImagerLoader;
import com.wm.wm_flutter_qiyukf.GlideImageLoader;

import io.flutter.app.FlutterApplication;

/** @noinspection ALL */
public class App extends FlutterApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        // 客户端需要在入口处加载libs/so中的lib库
        System.loadLibrary("msaoaidsec");
        UMConfigure.setLogEnabled(false);
        UMConfigure.preInit(this, "YOUR_UMENG_APP_KEY", "yingYongBao");
        // 初始化QYSDK
        Unicorn.config(this, "YOUR_QIYU_APP_KEY", ysfOptions(), new GlideImageLoader(this));
    }

    /**
     * Builds the Unicorn options: a default status-bar notification config, and a Glide loader for
     * GIFs alongside the still-image loader passed to Unicorn.config.
     */
    private YSFOptions ysfOptions() {
        YSFOptions options = new YSFOptions();
        options.statusBarNotificationConfig = new StatusBarNotificationConfig();

        options.gifImageLoader = new GlideGifImagerLoader(this);

        return options;
    }
}
