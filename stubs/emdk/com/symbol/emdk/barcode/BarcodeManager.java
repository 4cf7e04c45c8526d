package com.symbol.emdk.barcode;

/**
 * Device stand-in for Zebra's EMDK (see com.symbol.emdk.EMDKManager): hands out the device's one
 * scanner.
 */
public class BarcodeManager {

    public enum DeviceIdentifier { DEFAULT }

    public Scanner getDevice(DeviceIdentifier deviceIdentifier) {
        return Scanner.DEVICE;
    }
}
