/*
 * Wraps a string resource id; EMDKWrapper posts it when EMDK manager acquisition fails.
 */
package com.calrarix.fmminventurscanner.events.emdk;

public class EmdkError {
    private int stringId;

    public EmdkError(int stringId) {
        this.stringId = stringId;
    }

    public int getStringId() {
        return stringId;
    }


}
