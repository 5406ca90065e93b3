// Stand-in for Flutter's embedding (not served by Maven Central): the activity that hosts an engine and
// attaches the engine's ActivityAware plugins to itself while it lives. It shows no Flutter UI.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.Nullable;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = provideFlutterEngine(this);
        if (flutterEngine == null) {
            flutterEngine = new FlutterEngine(this);
        }
        flutterEngine.attachToActivity(this);
    }

    @Override
    protected void onDestroy() {
        flutterEngine.detachFromActivity(this);
        super.onDestroy();
    }

    /** An engine for this activity to use; null makes the activity create its own. */
    @Nullable
    public FlutterEngine provideFlutterEngine(Context context) {
        return null;
    }

    @Nullable
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    /** The intent's "route" extra, or null. */
    @Nullable
    public String getInitialRoute() {
        return getIntent().getStringExtra("route");
    }

    /** The activity's flutter_deeplinking_enabled meta-data; false when absent. */
    public boolean shouldHandleDeeplinking() {
        try {
            ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            return info.metaData != null && info.metaData.getBoolean("flutter_deeplinking_enabled");
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
