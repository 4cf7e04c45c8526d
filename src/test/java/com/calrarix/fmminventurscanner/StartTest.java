/*
 * Robolectric tests of MainActivity's first screen. Each test starts the activity through Host and
 * keeps the controller in a field so tearDown can hand it to Host.finish. One test checks the
 * start state: the flipper's child, the action bar, the version and target texts, and a toast on
 * each create tap. The other taps the target text twice and checks that it flips between DEV and
 * LIVE.
 */
package com.calrarix.fmminventurscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;
import android.widget.ViewFlipper;

import com.example.fmminventurscanner.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Set by each test, so tearDown finishes the activity that test started.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        Host.prepareDevice();
        Host.mqttServiceUnbindable();
    }

    @After
    public void tearDown() {
        Host.finish(controller);
    }

    @Test
    public void startsOnTheMenuWithVersionAndTarget() {
        controller = Host.start();
        MainActivity activity = controller.get();

        // Child 0 of vf is the menu, so any other first child fails here.
        assertEquals(0, ((ViewFlipper) activity.findViewById(R.id.vf)).getDisplayedChild());
        assertNotNull(activity.getSupportActionBar());
        assertEquals("1.0.0", ((TextView) activity.findViewById(R.id.tvVersion)).getText().toString());
        assertEquals(Api.DEV, ((TextView) activity.findViewById(R.id.tvApiDest)).getText().toString());

        // without a connection each create tap toasts; a text toast has no view to ask whether it shows
        activity.findViewById(R.id.upper).performClick();
        activity.findViewById(R.id.general).performClick();
        // The count covers every toast in this test, so each of the two taps must toast exactly
        // once.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("No connection to server", ShadowToast.getTextOfLatestToast());
    }

    /** Live is a fixed address that no run may reach: MqttService stays unbindable and the clock never reaches the update check. */
    @Test
    public void tappingTheTargetSwitchesBetweenDevAndLive() {
        controller = Host.start();
        TextView target = controller.get().findViewById(R.id.tvApiDest);

        target.performClick();
        assertEquals(Api.LIVE, target.getText().toString());
        // Api.target is static, so the switch is checked there too. The second tap brings back
        // DEV, the value the other test expects at start.
        assertEquals(Api.LIVE, Api.target);

        target.performClick();
        assertEquals(Api.DEV, target.getText().toString());
        assertEquals(Api.DEV, Api.target);
    }
}
