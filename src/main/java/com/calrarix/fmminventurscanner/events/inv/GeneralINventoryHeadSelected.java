/*
 * Carries a selected general inventory head as a JSON object in a public field.
 */
package com.calrarix.fmminventurscanner.events.inv;

import org.json.JSONObject;

public class GeneralINventoryHeadSelected {

    public JSONObject generalinv;

    public GeneralINventoryHeadSelected(JSONObject generalinv) {
        this.generalinv = generalinv;
    }
}
