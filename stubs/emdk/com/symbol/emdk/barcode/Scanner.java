package com.symbol.emdk.barcode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Device stand-in for Zebra's EMDK (see com.symbol.emdk.EMDKManager): the device's scanner. It
 * keeps its listeners, whether it is enabled and whether a read is armed; a run pulls its trigger
 * with {@link #pullTrigger(String)}.
 */
public class Scanner {

    /** The device's one scanner. */
    static final Scanner DEVICE = new Scanner();

    public enum TriggerType { HARD }

    public interface DataListener {
        void onData(ScanDataCollection scanDataCollection);
    }

    public interface StatusListener {
        void onStatus(StatusData statusData);
    }

    public TriggerType triggerType;

    private final List<DataListener> dataListeners = new CopyOnWriteArrayList<>();
    private final List<StatusListener> statusListeners = new CopyOnWriteArrayList<>();
    private volatile boolean enabled;
    private volatile boolean readPending;

    Scanner() {
    }

    public void addDataListener(DataListener listener) {
        dataListeners.add(listener);
    }

    public void removeDataListener(DataListener listener) {
        dataListeners.remove(listener);
    }

    public void addStatusListener(StatusListener listener) {
        statusListeners.add(listener);
    }

    public void removeStatusListener(StatusListener listener) {
        statusListeners.remove(listener);
    }

    public void enable() throws ScannerException {
        enabled = true;
    }

    public void disable() {
        enabled = false;
        readPending = false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void read() throws ScannerException {
        if (!enabled) {
            throw new ScannerException("scanner is not enabled");
        }
        readPending = true;
    }

    public boolean isReadPending() {
        return readPending;
    }

    public void cancelRead() throws ScannerException {
        readPending = false;
    }

    /**
     * Pulls the device's trigger. While the scanner is enabled with a read pending, the barcode goes
     * to the data listeners, the read ends and the status listeners hear IDLE; otherwise nothing
     * is scanned.
     *
     * @return whether the barcode was scanned
     */
    public static synchronized boolean pullTrigger(String barcode) {
        if (!DEVICE.enabled || !DEVICE.readPending) {
            return false;
        }
        DEVICE.readPending = false;
        for (DataListener listener : DEVICE.dataListeners) {
            listener.onData(new ScanDataCollection(ScannerResults.SUCCESS, barcode));
        }
        for (StatusListener listener : DEVICE.statusListeners) {
            listener.onStatus(new StatusData(StatusData.ScannerStates.IDLE));
        }
        return true;
    }
}
