package com.symbol.emdk.barcode;

/**
 * Device stand-in for Zebra's EMDK (see com.symbol.emdk.EMDKManager): the outcome of a read.
 */
public enum ScannerResults { SUCCESS }
