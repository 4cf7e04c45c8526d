package com.calrarix.fmminventurscanner;

import static org.junit.Assert.assertEquals;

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

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The app beside the broker and the backend stand-in, driven as a user does. */
@RunWith(RobolectricTestRunner.class)
public abstract class ConnectedAppTest {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected Backend backend;

    @Before
    public void startServer() throws Exception {
        Host.prepareDevice();
        Host.startBroker();
        Host.bindMqttService();
        backend = Host.startBackend("1.0.0");
    }

    @After
    public void stopApp() throws Exception {
        try {
            Host.finish(controller);
        } finally {
            if (backend != null) {
                backend.close();
            }
        }
    }

    protected void start() {
        controller = Host.start();
        activity = controller.get();
    }

    protected void startConnected() {
        start();
        Host.waitFor("connection", () -> Host.actionBarColor(activity) == Host.GREEN);
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Types the user and the place (warehouse, row, shelf, floor) of the positions to come. */
    protected void typeLocation(int user, int warehouse, int row, int shelf, int floor) {
        type(user, "anna");
        type(warehouse, "A");
        type(row, "1");
        type(shelf, "2");
        type(floor, "0");
    }

    /** Creates a general inventory on the server and types size 42, qty 3, user and place. */
    protected void openGeneral() {
        startConnected();
        create(R.id.general, R.id.general_inv_name, "1General.txt");
        type(R.id.general_sz_val, "42");
        type(R.id.general_am_val, "3");
        typeLocation(R.id.general_user_val, R.id.general_stocks, R.id.general_rows, R.id.general_shelf, R.id.general_floor);
    }

    protected int displayed() {
        return ((ViewFlipper) activity.findViewById(R.id.vf)).getDisplayedChild();
    }

    protected int indexOf(int id) {
        return ((ViewFlipper) activity.findViewById(R.id.vf)).indexOfChild(activity.findViewById(id));
    }

    /** The colour that the last flash of the screen started with. */
    protected int flashColor() {
        AnimationDrawable flash = (AnimationDrawable) activity.findViewById(R.id.mainLayout).getBackground();
        return ((ColorDrawable) flash.getFrame(0)).getColor();
    }

    /** Taps a create button and waits for the inventory that the server numbers. */
    protected void create(int button, int nameView, String fileName) {
        activity.findViewById(button).performClick();
        Host.waitFor(fileName, () -> text(nameView).equals(fileName));
    }

    /**
     * Writes an inventory file as the app does, one JSON line, numbered as its name begins
     * ("7Upper.txt": 7), with positions 1 to count of qty equal to their posno.
     */
    protected static void write(String fileName, int type, int count) throws Exception {
        JSONArray positions = new JSONArray();
        for (int no = 1; no <= count; no++) {
            positions.put(new JSONObject().put("posno", no).put("barcode", "1234567").put("size", "42").put("qty", no)
                    .put("warehouse", "A").put("line", "1").put("columnx", "2").put("floor", "0").put("suser", "anna"));
        }
        JSONObject head = new JSONObject().put("type", type).put("no", Integer.parseInt(fileName.replaceAll("\\D.*", "")))
                .put("positions", positions);
        Files.write(new File(Host.DOWNLOADS, fileName).toPath(), (head + "\n").getBytes());
    }

    protected static JSONObject inventory(String fileName) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(Host.DOWNLOADS, fileName).toPath())));
    }

    protected static JSONArray positions(String fileName) throws Exception {
        return inventory(fileName).getJSONArray("positions");
    }

    /** The row of the inventory list that names the file. */
    protected TableRow listRow(String fileName) {
        TableLayout list = activity.findViewById(R.id.inv_header_layout);
        for (int i = 0; i < list.getChildCount(); i++) {
            TableRow row = (TableRow) list.getChildAt(i);
            if (((TextView) row.getChildAt(0)).getText().toString().equals(fileName)) {
                return row;
            }
        }
        throw new AssertionError(fileName + " is not listed");
    }

    /** From the menu: the inventory list, then "apri" on the file. */
    protected void openPositions(String fileName) {
        activity.findViewById(R.id.mm2).performClick();
        listRow(fileName).getChildAt(1).performClick();
        assertEquals(indexOf(R.id.vf_2), displayed());
    }
}
