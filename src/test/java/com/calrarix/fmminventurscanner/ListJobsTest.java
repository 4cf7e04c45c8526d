/*
 * Drives the inventory list and the positions screen through the shared base class. Each test
 * first writes inventory files into Downloads with write(), then starts the activity and clicks
 * its way in through the menu button mm2 and the list rows. The private helpers read the positions
 * table, where each row wraps one cell that holds the element views by id. The app reads and
 * rewrites the files, so a delete is checked on disk as well as on screen.
 */
package com.calrarix.fmminventurscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.example.fmminventurscanner.R;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The inventory list, the positions of one inventory, edit and back. */
public class ListJobsTest extends ConnectedAppTest {

    private TableLayout table(int id) {
        return activity.findViewById(id);
    }

    /**
     * Reads one field of a positions row. The row's first child holds the element views, and each
     * element keeps its shown text in a pos_row_element_value child, so row 0 with pos_row_no
     * gives the number of the top position.
     */
    private String position(int row, int element) {
        View cell = ((TableRow) table(R.id.inv_pos).getChildAt(row)).getChildAt(0).findViewById(element);
        return ((TextView) cell.findViewById(R.id.pos_row_element_value)).getText().toString();
    }

    @Test
    public void listsInventoryFilesSortedAndDeletesOneAfterConfirmation() throws Exception {
        // The files are written out of name order, with types 1, 2 and 0 and no positions, so the
        // order asserted below must come from the list's own sorting.
        write("2General.txt", 2, 0);
        write("1Upper.txt", 1, 0);
        write("3Inventory.txt", 0, 0);
        // notes.txt holds no inventory and is expected to stay off the list, which gives three
        // rows, not four.
        Files.write(new File(Host.DOWNLOADS, "notes.txt").toPath(), "-".getBytes());
        start();
        activity.findViewById(R.id.mm2).performClick();

        TableLayout list = table(R.id.inv_header_layout);
        assertEquals(3, list.getChildCount());
        String[] names = {"1Upper.txt", "2General.txt", "3Inventory.txt"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((TextView) ((TableRow) list.getChildAt(i)).getChildAt(0)).getText().toString());
        }
        assertEquals("apri", ((TextView) listRow("1Upper.txt").getChildAt(1)).getText().toString());

        File general = new File(Host.DOWNLOADS, "2General.txt");
        listRow("2General.txt").getChildAt(2).performClick();
        // Cancelling with the negative button must leave both the file and its row.
        Host.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(general.exists());
        assertEquals(3, list.getChildCount());

        listRow("2General.txt").getChildAt(2).performClick();
        Host.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(general.exists());
        assertEquals(2, list.getChildCount());
    }

    @Test
    public void showsThirtyPositionsHighestFirstAndDeletesOne() throws Exception {
        // Each position's qty equals its posno, so 32 positions give a total of 32 * 33 / 2 = 528.
        // With thirty rows shown, highest first, the rows run from 32 down to 3.
        write("5Upper.txt", 1, 32);
        start();
        openPositions("5Upper.txt");

        assertEquals("5Upper.txt", text(R.id.inv_pos_inventory_name).trim());
        assertEquals(30, table(R.id.inv_pos).getChildCount());
        assertEquals("32", position(0, R.id.pos_row_no));
        assertEquals("3", position(29, R.id.pos_row_no));
        assertEquals("Count: 32", text(R.id.inv_pos_count).trim());
        assertEquals("Total: 528", text(R.id.inv_pos_total).trim());

        ((TableRow) table(R.id.inv_pos).getChildAt(0)).getChildAt(0).findViewById(R.id.pos_row_delete).performClick();
        // Confirming the delete on the top row removes posno 32. The screen then starts at 31, and
        // the file keeps 31 positions, none of them numbered 32.
        Host.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("31", position(0, R.id.pos_row_no));
        assertEquals("Count: 31", text(R.id.inv_pos_count).trim());
        JSONArray kept = positions("5Upper.txt");
        assertEquals(31, kept.length());
        for (int i = 0; i < kept.length(); i++) {
            assertTrue(kept.getJSONObject(i).getInt("posno") < 32);
        }
    }

    /** A listed file that holds no inventory, and a position that lacks a key, are told; the rows before it stay. */
    @Test
    public void brokenFilesAreToldAndTheRestShown() throws Exception {
        // Two positions are written; then the first one, posno 1, loses its floor key and the file
        // is written back without its newline.
        write("1Upper.txt", 1, 2);
        JSONObject head = inventory("1Upper.txt");
        head.getJSONArray("positions").getJSONObject(0).remove("floor");
        Files.write(new File(Host.DOWNLOADS, "1Upper.txt").toPath(), head.toString().getBytes());
        // The text "-" is no JSON, yet the file is still listed, as the lines below rely on.
        Files.write(new File(Host.DOWNLOADS, "Inventory notes.txt").toPath(), "-".getBytes());
        start();

        activity.findViewById(R.id.mm2).performClick();
        listRow("Inventory notes.txt").getChildAt(1).performClick();
        // Opening it gives a toast and leaves the list on screen instead of switching to the
        // positions.
        assertEquals("Missing positions in Inventorydata", ShadowToast.getTextOfLatestToast());
        assertEquals(indexOf(R.id.vf_invheader), displayed());

        openPositions("1Upper.txt");
        // Only posno 2 gets a row, and the toast carries org.json's message for the key that posno
        // 1 lacks.
        assertEquals(1, table(R.id.inv_pos).getChildCount());
        assertEquals("2", position(0, R.id.pos_row_no));
        assertEquals("No value for floor", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editOpensTheInventorysScreen() throws Exception {
        write("1Upper.txt", 1, 1);
        write("2General.txt", 2, 1);
        start();

        openPositions("1Upper.txt");
        // The edit button picks the screen by the inventory's type: type 1 opens the upper screen
        // and type 2 the general one, each showing the file's name.
        activity.findViewById(R.id.edit_inventory).performClick();
        assertEquals(indexOf(R.id.vf_upper), displayed());
        assertEquals("1Upper.txt", text(R.id.upper_inv_name).trim());

        // Back from the upper screen, then the list is reached again through the menu.
        activity.onBackPressed();
        openPositions("2General.txt");
        activity.findViewById(R.id.edit_inventory).performClick();
        assertEquals(indexOf(R.id.vf_general), displayed());
        assertEquals("2General.txt", text(R.id.general_inv_name).trim());
    }

    @Test
    public void backLeadsFromPositionsToTheListAndFromScreensToTheMenu() throws Exception {
        write("1Upper.txt", 1, 1);
        start();
        openPositions("1Upper.txt");
        activity.onBackPressed();
        assertEquals(indexOf(R.id.vf_invheader), displayed());

        // Back from the positions shows the list again; reopening and editing then reaches the
        // upper screen.
        listRow("1Upper.txt").getChildAt(1).performClick();
        activity.findViewById(R.id.edit_inventory).performClick();
        // Text is left in both the upper and the general fields; the back step below must clear
        // it.
        type(R.id.upper_sm_val, "1234567");
        type(R.id.general_code_val, "4006381333931");
        activity.findViewById(R.id.mm1).performClick();
        assertEquals(activity.getString(R.string.menu_title_1), activity.getSupportActionBar().getTitle().toString());

        // Back from the screen of menu entry mm1 returns to flipper child 0, puts the app's name
        // back as the title and empties the typed fields. A second back from there finishes the
        // activity.
        activity.onBackPressed();
        assertEquals(0, displayed());
        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle().toString());
        assertEquals("", text(R.id.upper_sm_val));
        assertEquals("", text(R.id.general_code_val));

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
