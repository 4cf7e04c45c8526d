/*
 * Marker event with no data; its type alone carries the signal.
 */
package com.calrarix.fmminventurscanner.events.emdk;

public class EmdkOpened {
    public EmdkOpened() {
    }
}
