package com.calrarix.fmminventurscanner.events.mqtt;

/**
 * Request to publish a payload: the request name (such as "list.create") or a topic, and its text.
 */
public class MqttPublish {
    private String topic;
    private String payload;

    public MqttPublish(String topic, String payload) {
        this.topic = topic;
        this.payload = payload;
    }

    public String getTopic() { return topic; }
    public String getPayload() { return payload; }
}
