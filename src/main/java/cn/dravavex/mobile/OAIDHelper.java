package cn.dravavex.mobile;

import android.content.Context;
import android.util.Log;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

/**
 * Asks the MSA OAID SDK for the device's OAID and hands it to the given updater. Nothing is handed
 * on when the device does not support OAID.
 */
public class OAIDHelper implements IIdentifierListener {
    private static final String TAG = "OAIDHelper";

    private final AppIdsUpdater appIdsUpdater;

    public OAIDHelper(AppIdsUpdater appIdsUpdater) {
        this.appIdsUpdater = appIdsUpdater;
    }

    /**
     * Starts the lookup. The SDK answers through OnSupport, which may run before or after this
     * returns.
     */
    public void getDeviceIds(Context context) {
        int code = MdidSdkHelper.InitSdk(context, true, this);
        Log.d(TAG, "getDeviceIds: InitSdk returned " + code);
    }

    @Override
    public void OnSupport(boolean isSupport, IdSupplier supplier) {
        if (!isSupport || supplier == null) {
            Log.w(TAG, "OnSupport: OAID not supported");
            return;
        }
        appIdsUpdater.onIdsValid(supplier.getOAID());
    }

    /** Receives the OAID once the SDK has found it. */
    public interface AppIdsUpdater {
        void onIdsValid(String oaid);
    }
}
