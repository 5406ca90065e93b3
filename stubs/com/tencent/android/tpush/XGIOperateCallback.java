// Stand-in for the Tencent push SDK (not served by Maven Central): callback of an asynchronous push operation.
package com.tencent.android.tpush;

public interface XGIOperateCallback {
    void onSuccess(Object data, int flag);

    void onFail(Object data, int errCode, String msg);
}
