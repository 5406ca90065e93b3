/*
 * Hosts the Flutter UI on one shared, cached engine, sends volume key presses to a registered
 * listener, and hands platform calls on "wm_channel" to WMMethodChannelDelegate. Flutter asks
 * provideFlutterEngine for an engine, and getFlutterEngine builds one only on the first request.
 * It sets the initial route from the activity's initialRoute or from the deep link's path and
 * query, starts the default Dart entrypoint and caches the engine under flutterEngineId. Later
 * requests return that cached engine. onCreate passes the launch intent to FluwxRequestHandler
 * after the engine exists.
 */
package cn.dravavex.mobile

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent

import com.jarvan.fluwx.handlers.FluwxRequestHandler
import com.wm.wm_flutter_volume.CanListenVolumeKey
import com.wm.wm_flutter_volume.VolumeKeyListener

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel

class MainActivity: FlutterActivity(), CanListenVolumeKey {

    /**
     * Cache key: every getFlutterEngine call looks up and stores the engine under this id, so the
     * engine outlives this activity.
     */
    private val flutterEngineId = "audio_service_engine"
    /**
     * Set through setVolumeKeyListener; while it is null, volume keys get the default handling.
     */
    var mlistener: VolumeKeyListener? = null

    override fun setVolumeKeyListener(listener: VolumeKeyListener?) {
        mlistener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // flutterEngine is only set inside super.onCreate (through provideFlutterEngine), so the
        // channel must be created after that call.
        val  channel = MethodChannel(flutterEngine?.dartExecutor, "wm_channel")
        channel.setMethodCallHandler(WMMethodChannelDelegate(this, channel))
        FluwxRequestHandler.handleRequestInfoFromIntent(intent)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
            keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
            keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            // Example: KEYCODE_VOLUME_UP with a listener registered returns the listener's result;
            // with no listener, the elvis operator falls back to super.
            mlistener?.onVolumeKeyDown(keyCode, event) ?: super.onKeyDown(keyCode, event)
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    override fun provideFlutterEngine(context: Context): FlutterEngine? {
        return getFlutterEngine(context)
    }

    @Synchronized
    fun getFlutterEngine(context: Context): FlutterEngine {
        var flutterEngine = FlutterEngineCache.getInstance().get(flutterEngineId)
        if (flutterEngine == null) {
            flutterEngine = FlutterEngine(context.applicationContext)

            // 获取默认的初始路由
            val initialRoute =
                if (context is FlutterActivity) {
                    // 首先尝试获取默认的initialRoute
                    var route = context.initialRoute
                    // 如果没有设置默认的initialRoute，则尝试解析深度链接
                    if (route == null && context.shouldHandleDeeplinking()) {
                        val appLinkIntent: Intent = context.intent
                        if (appLinkIntent != null) {
                            val appLinkData: Uri? = appLinkIntent.data
                            if (appLinkData != null) {
                                // Example: a link with path "/detail" and query "id=5" gives the
                                // route "/detail?id=5"; a null or empty query adds nothing.
                                route = appLinkData.path
                                if (appLinkData.query != null && !appLinkData.query!!.isEmpty()) {
                                    route += "?" + appLinkData.query
                                }
                            }
                        }
                    }
                    route
                } else {
                    null
                }

            // 设置初始路由
            flutterEngine.navigationChannel.setInitialRoute(initialRoute ?: "/")
            // Start executing Dart code to pre-warm the FlutterEngine.
            flutterEngine.dartExecutor.executeDartEntrypoint(
                // 使用 createDefault 后运行 {project}/lib 里面的 main 方法
                DartExecutor.DartEntrypoint.createDefault()
            )
            // The engine is cached after Dart has started, so later lookups get an engine that is
            // already running.
            FlutterEngineCache
                .getInstance()
                .put(flutterEngineId, flutterEngine)
        }
        return flutterEngine
    }
}
