/*
 * Registers a "umeng" method channel whose only handled call, "init_umeng", initializes
 * UMConfigure with the application context saved at attach time and replies true. Other method
 * names get notImplemented, and any exception is returned to Dart as an error and logged.
 */
package cn.dravavex.umeng.umeng

import android.content.Context
import android.util.Log

import com.umeng.commonsdk.UMConfigure

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class UmengPlugin: FlutterPlugin, MethodChannel.MethodCallHandler {
  private lateinit var channel : MethodChannel
  /**
   * Set in onAttachedToEngine; a call reaching onMethodCall before that would throw on the
   * uninitialized lateinit.
   */
  private lateinit var mContext: Context
  companion object{
    private const val METHOD_INIT = "init_umeng"
    private const val TAG: String = "umeng_plugin"
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "umeng")
    channel.setMethodCallHandler(this)
    mContext = flutterPluginBinding.applicationContext
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    try {
      if (call.method == METHOD_INIT) {
        UMConfigure.init(
          mContext,
          UMConfigure.DEVICE_TYPE_PHONE,
          ""
        )
        result.success(true)
      } else {
        result.notImplemented()
      }
    }catch (e: Exception){
      // Any exception from init becomes a Flutter error with code "-1" and the exception's text.
      result.error("-1",e.toString(),"")
      Log.e(TAG, e.toString())
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Clearing the handler stops calls from reaching this plugin after the engine detaches.
    channel.setMethodCallHandler(null)
  }
}
