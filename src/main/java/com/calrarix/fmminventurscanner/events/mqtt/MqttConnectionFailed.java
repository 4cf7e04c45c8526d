/*
 * Reports a failed MQTT connection with an integer source; reconnectDelay stays -1 unless the
 * two-argument constructor supplies a delay.
 */
package com.calrarix.fmminventurscanner.events.mqtt;

public class MqttConnectionFailed {
    private long reconnectDelay = -1;
    public int source =0;

    public MqttConnectionFailed(int source) {
        this.source=source;
    }

    public MqttConnectionFailed(long reconnectDelay, int source) {
        this.reconnectDelay = reconnectDelay;
        this.source=source;
    }

    public long getReconnectDelay() {
        return reconnectDelay;
    }
}
