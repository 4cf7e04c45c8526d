/*
 * Marker event with no fields; only its type carries meaning.
 */
package com.calrarix.fmminventurscanner.events.mqtt;

public class MqttConnectionSuccess {
    public MqttConnectionSuccess() {
    }
}
