/*
 * Carries a selected upper inventory head as a JSON object in a public field.
 */
package com.calrarix.fmminventurscanner.events.inv;

import org.json.JSONObject;

public class UpperInventoryHeadSelected {
    public JSONObject upperinv;

    public UpperInventoryHeadSelected(JSONObject upperinv) {
        this.upperinv = upperinv;
    }
}
