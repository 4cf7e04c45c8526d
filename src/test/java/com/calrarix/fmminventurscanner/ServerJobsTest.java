package com.calrarix.fmminventurscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.example.fmminventurscanner.R;

import java.io.File;
import java.nio.file.Files;

import backend.Backend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs that talk to the server: connection, validation file, create, release, error answers. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        Host.prepareDevice();
        Host.startBroker();
        Host.bindMqttService();
        backend = Host.startBackend("1.0.0");
    }

    @After
    public void tearDown() throws Exception {
        try {
            Host.finish(controller);
        } finally {
            if (backend != null) {
                backend.close();
            }
        }
    }

    private void startConnected() {
        controller = Host.start();
        activity = controller.get();
        Host.waitFor("connection", () -> Host.actionBarColor(activity) == Host.GREEN);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int displayed() {
        return ((ViewFlipper) activity.findViewById(R.id.vf)).getDisplayedChild();
    }

    private int indexOf(int id) {
        ViewFlipper vf = activity.findViewById(R.id.vf);
        return vf.indexOfChild(activity.findViewById(id));
    }

    @Test
    public void connectsGreenAndWritesTheValidationFile() throws Exception {
        startConnected();
        File vali = new File(Host.DOWNLOADS, "fmminvvali.txt");
        Host.waitFor("validation file", vali::exists);

        assertEquals("[{\"1234567\":\"42\"}, {\"7654321\":\"38\"}, {\"1111111\":\"40\"}]",
                new String(Files.readAllBytes(vali.toPath())));
        assertTrue(text(R.id.currentInvFile).matches("\\d\\d\\.\\d\\d\\.\\d{4}\\.\\d\\d\\.\\d\\d\\.\\d\\d"));
    }

    @Test
    public void actionBarTurnsRedWhenTheBrokerIsDown() throws Exception {
        backend.close();
        backend = null;
        Host.stopBroker();
        controller = Host.start();
        activity = controller.get();
        Host.waitFor("connection failure", () -> Host.actionBarColor(activity) == Host.RED);
    }

    @Test
    public void createsAnUpperInventory() throws Exception {
        startConnected();
        activity.findViewById(R.id.upper).performClick();
        assertEquals(indexOf(R.id.vf_upper), displayed());

        File file = new File(Host.DOWNLOADS, "1Upper.txt");
        Host.waitFor("1Upper.txt", () -> text(R.id.upper_inv_name).equals("1Upper.txt"));
        JSONObject head = new JSONObject(new String(Files.readAllBytes(file.toPath())));
        assertEquals(1, head.getInt("type"));
        assertEquals(1, head.getInt("no"));
        assertEquals(0, head.getJSONArray("positions").length());
    }

    @Test
    public void createsAGeneralInventory() throws Exception {
        startConnected();
        activity.findViewById(R.id.general).performClick();
        assertEquals(indexOf(R.id.vf_general), displayed());

        Host.waitFor("1General.txt", () -> text(R.id.general_inv_name).equals("1General.txt"));
        JSONObject head = new JSONObject(new String(Files.readAllBytes(new File(Host.DOWNLOADS, "1General.txt").toPath())));
        assertEquals(2, head.getInt("type"));
    }

    private void openPositions(String fileName) {
        activity.findViewById(R.id.mm2).performClick();
        TableLayout list = activity.findViewById(R.id.inv_header_layout);
        for (int i = 0; i < list.getChildCount(); i++) {
            TableRow row = (TableRow) list.getChildAt(i);
            if (((TextView) row.getChildAt(0)).getText().toString().equals(fileName)) {
                row.getChildAt(1).performClick();
            }
        }
        assertEquals(indexOf(R.id.vf_2), displayed());
    }

    /** Releases the open inventory and confirms; returns the confirmation dialog. */
    private AlertDialog release() {
        activity.findViewById(R.id.release_inventorylist).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        Host.click(confirm, DialogInterface.BUTTON_POSITIVE);
        return confirm;
    }

    @Test
    public void releasesAnInventoryToTheServer() throws Exception {
        startConnected();
        activity.findViewById(R.id.general).performClick();
        Host.waitFor("1General.txt", () -> text(R.id.general_inv_name).equals("1General.txt"));
        int[] fields = {R.id.general_code_val, R.id.general_sz_val, R.id.general_am_val, R.id.general_user_val,
                R.id.general_stocks, R.id.general_rows, R.id.general_shelf, R.id.general_floor};
        String[] values = {"4006381333931", "42", "3", "anna", "A", "1", "2", "0"};
        for (int i = 0; i < fields.length; i++) {
            ((TextView) activity.findViewById(fields[i])).setText(values[i]);
        }
        activity.findViewById(R.id.general_save_data).performClick();
        activity.onBackPressed();
        openPositions("1General.txt");

        release();
        assertFalse(activity.findViewById(R.id.release_inventorylist).isEnabled());
        Host.waitFor("release", () -> backend.uploaded(1) != null && displayed() == indexOf(R.id.vf_invheader)
                && activity.findViewById(R.id.release_inventorylist).isEnabled());
        assertEquals("4006381333931", backend.uploaded(1).getJSONArray("positions").getJSONObject(0).getString("barcode"));
        assertFalse(new File(Host.DOWNLOADS, "1General.txt").exists());
        assertEquals(0, ((TableLayout) activity.findViewById(R.id.inv_header_layout)).getChildCount());
    }

    @Test
    public void releaseWithoutPositionsSendsNothing() throws Exception {
        startConnected();
        activity.findViewById(R.id.upper).performClick();
        Host.waitFor("1Upper.txt", () -> text(R.id.upper_inv_name).equals("1Upper.txt"));
        activity.onBackPressed();
        openPositions("1Upper.txt");

        release();
        assertEquals("Missing data for release", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.release_inventorylist).isEnabled());
        assertTrue(new File(Host.DOWNLOADS, "1Upper.txt").exists());
    }

    @Test
    public void serverErrorFlashesRedAndShowsItsText() throws Exception {
        Files.write(new File(Host.DOWNLOADS, "7Upper.txt").toPath(), ("{\"type\":1,\"no\":7,\"positions\":[{\"posno\":1,"
                + "\"barcode\":\"1234567\",\"size\":\"42\",\"qty\":5,\"warehouse\":\"A\",\"line\":\"1\",\"columnx\":\"2\","
                + "\"floor\":\"0\",\"suser\":\"anna\"}]}\n").getBytes());
        startConnected();
        openPositions("7Upper.txt");

        AlertDialog confirm = release();
        Host.waitFor("error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
        assertEquals("unknown inventory 7", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        AnimationDrawable flash = (AnimationDrawable) activity.findViewById(R.id.mainLayout).getBackground();
        assertEquals(Color.RED, ((ColorDrawable) flash.getFrame(0)).getColor());
        assertTrue(new File(Host.DOWNLOADS, "7Upper.txt").exists());
        assertEquals(null, backend.uploaded(7));
    }
}
