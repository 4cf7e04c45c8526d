package com.symbol.emdk.barcode;

/**
 * Device stand-in for Zebra's EMDK (see com.symbol.emdk.EMDKManager): a scanner call that failed.
 */
public class ScannerException extends Exception {

    public ScannerException(String message) {
        super(message);
    }
}
