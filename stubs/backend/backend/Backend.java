package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend server, which can't be had. Through the broker it answers the
 * app's requests on inv/req/(name)/(id) on inv/res/(id) with {"req", "err", "body"}: list.create
 * numbers new inventories 1, 2, 3 ... and answers their head; upload.headwpos keeps an uploaded
 * inventory that it issued. It publishes a validation file, retained, on /valifile, and serves
 * the update check over HTTP on port 40200: GET /scanner/last and GET /scanner/apk.
 */
public class Backend implements AutoCloseable {

    private static final String VALIFILE = "/valifile";

    private final MqttAsyncClient mqtt;
    private final HttpServer http;
    private final Map<Integer, Integer> issued = new ConcurrentHashMap<>();
    private final Map<Integer, JSONObject> uploaded = new ConcurrentHashMap<>();
    private int lastNo;

    /**
     * @param brokerUrl the broker, such as tcp://127.0.0.1:2883
     * @param valiFile  the validation file: lines "barcode;size"
     * @param version   the newest app version that /scanner/last answers
     * @param apk       the file that /scanner/apk sends
     */
    public Backend(String brokerUrl, File valiFile, String version, File apk) throws IOException, MqttException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 40200), 0);
        http.createContext("/scanner/last", exchange -> send(exchange, version.getBytes(StandardCharsets.UTF_8)));
        http.createContext("/scanner/apk", exchange -> send(exchange, Files.readAllBytes(apk.toPath())));
        http.start();

        mqtt = new MqttAsyncClient(brokerUrl, MqttAsyncClient.generateClientId(), new MemoryPersistence());
        mqtt.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws MqttException {
                answer(topic, new String(message.getPayload(), StandardCharsets.UTF_8));
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        mqtt.connect().waitForCompletion();
        mqtt.subscribe("inv/req/#", 1).waitForCompletion();
        mqtt.publish(VALIFILE, Files.readAllBytes(valiFile.toPath()), 1, true).waitForCompletion();
    }

    /** The inventory uploaded under this number, or null. */
    public JSONObject uploaded(int no) {
        return uploaded.get(no);
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void answer(String topic, String payload) throws MqttException {
        String path = topic.substring("inv/req/".length());
        int slash = path.lastIndexOf('/');
        String name = path.substring(0, slash);
        String id = path.substring(slash + 1);
        if (!name.equals("list.create") && !name.equals("upload.headwpos")) {
            // what the app only passes on, such as the validation file it received, gets no answer
            return;
        }
        JSONObject response = new JSONObject();
        try {
            JSONObject request = new JSONObject(payload);
            JSONObject body = name.equals("list.create") ? create(request) : upload(request);
            response.put("req", name).put("err", JSONObject.NULL).put("body", body);
        } catch (JSONException | IllegalArgumentException e) {
            try {
                response.put("req", name).put("err", e.getMessage()).put("body", new JSONObject());
            } catch (JSONException never) {
                throw new IllegalStateException(never);
            }
        }
        mqtt.publish("inv/res/" + id, response.toString().getBytes(StandardCharsets.UTF_8), 1, false);
    }

    private synchronized JSONObject create(JSONObject request) throws JSONException {
        int type = request.getInt("type");
        if (type != 1 && type != 2) {
            throw new IllegalArgumentException("unknown inventory type " + type);
        }
        int no = ++lastNo;
        issued.put(no, type);
        return new JSONObject()
                .put("ts_created", new Timestamp(System.currentTimeMillis()).toString())
                .put("ts_synced", "")
                .put("suser", "-")
                .put("type", type)
                .put("no", no)
                .put("positions", new JSONArray());
    }

    private JSONObject upload(JSONObject inventory) throws JSONException {
        int type = inventory.getInt("type");
        int no = inventory.getInt("no");
        if (!Integer.valueOf(type).equals(issued.get(no))) {
            throw new IllegalArgumentException("unknown inventory " + no);
        }
        uploaded.put(no, inventory);
        return new JSONObject().put("type", type).put("no", no);
    }

    /** Takes the validation file off the broker and stops answering. */
    @Override
    public void close() throws MqttException {
        http.stop(0);
        mqtt.publish(VALIFILE, new byte[0], 1, true).waitForCompletion();
        mqtt.disconnect().waitForCompletion();
        mqtt.close();
    }
}
