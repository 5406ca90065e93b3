// Stand-in for the Tencent push SDK (not served by Maven Central): empty, as the project reads nothing from it.
package com.tencent.android.tpush;

public class XGPushRegisterResult {
}
