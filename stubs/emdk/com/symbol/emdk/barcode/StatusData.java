package com.symbol.emdk.barcode;

/**
 * Device stand-in for Zebra's EMDK (see com.symbol.emdk.EMDKManager): a scanner status report.
 */
public class StatusData {

    public enum ScannerStates { IDLE, WAITING, SCANNING, DISABLED }

    private final ScannerStates state;

    StatusData(ScannerStates state) {
        this.state = state;
    }

    public ScannerStates getState() {
        return state;
    }
}
