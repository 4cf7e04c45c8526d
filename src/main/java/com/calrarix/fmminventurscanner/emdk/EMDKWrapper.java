package com.calrarix.fmminventurscanner.emdk;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.example.fmminventurscanner.R;
import com.calrarix.fmminventurscanner.events.emdk.EmdkError;
import com.calrarix.fmminventurscanner.events.emdk.EmdkOnData;
import com.calrarix.fmminventurscanner.events.emdk.EmdkOnStatus;
import com.symbol.emdk.EMDKManager;
import com.symbol.emdk.EMDKResults;
import com.symbol.emdk.barcode.BarcodeManager;
import com.symbol.emdk.barcode.ScanDataCollection;
import com.symbol.emdk.barcode.Scanner;
import com.symbol.emdk.barcode.ScannerException;
import com.symbol.emdk.barcode.ScannerResults;
import com.symbol.emdk.barcode.StatusData;

import org.greenrobot.eventbus.EventBus;

/**
 * Bridges the EMDK barcode scanner to the app: scan data, status text and setup failures are
 * posted on the default EventBus as EmdkOnData, EmdkOnStatus and EmdkError.
 */
public class EMDKWrapper implements EMDKManager.EMDKListener, Scanner.StatusListener, Scanner.DataListener {
    private static final String TAG = "EMDKWrapper";

    // barcode objects
    private EMDKManager emdkManager = null;
    private BarcodeManager barcodeManager = null;
    private Scanner scanner = null;
    private boolean scannerStopping = false;

    /**
     * This only requests the manager. The scanner is created later, in onOpened, once the manager
     * has been handed over.
     */
    public void init(Context context) {
        // acquire the EMDK manager
        EMDKResults results = EMDKManager.getEMDKManager(context, this);

        // check status code, if anything but success, push error to app
        if (results.statusCode != EMDKResults.STATUS_CODE.SUCCESS) {
            EventBus.getDefault().post(new EmdkError(R.string.msg_emdkfailure));
        }
    }

    public void release() {
        if (emdkManager != null) {
            emdkManager.release();
            emdkManager = null;
        }
    }

    @Override
    public void onOpened(EMDKManager emdkManager) {
        // save the emdk manager
        this.emdkManager = emdkManager;

        // init the scanner with device properties
        initializeScanner();
    }

    @Override
    public void onClosed() {
        // The scanner of the closed manager goes with it. After this, initializeScanner creates
        // nothing until onOpened supplies a new manager.
        shutdownScanner();
        release();
    }

    @Override
    public void onData(ScanDataCollection data) {
        // collect the scan data off the UI thread
        AsyncDataUpdate task = new AsyncDataUpdate();
        // Each callback needs a new task, because an AsyncTask instance can be executed only once.
        task.execute(data);
    }

    @Override
    public void onStatus(StatusData data) {
        // evaluate the scanner status off the UI thread
        AsyncStatusUpdate task = new AsyncStatusUpdate();
        task.execute(data);
    }

    public void initializeScanner() {

        // don't re-init an existing scanner
        if (scanner == null) {

            // check the emdk manager exists prior to its use
            if (emdkManager != null) {
                barcodeManager = (BarcodeManager) emdkManager.getInstance(EMDKManager.FEATURE_TYPE.BARCODE);
                // get the device we're interested in
                scanner = barcodeManager.getDevice(BarcodeManager.DeviceIdentifier.DEFAULT);

                // add our callbacks, et al
                scanner.addDataListener(this); // the data callback
                scanner.addStatusListener(this);
                scanner.triggerType = Scanner.TriggerType.HARD;
            }
        }


        // This runs on every call, even for an existing scanner, so calling again re-enables it
        // and re-arms a read.
        if (scanner != null) {
            try {
                scanner.enable();
                // Skipped when a read is already pending, so repeated calls leave at most one read
                // active.
                if (!scanner.isReadPending()) {
                    scanner.read();
                }
                Log.d(TAG, "scanner initialized.. read() called");
            } catch (ScannerException e) {
                Log.e(TAG, e.getMessage());
            }
        } else {
            Log.d(TAG, "scanner null on init");
        }
    }

    public void shutdownScanner() {
        try {
            if (scanner != null) {
                // Stays true while listeners are removed and the read is cancelled, so the IDLE
                // handler does not start a new read during shutdown.
                scannerStopping = true;
                scanner.removeDataListener(this);
                scanner.removeStatusListener(this);

                if (scanner.isReadPending()) {
                    scanner.cancelRead();
                }
                Log.d(TAG, "scanner down.");
            }
        } catch (ScannerException e) {
            e.printStackTrace();
        } finally {
            // With the scanner nulled, even after a failed cancelRead, a later initializeScanner
            // fetches the device again and re-registers both listeners.
            scanner = null;
            scannerStopping = false;
        }
    }

    /**
     * Joins the data of every item in a successful collection into one string. A null or
     * unsuccessful collection yields "", which is still posted.
     */
    private class AsyncDataUpdate extends AsyncTask<ScanDataCollection, Void, String> {
        @Override
        protected void onPreExecute() {}

        @Override
        protected String doInBackground(ScanDataCollection... params) {
            String result = "";
            // make sure the collection is valid
            ScanDataCollection scanData = params[0];

            if (scanData != null) {
                if (scanData.getResult() == ScannerResults.SUCCESS) {
                    // Items are concatenated without a separator: "A1" and "B2" give "A1B2".
                    for (ScanDataCollection.ScanData data : scanData.getScanData()) {
                        // Grab the label (the barcode data)
                        result += data.getData();
                    }
                }
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Void... values) {}

        /**
         * onPostExecute runs on the UI thread, so the event is posted from the main thread.
         */
        @Override
        protected void onPostExecute(String result) {
            // push the event
            EventBus.getDefault().post(new EmdkOnData(result));
        }
    }

    /**
     * Maps scanner states to status text and re-arms reading on IDLE. Unmapped states give "".
     */
    private class AsyncStatusUpdate extends AsyncTask<StatusData, Void, String> {
        @Override
        protected void onPreExecute() {}

        @Override
        protected String doInBackground(StatusData... params) {
            String result = "";
            // shutdownScanner may null the field meanwhile on the main thread
            final Scanner scanner = EMDKWrapper.this.scanner;

            // only care if scanner exists
            if (scanner == null)
                return result;

            // parse the data based on the state
            StatusData.ScannerStates state = params[0].getState();
            switch (state) {
                case IDLE:
                    // set result str
                    result = "idle";

                    // continue reading even on idle
                    try {
                        // A new read starts only when not stopping, enabled and nothing pending,
                        // so each return to idle arms the next scan.
                        if (!scannerStopping && scanner.isEnabled() && !scanner.isReadPending()) {
                            scanner.read();
                        }
                    } catch (ScannerException e) {
                        e.printStackTrace();
                    }
                    break;
                case WAITING:
                    result = "awaiting scan";
                    break;
                case SCANNING:
                    result = "scanning";
                    break;
                case DISABLED:
                    result = "scanner is not enabled";
                    break;
                default:
                    break;
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(Void... values) {}

        @Override
        protected void onPostExecute(String result) {
            // push the event
            EventBus.getDefault().post(new EmdkOnStatus(result));
        }
    }
}
