/*
 * Wraps a JSON response object, set once in the constructor and read through getResponse.
 */
package com.calrarix.fmminventurscanner.events.mqtt;

import org.json.JSONObject;

public class MqttRequestHandle {
    private JSONObject response;
    public MqttRequestHandle(JSONObject response) {
        this.response = response;
    }
    public JSONObject getResponse() { return response; }
}
