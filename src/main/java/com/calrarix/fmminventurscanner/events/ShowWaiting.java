/*
 * Holds one public boolean flag, waiting, set by the constructor; toString renders it as
 * ShowWaiting{waiting=true}.
 */
package com.calrarix.fmminventurscanner.events;

public class ShowWaiting {
    public boolean waiting =false;
    public ShowWaiting(boolean b) {
        this.waiting=b;
    }

    @Override
    public String toString() {
        return "ShowWaiting{" +
                "waiting=" + waiting +
                '}';
    }
}
