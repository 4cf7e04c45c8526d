/*
 * Holds the read's result and a list with exactly one ScanData for the given barcode.
 */
package com.symbol.emdk.barcode;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Device stand-in for Zebra's EMDK (see com.symbol.emdk.EMDKManager): what one read scanned.
 */
public class ScanDataCollection {

    public static class ScanData {
        private final String data;

        ScanData(String data) {
            this.data = data;
        }

        public String getData() {
            return data;
        }
    }

    private final ScannerResults result;
    private final ArrayList<ScanData> scanData;

    ScanDataCollection(ScannerResults result, String barcode) {
        this.result = result;
        this.scanData = new ArrayList<>(Collections.singletonList(new ScanData(barcode)));
    }

    public ScannerResults getResult() {
        return result;
    }

    public ArrayList<ScanData> getScanData() {
        return scanData;
    }
}
