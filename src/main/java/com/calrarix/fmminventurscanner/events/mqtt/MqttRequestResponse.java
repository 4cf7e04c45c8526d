/*
 * Bundles an error string, a JSON response and the topic it arrived on, all set in the
 * constructor; getResponse also prints a fixed line to standard output on each call.
 */
package com.calrarix.fmminventurscanner.events.mqtt;

import org.json.JSONObject;

public class MqttRequestResponse {
    private String err;
    private JSONObject response;
    private String topic;

    public MqttRequestResponse(String err, JSONObject response, String topic) {
        this.err = err;
        this.response = response;
        this.topic = topic;
    }

    public String getErr() { return err; }
    public JSONObject getResponse() {
        System.out.println("MqttRequestResponse");
        return response;
    }
    public String getTopic() {
        return topic;
    }
}
