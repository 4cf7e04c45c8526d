package com.symbol.emdk;

/**
 * Device stand-in for Zebra's EMDK (see EMDKManager): the result of asking for the manager.
 */
public class EMDKResults {

    public enum STATUS_CODE { SUCCESS, FAILURE }

    public STATUS_CODE statusCode;

    EMDKResults(STATUS_CODE statusCode) {
        this.statusCode = statusCode;
    }
}
