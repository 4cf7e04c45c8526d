/*
 * Tests the scanner paths of the upper and general screens, with the EMDK scanner classes driven
 * from the test. scan() pulls the trigger through Scanner, and Host.waitFor runs the main looper
 * until the app has handled the read. The upper tests first wait for the validation file that
 * arrives after connecting, because an upper save checks the material and size against it. On both
 * screens a scan fills the fields and saves the values that were shown before it. Each test
 * therefore checks the file on disk after a second scan or after the save button.
 */
package com.calrarix.fmminventurscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Environment;
import android.view.KeyEvent;

import com.example.fmminventurscanner.R;
import com.symbol.emdk.EMDKManager;
import com.symbol.emdk.EMDKResults;
import com.symbol.emdk.barcode.Scanner;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Scanning and saving positions on a Zebra device. */
public class ScanJobsTest extends ConnectedAppTest {

    @Before
    public void zebraDevice() {
        // Set before any test starts the activity, so the app sees a Zebra device from its first
        // lifecycle step.
        ShadowBuild.setManufacturer("Zebra Technologies");
    }

    @After
    public void emdkServiceBack() {
        // EMDKManager.status is static, so a failure set by one test would otherwise carry into
        // the next.
        EMDKManager.status = EMDKResults.STATUS_CODE.SUCCESS;
    }

    /** Pulls the trigger once the scanner has a read armed. */
    private static void scan(String barcode) {
        // pullTrigger returns false while no read is armed, so waitFor keeps running the main
        // looper and retrying until the app has armed one. The barcode is therefore delivered
        // exactly once.
        Host.waitFor("an armed scanner", () -> Scanner.pullTrigger(barcode));
    }

    private static void waitForToast(String text) {
        Host.waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private void openUpper() {
        startConnected();
        // The upper saves below depend on this file, which only arrives after connecting.
        Host.waitFor("validation file", () -> new File(Host.DOWNLOADS, "fmminvvali.txt").exists());
        create(R.id.upper, R.id.upper_inv_name, "1Upper.txt");
        typeLocation(R.id.upper_user_val, R.id.upper_stocks, R.id.upper_rows, R.id.upper_shelf, R.id.upper_floor);
    }

    private void showUpper(String material, String size, String qty) {
        type(R.id.upper_sm_val, material);
        type(R.id.upper_sz_val, size);
        type(R.id.upper_am_val, qty);
    }

    @Test
    public void scannerOpensOnResumeAndShutsDownOnPause() {
        start();
        scan("4006381333931");
        scan("4006381333948");

        // While paused, the trigger is pulled once without waiting and must find no armed read.
        // After resume, scan() waits for a read to be armed again.
        controller.pause();
        assertFalse(Scanner.pullTrigger("4006381333955"));
        controller.resume();
        scan("4006381333955");
    }

    @Test
    public void withoutTheEmdkServiceAnErrorDialogShows() {
        // Set before start(), so the EMDK manager fails while the activity opens, which must show
        // the dialog with msg_emdkfailure.
        EMDKManager.status = EMDKResults.STATUS_CODE.FAILURE;
        start();
        assertEquals(activity.getString(R.string.msg_emdkfailure),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void upperScanFillsTheFieldsAndTheNextScanSavesThem() throws Exception {
        openUpper();
        // The scan fills material 1234567, size 42 and qty 05 into the three fields, but saves
        // nothing yet: the file still holds no positions.
        scan("1234567X42XXXXX05XX");
        Host.waitFor("the scan", () -> text(R.id.upper_sm_val).equals("1234567"));
        assertEquals("42", text(R.id.upper_sz_val));
        assertEquals("05", text(R.id.upper_am_val));
        assertEquals(0, positions("1Upper.txt").length());

        // The next scan saves what the fields showed as posno 1, storing qty 05 as the number 5
        // along with the typed user, and then shows its own values. The screen flashes green for
        // the save.
        scan("7654321X38XXXXX03XX");
        Host.waitFor("the next scan", () -> text(R.id.upper_sm_val).equals("7654321"));
        JSONObject saved = positions("1Upper.txt").getJSONObject(0);
        assertEquals(1, saved.getInt("posno"));
        assertEquals("1234567", saved.getString("barcode"));
        assertEquals("42", saved.getString("size"));
        assertEquals(5, saved.getInt("qty"));
        assertEquals("anna", saved.getString("suser"));
        assertEquals(Color.GREEN, flashColor());
    }

    @Test
    public void upperScanRejectsWrongLengthsUnknownPairsAndQtyText() throws Exception {
        openUpper();
        // The ten-character code is rejected with a toast and a red flash.
        scan("1234567X42");
        waitForToast("Invalid Barcode");
        assertEquals(Color.RED, flashColor());

        // The validation file pairs 1111111 with 40, not 38, so saving these shown values on the
        // scan fails, and the field keeps 1111111 instead of taking the scanned material.
        showUpper("1111111", "38", "2");
        scan("1234567X42XXXXX05XX");
        waitForToast("Barcode/size not found in validation file");
        assertEquals("1111111", text(R.id.upper_sm_val));

        // The pair is valid but qty "ab" is no number, so this save fails too; after both failures
        // the file still has no position.
        showUpper("1234567", "42", "ab");
        scan("7654321X38XXXXX03XX");
        waitForToast("invalid: qty");
        assertEquals("1234567", text(R.id.upper_sm_val));
        assertEquals(0, positions("1Upper.txt").length());
    }

    @Test
    public void upperSavesByButtonAndEnter() throws Exception {
        openUpper();
        showUpper("1234567", "42", "5");
        // A save by button writes posno 1 and clears the material field for the next entry.
        activity.findViewById(R.id.upper_save_data).performClick();
        assertEquals(1, positions("1Upper.txt").getJSONObject(0).getInt("posno"));
        assertEquals("", text(R.id.upper_sm_val));

        showUpper("7654321", "38", "3");
        // An Enter key released in the material field saves just as the button does, here as posno
        // 2.
        activity.findViewById(R.id.upper_sm_val).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(2, positions("1Upper.txt").getJSONObject(1).getInt("posno"));

        showUpper("1234567", "42", "1");
        // With the user emptied, the save is refused for suser.
        type(R.id.upper_user_val, "");
        activity.findViewById(R.id.upper_save_data).performClick();
        assertEquals("invalid: suser", ShadowToast.getTextOfLatestToast());

        type(R.id.upper_user_val, "anna");
        File vali = new File(Host.DOWNLOADS, "fmminvvali.txt");
        // Without the validation file the save is refused; an empty file below gets the same
        // toast.
        vali.delete();
        activity.findViewById(R.id.upper_save_data).performClick();
        assertEquals("Empty/Invalid Validation Data", ShadowToast.getTextOfLatestToast());

        Files.write(vali.toPath(), new byte[0]);
        // The toast is reset so the assertion below sees a new one, not the earlier toast, which
        // has the same text.
        ShadowToast.reset();
        activity.findViewById(R.id.upper_save_data).performClick();
        assertEquals("Empty/Invalid Validation Data", ShadowToast.getTextOfLatestToast());
        // None of the three refused saves added a position.
        assertEquals(2, positions("1Upper.txt").length());
    }

    @Test
    public void generalScanAndSaveNumberThePositions() throws Exception {
        // openGeneral has already typed size 42, qty 3, the user and the place, so a scanned code
        // is all a general position still needs.
        openGeneral();

        scan("4006381333931");
        Host.waitFor("the scan", () -> text(R.id.general_code_val).equals("4006381333931"));
        // The second scan saves the first code as the first position and shows its own code.
        scan("4006381333948");
        Host.waitFor("the next scan", () -> text(R.id.general_code_val).equals("4006381333948"));
        assertEquals("4006381333931", positions("1General.txt").getJSONObject(0).getString("barcode"));

        // The button saves the shown code as posno 2 and clears the code field.
        activity.findViewById(R.id.general_save_data).performClick();
        JSONObject second = positions("1General.txt").getJSONObject(1);
        assertEquals(2, second.getInt("posno"));
        assertEquals("4006381333948", second.getString("barcode"));
        assertEquals("", text(R.id.general_code_val));

        // Both an empty and a non-numeric qty are refused with the same toast, and neither is
        // written.
        for (String qty : new String[] {"", "x"}) {
            type(R.id.general_code_val, "4006381333955");
            type(R.id.general_am_val, qty);
            activity.findViewById(R.id.general_save_data).performClick();
            assertEquals("Missing qty/menge", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(2, positions("1General.txt").length());

        // a save that can't be written keeps the inventory as it was
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        // Code and qty are now valid, so only the read-only storage stops this save, and the file
        // keeps its two positions.
        type(R.id.general_am_val, "3");
        activity.findViewById(R.id.general_save_data).performClick();
        assertEquals("ExternalStorage is not writeable!", ShadowToast.getTextOfLatestToast());
        assertEquals(2, positions("1General.txt").length());
    }

    @Test
    public void generalSizeAndQtyAreKeptAcrossRestarts() {
        startConnected();
        create(R.id.general, R.id.general_inv_name, "1General.txt");
        // Focus moves from field to field as a user's would, so whatever the app does when a field
        // loses focus runs for both typed values before the activity is finished.
        activity.findViewById(R.id.general_sz_val).requestFocus();
        type(R.id.general_sz_val, "42");
        activity.findViewById(R.id.general_am_val).requestFocus();
        type(R.id.general_am_val, "3");
        activity.findViewById(R.id.general_code_val).requestFocus();
        Host.finish(controller);

        // A new activity on the same application shows the size and qty typed in the last one,
        // without waiting for a connection.
        start();
        assertEquals("42", text(R.id.general_sz_val));
        assertEquals("3", text(R.id.general_am_val));
    }
}
