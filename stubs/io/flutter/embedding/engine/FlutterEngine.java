// Stand-in for Flutter's engine (not served by Maven Central): no Dart VM or renderer. It holds the
// channels (DartExecutor, where a host plays Dart), the plugins, textures and platform views, and
// attaches the app's plugins (GeneratedPluginRegistrant) as the real engine does.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.embedding.engine.systemchannels.NavigationChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;
import io.flutter.plugins.GeneratedPluginRegistrant;
import io.flutter.view.TextureRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plugins added through getPlugins get the engine binding at once, and also the activity binding
 * while an activity is attached. attachToActivity and detachFromActivity move every ActivityAware
 * plugin from one activity to another. Platform-view create calls from Dart build views with the
 * attached activity, or with the application context when no activity is attached.
 */
public class FlutterEngine {
    private final Context context;
    private final DartExecutor dartExecutor = new DartExecutor();
    private final NavigationChannel navigationChannel = new NavigationChannel(dartExecutor);
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private final Map<String, PlatformViewFactory> viewFactories = new HashMap<>();
    private final Map<Integer, PlatformView> views = new HashMap<>();
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private long nextTextureId;
    private ActivityPluginBinding activityBinding;

    public FlutterEngine(Context context) {
        this.context = context.getApplicationContext();
        TextureRegistry textures = this::createSurfaceTexture;
        pluginBinding = new FlutterPlugin.FlutterPluginBinding(this.context, dartExecutor, textures,
                (type, factory) -> viewFactories.putIfAbsent(type, factory) == null);
        dartExecutor.setMessageHandler("flutter/platform_views", this::onPlatformViewCall);
        GeneratedPluginRegistrant.registerWith(this);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public NavigationChannel getNavigationChannel() {
        return navigationChannel;
    }

    public PluginRegistry getPlugins() {
        // Unlike Flutter, which skips a plugin whose class is already added, this stub adds and
        // attaches a repeated plugin again.
        return plugin -> {
            plugins.add(plugin);
            plugin.onAttachedToEngine(pluginBinding);
            if (activityBinding != null && plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        };
    }

    /** Attaches the ActivityAware plugins to activity, detaching them first from any other one. */
    public void attachToActivity(Activity activity) {
        if (activityBinding != null) {
            detachFromActivity(activityBinding.getActivity());
        }
        activityBinding = () -> activity;
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }
    }

    /** Detaches the ActivityAware plugins if activity is the one they are attached to. */
    public void detachFromActivity(Activity activity) {
        if (activityBinding == null || activityBinding.getActivity() != activity) {
            return;
        }
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
        }
        activityBinding = null;
    }

    private TextureRegistry.SurfaceTextureEntry createSurfaceTexture() {
        long id = nextTextureId++;
        SurfaceTexture texture = new SurfaceTexture(0);
        return new TextureRegistry.SurfaceTextureEntry() {
            @Override
            public SurfaceTexture surfaceTexture() {
                return texture;
            }

            @Override
            public long id() {
                return id;
            }

            @Override
            public void release() {
                texture.release();
            }
        };
    }

    /** Dart's side of platform views: "create" {id, viewType, params} and "dispose" {id}. */
    private void onPlatformViewCall(MethodCall call, MethodChannel.Result result) {
        if ("create".equals(call.method)) {
            String type = call.argument("viewType");
            PlatformViewFactory factory = viewFactories.get(type);
            if (factory == null) {
                result.error("error", "unregistered view type: " + type, null);
                return;
            }
            int id = call.argument("id");
            Context viewContext = activityBinding != null ? activityBinding.getActivity() : context;
            views.put(id, factory.create(viewContext, id, call.argument("params")));
            result.success(null);
        } else if ("dispose".equals(call.method)) {
            PlatformView view = views.remove(call.<Integer>argument("id"));
            if (view != null) {
                view.dispose();
            }
            result.success(null);
        } else {
            result.notImplemented();
        }
    }
}
