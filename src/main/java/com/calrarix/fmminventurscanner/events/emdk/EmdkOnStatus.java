/*
 * Carries a scanner status text such as "idle" or "scanning", posted by EMDKWrapper.
 */
package com.calrarix.fmminventurscanner.events.emdk;

public class EmdkOnStatus {
    private String status;

    public EmdkOnStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }


}
