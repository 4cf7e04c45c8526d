/*
 * Carries scanned barcode text; EMDKWrapper posts the joined scan data with manualScan false,
 * while the two-argument constructor can flag a manual scan.
 */
package com.calrarix.fmminventurscanner.events.emdk;

public class EmdkOnData {

    private String data;

    private boolean manualScan=false;

    public EmdkOnData(String data) {
        this.data = data;
    }

    public EmdkOnData(String data,  boolean manualScan) {
        this.data = data;
        this.manualScan = manualScan;
    }

    public String getData() {
        return data;
    }

    public boolean isManualScan() {return manualScan;}
}
