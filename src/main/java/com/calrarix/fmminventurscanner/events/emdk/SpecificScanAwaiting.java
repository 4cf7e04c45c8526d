/*
 * Carries one public boolean flag, awaiting, set by the constructor.
 */
package com.calrarix.fmminventurscanner.events.emdk;

public class SpecificScanAwaiting {
    public boolean awaiting =false;
    public SpecificScanAwaiting(boolean b) {
        this.awaiting=b;
    }
}
