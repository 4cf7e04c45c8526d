/*
 * Contract for classes that handle a server response's JSON and can reload.
 */
package com.calrarix.fmminventurscanner.reshandler;

import android.app.Activity;

import org.json.JSONObject;

public interface InventurResHandler {

    void handle(Activity activity, JSONObject data);
    void reload();
}
