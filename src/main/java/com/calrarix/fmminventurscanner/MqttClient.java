/*
 * Wraps a Paho Android MQTT client and reports its state on the default EventBus. The constructor
 * builds the client with a generated id and installs the callbacks, connect() opens a clean
 * session with automatic reconnect, and a failed first connect is retried every ten seconds.
 * request() subscribes to a fresh response topic "inv/res/<uuid>" and publishes the request only
 * after that subscription succeeds; messageArrived turns each JSON reply into an
 * MqttRequestResponse and then drops that subscription. The "/valifile" topic carries plain text
 * and is passed on as an MqttPublish instead. The client id is static, so getRequestId and
 * publishActive use the id of the most recently constructed instance.
 */
package com.calrarix.fmminventurscanner;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.calrarix.fmminventurscanner.events.ShowWaiting;
import com.calrarix.fmminventurscanner.events.mqtt.MqttConnectionFailed;
import com.calrarix.fmminventurscanner.events.mqtt.MqttConnectionSuccess;
import com.calrarix.fmminventurscanner.events.mqtt.MqttPublish;
import com.calrarix.fmminventurscanner.events.mqtt.MqttRequestResponse;

import java.util.Timer;
import java.util.UUID;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.android.service.MqttTraceHandler;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class MqttClient {

    private static final String TAG = "MQTT";
    /**
     * Milliseconds between a failed connect and the next attempt; it is also sent in
     * MqttConnectionFailed so listeners know how long the wait is.
     */
    private final long reconnectDelay = 10000;
    private MqttAndroidClient client;
    private static String clientId;
    /**
     * Replaced on each failed connect, so cancelReconnectHandlers can only reach the most recently
     * scheduled retry.
     */
    private Handler reconnectHandler;
    /**
     * Canceled on the first arriving message and on disconnect; a canceled java.util.Timer accepts
     * no further tasks.
     */
    private Timer timeoutTimer = new Timer();

    MqttClient(Context context, String mqttUrl) {
        Log.d(TAG, "starting mqttclient to: " + mqttUrl);

        // Static, so constructing a second instance changes the id seen by getClientId,
        // getRequestId and publishActive for all instances.
        clientId = org.eclipse.paho.client.mqttv3.MqttClient.generateClientId();
        client = new MqttAndroidClient(context, mqttUrl, clientId);

        client.setCallback(new MqttCallbackExtended() {

            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                // Runs after the first connect and after every automatic reconnect; because the
                // session is clean, the broker forgets subscriptions, so "/valifile" must be
                // subscribed again each time.
                EventBus.getDefault().post(new MqttConnectionSuccess());
                try {
                    client.subscribe("/valifile", 1);
                } catch (MqttException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }

            @Override
            public void connectionLost(Throwable cause) {
                // Nothing is shown or posted when the client still reports connected, or when the
                // cause or its message is null.
                if (!client.isConnected()) {
                    if (cause != null && cause.getMessage() != null) {
                        Toast.makeText(context, "MQTT connection lost! " + cause.getMessage(), Toast.LENGTH_SHORT).show();
                        EventBus.getDefault().post(new MqttConnectionFailed(1));
                    }
                }
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                // Canceled for every message, whatever its topic.
                timeoutTimer.cancel();

                if (topic.equals("/valifile")) {
                    Log.d(TAG, String.format("--------- recv on %s: %s", topic, message));
                    EventBus.getDefault().post(new MqttPublish(topic, message.toString()));
                    // Only one validation file is taken per subscription; the next connectComplete
                    // subscribes again.
                    client.unsubscribe(topic);
                    // the validation file is text lines, not a JSON response
                    return;
                }

                Log.d(TAG, String.format("--------- recv on %s: bytes: %s", topic, message.getPayload().length));

                // The payload is decoded with the platform default charset and must be a JSON
                // object; otherwise the JSONException leaves messageArrived before any event is
                // posted.
                JSONObject res = new JSONObject(new String(message.getPayload()));
                // A missing "err" key or a JSON null both give null; {"err":"not found"} gives
                // "not found".
                String err = res.isNull("err") ? null : res.getString("err");

                // The waiting indicator is hidden before the response is delivered, so a listener
                // that shows it again is not overridden.
                EventBus.getDefault().post(new ShowWaiting(false));
                EventBus.getDefault().post(new MqttRequestResponse(err, res, topic));

                // Only the one-shot response topics that request() creates are dropped; any other
                // topic stays subscribed.
                if (topic.startsWith("inv/res/")) {
                    client.unsubscribe(topic);
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        }); // client.callback

        /* Trace details of paho mqtt messages */
        client.setTraceCallback(new MqttTraceHandler() {
            @Override
            public void traceDebug(String s, String s1) {
                Log.d(TAG, s1);
            }

            @Override
            public void traceError(String s, String s1) {
                Log.e(TAG, s1);
            }

            @Override
            public void traceException(String s, String s1, Exception e) {
                e.printStackTrace();
            }
        });
    }

    public MqttAndroidClient getClient() {
        return client;
    }

    /* CREATING / DESTROYING */

    public void onStop() {
        cancelReconnectHandlers();
    }

    /**
     * removeCallbacksAndMessages(null) drops every pending retry Runnable posted to this handler.
     */
    public void cancelReconnectHandlers() {
        if (reconnectHandler != null) {
            reconnectHandler.removeCallbacksAndMessages(null);
            Log.d(TAG, "reconnect handler removed.");
        }
    }

    public static String getClientId() {
        return clientId;
    }

    /**
     * With clientId "paho123" and position 4 this gives "paho123-4"; before any instance exists
     * the id part is "null".
     */
    public static String getRequestId(Integer waitingPosition){
        return String.format("%s-%s", clientId, waitingPosition);
    }

    /**
     * Returns null when there is no client, when it is not connected, or when disconnect throws;
     * otherwise returns Paho's token for the disconnect.
     */
    public IMqttToken disconnect() {
        timeoutTimer.cancel();
        if (client == null || !client.isConnected()) {
            return null;
        }

        Log.d(TAG, "mqttclient disconnecting and closing...");

        cancelReconnectHandlers();

        client.unregisterResources();
        client.close();
        try {
            return client.disconnect();
        } catch (MqttException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return null;
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    public void onStart() {
    }

    /**
     * Automatic reconnect lets Paho restore a connection that drops after a success, while the
     * failure handler below retries a connect that never succeeded. The keep-alive is ten seconds.
     */
    public void connect() {
        MqttConnectOptions options = new MqttConnectOptions();
        options.setAutomaticReconnect(true);
        options.setCleanSession(true);
        options.setKeepAliveInterval(10);
        try {
            client.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken iMqttToken) {
                    cancelReconnectHandlers();
                }

                @Override
                public void onFailure(IMqttToken token, Throwable exception) {
                    cancelReconnectHandlers();
                    // A failure can be reported while the client is already connected, for example
                    // after connect() was called twice; that case is posted as a success and no
                    // retry is scheduled.
                    if (client.isConnected()) {
                        Log.d(TAG, "connect failure ignored: client is connected.");
                        EventBus.getDefault().post(new MqttConnectionSuccess());
                        return;
                    }
                    Log.d(TAG, "connect failure: " + exception.getMessage());

                    EventBus.getDefault().post(new MqttConnectionFailed(reconnectDelay, 2));

                    // try reconnect
                    reconnectHandler = new Handler();
                    // The Handler binds to the looper of the thread running this callback; the
                    // retry calls connect() again, so attempts repeat until one succeeds or
                    // cancelReconnectHandlers runs.
                    reconnectHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connect();
                        }
                    }, reconnectDelay);
                }
            });
        } catch (MqttException exc) {
            Log.e(TAG, ".connect exc: " + exc.getMessage(), exc);
        }
    }

    /**
     * The payload uses the platform default charset. publish is called even while disconnected,
     * and only the log line marks that case; an MqttException is printed and not rethrown.
     */
    public void publishMessage(String topic, String message, int qos, boolean retained) {
        try {
            MqttMessage mm = new MqttMessage();
            mm.setPayload(message.getBytes());
            mm.setQos(qos);
            mm.setRetained(retained);
            client.publish(topic, mm);

            if (!client.isConnected()) {
                Log.d(TAG, "messages buffered: " + message);
            }
        } catch (MqttException e) {
            System.err.println("Error Publishing: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * requestTopicMask must contain one %s, which is filled with a new UUID that also names the
     * reply topic; for example, mask "req/%s" and id "ab12" publish to "req/ab12" and wait on
     * "inv/res/ab12".
     */
    public void request(String requestTopicMask, String requestMessage, int qos, boolean retained) {
        if (!client.isConnected()) {
            Log.i(TAG, "mqtt not connected.");
            return;
        }

        // A null, empty or whitespace-only message is sent as "{}".
        if (requestMessage == null || requestMessage.trim().isEmpty()) {
            requestMessage = "{}";
        }

        final String msg = requestMessage;
        try {
            String id = UUID.randomUUID().toString();
            final String requestTopic = String.format(requestTopicMask, id);
            final String responseTopic = String.format("inv/res/%s", id);

            // Publishing only in onSuccess means the reply cannot arrive before its subscription
            // exists; if the subscribe fails, the request is never sent.
            client.subscribe(responseTopic, 1, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken iMqttToken) {
                    Log.d(TAG, "subscribed to responsetopic: " + responseTopic);

                    try {
                        client.publish(requestTopic, msg.getBytes(), qos, retained);
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                    Log.e(TAG, throwable.getMessage(), throwable);
                }
            });
        } catch (MqttException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Does nothing without a connected client. The state goes to "clients/<clientId>" as a
     * retained message, so the broker hands the last state to any later subscriber.
     */
    public void publishActive(boolean active) {
        if (client == null || !client.isConnected()) {
            return;
        }

        String topic = String.format("clients/%s", clientId);
        try {
            JSONObject json = new JSONObject();

            json.put("clientId", clientId)
                .put("active", active)
                .put("build.manufacturer", Build.MANUFACTURER)
                .put("build.model", Build.MODEL)
                .put("build.serial", Build.SERIAL)
            ;

            publishMessage(topic, json.toString(),1, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the call through to Paho and lets any MqttException reach the caller.
     */
    public IMqttToken unsubscribe(String topic) throws MqttException {
        return client.unsubscribe(topic);
    }

}
