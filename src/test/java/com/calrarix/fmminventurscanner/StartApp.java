package com.calrarix.fmminventurscanner;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.example.fmminventurscanner.R;

import backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as its launcher would, with Robolectric as its host: `mvn test -Dtest=StartApp`.
 * It starts the broker and the backend stand-in with the sample data of stubs/sample, and prints
 * what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.prepareDevice();
        Host.startBroker();
        Host.bindMqttService();
        try (Backend backend = Host.startBackend("1.0.0")) {
            ActivityController<MainActivity> controller = Host.start();
            MainActivity activity = controller.get();
            Host.waitFor("connection", () -> Host.actionBarColor(activity) != 0);
            ViewFlipper screens = activity.findViewById(R.id.vf);
            System.out.println("title: " + activity.getSupportActionBar().getTitle());
            System.out.println("connected: " + (Host.actionBarColor(activity) == Host.GREEN));
            System.out.println("screen: " + screens.getDisplayedChild());
            print(screens.getCurrentView());
            Host.finish(controller);
        }
    }

    private static void print(View view) {
        if (view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
