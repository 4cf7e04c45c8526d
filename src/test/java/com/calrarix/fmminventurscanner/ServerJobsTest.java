/*
 * Tests the app against the broker and the backend that are started before each test: the
 * connection colour, the validation file, creating inventories and releasing them. An inventory
 * made through create() gets its number from the backend, and that number names the file.
 * release() taps the button and confirms; the tests then wait on backend.uploaded, the screen and
 * the file in Downloads. Error answers come from the backend and show as a dialog with its text.
 */
package com.calrarix.fmminventurscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.TableLayout;

import com.example.fmminventurscanner.R;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs that talk to the server: connection, validation file, create, release, error answers. */
public class ServerJobsTest extends ConnectedAppTest {

    @Test
    public void connectsGreenAndWritesTheValidationFile() throws Exception {
        startConnected();
        File vali = new File(Host.DOWNLOADS, "fmminvvali.txt");
        Host.waitFor("validation file", vali::exists);

        // The file holds the backend's sample pairs verbatim, each material mapped to a size.
        assertEquals("[{\"1234567\":\"42\"}, {\"7654321\":\"38\"}, {\"1111111\":\"40\"}]",
                new String(Files.readAllBytes(vali.toPath())));
        // The current file label must be six groups of digits joined by dots, the third group of
        // four digits.
        assertTrue(text(R.id.currentInvFile).matches("\\d\\d\\.\\d\\d\\.\\d{4}\\.\\d\\d\\.\\d\\d\\.\\d\\d"));

        // paused and resumed without being stopped, as under another window: it comes again
        vali.delete();
        // A pause and resume without a stop must bring the file again, so deleting it first shows
        // that it is freshly written.
        controller.pause().resume();
        Host.waitFor("validation file after resume", vali::exists);
    }

    @Test
    public void actionBarTurnsRedWhenTheBrokerIsDown() throws Exception {
        // The backend is closed and nulled first so the @After step doesn't close it again.
        // stopBroker fails unless this test run started the broker.
        backend.close();
        backend = null;
        Host.stopBroker();
        start();
        Host.waitFor("connection failure", () -> Host.actionBarColor(activity) == Host.RED);
    }

    @Test
    public void createsAnUpperInventory() throws Exception {
        startConnected();
        create(R.id.upper, R.id.upper_inv_name, "1Upper.txt");

        assertEquals(indexOf(R.id.vf_upper), displayed());
        // A new upper inventory is type 1, numbered 1 as the first one, with no positions.
        JSONObject head = inventory("1Upper.txt");
        assertEquals(1, head.getInt("type"));
        assertEquals(1, head.getInt("no"));
        assertEquals(0, head.getJSONArray("positions").length());
    }

    @Test
    public void createsAGeneralInventory() throws Exception {
        startConnected();
        create(R.id.general, R.id.general_inv_name, "1General.txt");

        assertEquals(indexOf(R.id.vf_general), displayed());
        assertEquals(2, inventory("1General.txt").getInt("type"));
    }

    /** Releases the open inventory and confirms; returns the confirmation dialog. */
    private AlertDialog release() {
        activity.findViewById(R.id.release_inventorylist).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog is returned so a caller can tell any later dialog apart from it.
        Host.click(confirm, DialogInterface.BUTTON_POSITIVE);
        return confirm;
    }

    @Test
    public void releasesAnInventoryToTheServer() throws Exception {
        openGeneral();
        type(R.id.general_code_val, "4006381333931");
        // One position with this code is saved before back leads to the menu and on to the list.
        activity.findViewById(R.id.general_save_data).performClick();
        activity.onBackPressed();
        openPositions("1General.txt");

        release();
        // The button stays disabled while the release runs. The wait below needs the upload, the
        // list on screen and the button enabled again.
        assertFalse(activity.findViewById(R.id.release_inventorylist).isEnabled());
        Host.waitFor("release", () -> backend.uploaded(1) != null && displayed() == indexOf(R.id.vf_invheader)
                && activity.findViewById(R.id.release_inventorylist).isEnabled());
        assertEquals("4006381333931", backend.uploaded(1).getJSONArray("positions").getJSONObject(0).getString("barcode"));
        // After the upload, the local file is deleted and the list has no rows.
        assertFalse(new File(Host.DOWNLOADS, "1General.txt").exists());
        assertEquals(0, ((TableLayout) activity.findViewById(R.id.inv_header_layout)).getChildCount());
    }

    @Test
    public void releaseWithoutPositionsSendsNothing() throws Exception {
        startConnected();
        create(R.id.upper, R.id.upper_inv_name, "1Upper.txt");
        activity.onBackPressed();
        openPositions("1Upper.txt");

        release();
        // Checked without waiting: an inventory with no positions is refused at once, the button
        // stays enabled and the file stays.
        assertEquals("Missing data for release", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.release_inventorylist).isEnabled());
        assertTrue(new File(Host.DOWNLOADS, "1Upper.txt").exists());
    }

    @Test
    public void serverErrorFlashesRedAndShowsItsText() throws Exception {
        // 7Upper.txt is written locally only, so the backend doesn't know inventory 7 and answers
        // with an error.
        write("7Upper.txt", 1, 1);
        startConnected();
        openPositions("7Upper.txt");

        AlertDialog confirm = release();
        // Waits until a dialog other than the confirmation shows; it must carry the backend's
        // text.
        Host.waitFor("error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
        assertEquals("unknown inventory 7", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(Color.RED, flashColor());
        // The button comes back enabled, the file stays, and nothing is uploaded under 7.
        Host.waitFor("release button", () -> activity.findViewById(R.id.release_inventorylist).isEnabled());
        assertTrue(new File(Host.DOWNLOADS, "7Upper.txt").exists());
        assertNull(backend.uploaded(7));
    }
}
