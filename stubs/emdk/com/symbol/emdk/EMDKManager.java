package com.symbol.emdk;

import android.content.Context;

import com.symbol.emdk.barcode.BarcodeManager;

/**
 * Device stand-in for Zebra's EMDK, which no registry serves: only the members that the app's
 * EMDKWrapper calls. Like a device with the EMDK service, it hands the listener a manager; a run
 * may set {@link #status} to FAILURE, as on a device without that service.
 */
public class EMDKManager {

    public enum FEATURE_TYPE { BARCODE }

    public interface EMDKListener {
        void onOpened(EMDKManager emdkManager);

        void onClosed();
    }

    /** What getEMDKManager answers. */
    public static EMDKResults.STATUS_CODE status = EMDKResults.STATUS_CODE.SUCCESS;

    private final BarcodeManager barcodeManager = new BarcodeManager();

    public static EMDKResults getEMDKManager(Context context, EMDKListener listener) {
        if (status == EMDKResults.STATUS_CODE.SUCCESS) {
            listener.onOpened(new EMDKManager());
        }
        return new EMDKResults(status);
    }

    public Object getInstance(FEATURE_TYPE featureType) {
        return barcodeManager;
    }

    /** Frees the manager: the device's scanner is disabled. */
    public void release() {
        barcodeManager.getDevice(BarcodeManager.DeviceIdentifier.DEFAULT).disable();
    }
}
