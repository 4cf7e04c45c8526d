/*
 * Holds the MQTT broker address and the HTTP update server address in static fields that start on
 * the live pair; activateDev and activateLive switch both at once, and every later read of target
 * or targetUpdate sees the new pair.
 */
package com.calrarix.fmminventurscanner;

public class Api {

    static final String LIVE = "tcp://10.100.53.109:2883";
    static final String LIVE_T = "tcp://10.100.53.109:2883";
    static final String DEV = "tcp://scanner-dev.example:2883";

    static final String LIVE_UPDATE = "http://10.100.53.109:40200";
    static final String DEV_UPDATE = "http://scanner-dev.example:40200";
    static final String LIVE_UPDATE_T = "http://10.100.53.109:40200";

    static final String SPKEY = "fmmapi";
    static final String SPVAL_D = "dev";
    static final String SPVAL_L = "live";

    /**
     * UpdateTask reads targetUpdate when each request is built, so a switch takes effect at the
     * next update check.
     */
    static String target = LIVE;
    static String targetUpdate = LIVE_UPDATE;

    static void activateDev() {
        target = DEV;
        targetUpdate = DEV_UPDATE;
    }

    static void activateLive() {
        target = LIVE;
        targetUpdate = LIVE_UPDATE;
    }

}
