// Stand-in for the Tencent push SDK (not served by Maven Central): a clicked notification.
package com.tencent.android.tpush;

public class XGPushClickedResult {
    private final String activityName;

    XGPushClickedResult(String activityName) {
        this.activityName = activityName;
    }

    public String getActivityName() {
        return activityName;
    }
}
