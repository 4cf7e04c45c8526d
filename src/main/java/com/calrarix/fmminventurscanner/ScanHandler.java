/*
 * Logs each scan under the tag "ScanHandler..." and does nothing more.
 */
package com.calrarix.fmminventurscanner;

import android.app.Activity;
import android.util.Log;

public class ScanHandler {

    public static void handleUpperInv(Activity ctx, String scan){
        Log.i("ScanHandler...", scan);
    }
}
