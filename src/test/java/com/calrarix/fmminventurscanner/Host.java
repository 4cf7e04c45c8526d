package com.calrarix.fmminventurscanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import backend.Backend;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the host's part that a device does for the app: storage, the stored target, paho's
 * service, the main looper, and the activity's lifecycle.
 */
final class Host {

    /** The device's one external storage folder: the app keeps it in static fields. */
    static final File STORAGE = new File("target/device-storage").getAbsoluteFile();
    static final File DOWNLOADS = new File(STORAGE, Environment.DIRECTORY_DOWNLOADS);

    static final String BROKER = "tcp://127.0.0.1:2883";
    static final int GREEN = 0xFF90C13A;
    static final int RED = 0xFFFB3C35;
    private static Process broker;

    private Host() {
    }

    /** Starts Debian's mosquitto with stubs/mosquitto.conf, unless a broker listens already. */
    static void startBroker() throws IOException {
        if (brokerListening()) {
            return;
        }
        Process started = new ProcessBuilder("/usr/sbin/mosquitto", "-c", "stubs/mosquitto.conf")
                .redirectErrorStream(true).redirectOutput(new File("target/mosquitto.log")).start();
        broker = started;
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        waitFor("mosquitto on port 2883 (see target/mosquitto.log)", Host::brokerListening);
    }

    /** Stops the broker that startBroker started. */
    static void stopBroker() throws InterruptedException {
        if (broker == null) {
            throw new AssertionError("the broker on port 2883 was not started by the tests");
        }
        broker.destroy();
        broker.waitFor();
        broker = null;
    }

    private static boolean brokerListening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 2883), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The backend stand-in with the sample validation file and update package of stubs/sample. */
    static Backend startBackend(String version) throws Exception {
        return new Backend(BROKER, new File("stubs/sample/fmminvvali.txt"), version,
                new File("stubs/sample/fmminventory.apk"));
    }

    /** The colour that the app gave its action bar, 0 for none. */
    static int actionBarColor(Activity activity) {
        View container = activity.findViewById(android.support.v7.appcompat.R.id.action_bar_container);
        Drawable background = ReflectionHelpers.getField(container, "mBackground");
        return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : 0;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Empties the mounted external storage and stores the dev target, before the app starts. */
    static void prepareDevice() {
        delete(STORAGE);
        DOWNLOADS.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        // the public folders (Downloads) lie under it, as on a device; Robolectric has no setter for them
        ReflectionHelpers.setStaticField(ShadowEnvironment.class, "EXTERNAL_FILES_DIR", STORAGE.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(Api.SPKEY, Api.SPVAL_D).commit();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** Binds paho's real MqttService, as the device does for MqttAndroidClient. */
    static void bindMqttService() {
        Intent intent = new Intent(app(), MqttService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), MqttService.class),
                Robolectric.setupService(MqttService.class).onBind(intent));
    }

    /** For a run that must not connect: MqttService can't be bound. */
    static void mqttServiceUnbindable() {
        shadowOf(app()).declareComponentUnbindable(new ComponentName(app(), MqttService.class));
    }

    static ActivityController<MainActivity> start() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs the main looper's due tasks until the condition holds; network callbacks come from other threads. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Clicks a dialog's button: the dialog hands the click on through the main looper. */
    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pauses and destroys the activity, so none of its subscribers stays on the EventBus. */
    static void finish(ActivityController<MainActivity> controller) {
        if (controller != null) {
            controller.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
