/*
 * Keeps general-inventory files in the public Downloads directory, each holding one JSON head line
 * whose "positions" array collects scanned entries. initGeneralFile draws an unused negative
 * number, writes a fresh head to "<no>General.txt" and shows that name in the UI.
 * generalInventorySave validates a scanned record, reads the head, gives the record the next
 * position number and rewrites the file through a temporary file via updateGeneralFile. EventBus
 * subscribers clear form fields on BackToMenu and EndApp, but only while the handler is registered
 * between eventBusRegister and eventBusUnregister.
 */
package com.calrarix.fmminventurscanner.reshandler;

import android.app.Activity;
import android.os.Environment;
import android.support.design.widget.TextInputEditText;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.example.fmminventurscanner.R;
import com.calrarix.fmminventurscanner.SC;
import com.calrarix.fmminventurscanner.events.fmminventur.BackToMenu;
import com.calrarix.fmminventurscanner.events.fmminventur.EndApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Timestamp;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeneralInventoryHandler implements InventurResHandler {
    private static final String TAG = "GeneralInventoryHandler";
    /**
     * Every file name this class reads, writes, lists or deletes is resolved against this
     * Downloads directory.
     */
    private final File path;
    private final String LOG_TAG_EXTERNAL_STORAGE = "EXTERNAL_STORAGE";
    private final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION = 1;
    /**
     * Source of the inventory numbers drawn in getRandomNo.
     */
    private Random random;
    private Activity activity;
    /**
     * Most recent toast, kept so showToast can tell whether it is still on screen before showing
     * another.
     */
    private Toast toast;


    public GeneralInventoryHandler(Activity activity) {
        this.path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        this.random = new Random();
        this.activity = activity;
    }

    /**
     * Must be paired with eventBusUnregister; EventBus refuses to register the same object twice,
     * and the subscribers below receive events only while registered.
     */
    public void eventBusRegister() {
        EventBus.getDefault().register(this);
    }

    public void eventBusUnregister() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * True only for the MEDIA_MOUNTED state, so a read-only mount counts as not writable.
     */
    public boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showToast(String msg) {
        // A null message still gives the user generic feedback, shown at once without the
        // visibility check below.
        if (msg == null) {
            this.toast = Toast.makeText(activity, "Failed Operation", Toast.LENGTH_SHORT);
            this.toast.show();
            return;
        }
        // A new toast replaces the previous one only once the previous one is no longer showing.
        // This keeps rapid errors from queueing up a backlog of toasts. A text toast without a
        // view (apps targeting Android 11 and later) is replaced.
        if (this.toast == null || this.toast.getView() == null || !this.toast.getView().isShown()) {
            if(this.toast != null)
                this.toast.cancel();
            this.toast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT);
            this.toast.show();
        }
    }

    /**
     * Empties only the code field; user and location fields are left for onEndApp to clear.
     */
    private void clear() {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextInputEditText code = activity.findViewById(R.id.general_code_val);
                code.setText("");

            }
        });
    }

    @Override
    public void reload() {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBackToMenu(BackToMenu backToMenu) {
        clear();
    }

    /**
     * Resets the user and the warehouse/row/floor/shelf location fields; the code field is handled
     * by clear().
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEndApp(EndApp exitApp) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextInputEditText user = activity.findViewById(R.id.general_user_val);
                TextInputEditText stocks = activity.findViewById(R.id.general_stocks);
                TextInputEditText rows = activity.findViewById(R.id.general_rows);
                TextInputEditText floor = activity.findViewById(R.id.general_floor);
                TextInputEditText shelf = activity.findViewById(R.id.general_shelf);
                user.setText("");
                stocks.setText("");
                rows.setText("");
                floor.setText("");
                shelf.setText("");
            }
        });

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEmdkOnData() {

    }

    @Override
    public void handle(Activity activity, JSONObject jsondata) {
        Log.i("REQ at GeneralInv..", String.valueOf(jsondata));

        jsondata.optString("req", "");
    }

    /**
     * Matches the trimmed name exactly against the regular files in Downloads; returns true only
     * after a successful delete, and a name with no match ends in a toast and false.
     */
    private boolean deleteGeneralFile(String filename) {
        if (filename == null || filename.trim().isEmpty()) {
            Log.i("Missing File", "Missing String name");
            showToast("Couldnt delete General-File, no filename found");
            return false;
        }
        filename = filename.trim();
        File file[] = this.path.listFiles();
        for (File current : file) {
            if(current.isFile() && current.getName().equals(filename)) {
                if(!current.delete()) {
                    showToast("Couldn't delete file: " + filename);
                    return false;
                }
                return true;
            }
        }
        showToast("Deletion failed for: " + filename);
        return false;
    }

    private boolean updateGeneralFile(JSONObject newJson, String filename) {
        // generateGeneralFile opens in append mode, so the new JSON goes to an emptied temporary
        // file first; in the old file it would land on a second line, and the next save would
        // still read the stale first line as the header. The old file is deleted and replaced by
        // the temporary one only once that is written, so a failed write loses no position.
        File temp = new File(this.path, SC.TEMP_FILE);
        temp.delete();
        if(!generateGeneralFile(SC.TEMP_FILE, newJson.toString()))
            return false;
        // The old file is removed before the rename; if the rename then fails, the new contents
        // remain only in the temporary file.
        if(!deleteGeneralFile(filename) || !temp.renameTo(new File(this.path, filename.trim()))) {
            Log.e("Error", "Error updatedGeneralFile");
            return false;
        }
        Log.i("Success", "Successfully updated file");
        // After a successful save the code field is emptied for the next scan.
        clear();
        return true;
    }

    /**
     * Checks fields in a fixed order and stops at the first missing or blank one, showing that
     * field's own toast.
     */
    public boolean validateGeneralData(Activity activity, JSONObject data) {
        Log.i(TAG, "Start General Validation..");

        try {
            if (!data.has("barcode") || data.get("barcode") == null || data.getString("barcode").trim().isEmpty()) {
                showToast("Invalid/Missing barcode/code");
                return false;
            }
            // Only the integer sentinel -1 counts as a missing quantity; 0 passes.
            if (!data.has("qty") || data.get("qty") == null || data.get("qty").equals(-1)) {
                showToast("Missing qty/menge");
                return false;
            }
            // Length is taken on the untrimmed string, so "M" fails and "XL" passes.
            if (!data.has("size") || data.get("size") == null || data.getString("size").trim().isEmpty() || data.getString("size").length() < 2) {
                showToast("Missing size/gr\u00f6\u00dfe");
                return false;
            }
            if (!data.has("suser") || data.get("suser") == null || data.getString("suser").trim().isEmpty()) {
                showToast("Missing user/benutzer");
                return false;
            }
            if (!data.has("warehouse") || data.get("warehouse") == null || data.getString("warehouse").trim().isEmpty()) {
                showToast("Missing Lager/stock");
                return false;
            }
            if (!data.has("line") || data.get("line") == null || data.getString("line").trim().isEmpty()) {
                showToast("Missing Reihe/row");
                return false;
            }
            if (!data.has("columnx") || data.get("columnx") == null || data.getString("columnx").trim().isEmpty()) {
                showToast("Missing Regal/shelf");
                return false;
            }
            if (!data.has("floor") || data.get("floor") == null || data.getString("floor").trim().isEmpty()) {
                showToast("Couldnt find file to delete");
                return false;
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            showToast(e.getCause().getMessage());
            return false;
        }
        return true;
    }

    /**
     * Validation comes first; only a valid record leads to reading the existing file, and a file
     * that does not exist ends as an IOException toast.
     */
    public boolean generalInventorySave(Activity activity, JSONObject data, String filename) {
        if (data == null || filename == null || filename.trim().isEmpty()) {
            showToast("Data or filename for generalinv is missing");
            return false;
        }
        boolean valid = validateGeneralData(activity, data);
        if (valid)
            Log.i(TAG, "Validation success");
        else
            Log.e(TAG, "Validation failed");

        if (valid) {
            Log.i("generalInventorySave", String.valueOf(data));
            File generalFile = new File(this.path, filename.trim());
            JSONObject headerObject;
            // an empty position list yields posno 1
            int highestPosno = 0;
            final String posHead = "positions";
            int num_pos = 0;
            try (BufferedReader bufferedReader = new BufferedReader(new FileReader(generalFile))) {
                // Only the first line is read as the head, which is why every write keeps the
                // whole JSON on a single line.
                String header = bufferedReader.readLine();
                headerObject = new JSONObject(header);

                if (headerObject.has(posHead)) {

                    num_pos = headerObject.getJSONArray(posHead).length();
                    if (num_pos != 0) {
                        // Takes the maximum, not the count: posnos 1, 4, 2 give highestPosno 4 and
                        // the new record gets 5.
                        highestPosno = -1;
                        for (int i = 0; i < num_pos; i++) {
                            final int posno = headerObject.getJSONArray(posHead).getJSONObject(i).getInt("posno");
                            if (posno > highestPosno) {
                                highestPosno = posno;
                            }
                        }
                    }
                    // The posno is written into the caller's data object itself before that object
                    // is added to the array.
                    data.put("posno", highestPosno + 1);
                    headerObject.getJSONArray(posHead).put(data);
                } else {
                    Log.e(TAG, "Missing Positions Field for save");
                    showToast("Missing Positions Field for saving Generalinv");
                    return false;
                }
                bufferedReader.close();
                return updateGeneralFile(headerObject, filename);

            } catch (IOException | JSONException e) {
                showToast(e.getMessage());
                Log.e(TAG, e.getMessage(), e);
                return false;
            }
        }
        return false;
    }

    private boolean generateGeneralFile(String filename, String jsonString) {
        if (!isExternalStorageWritable()) {
            showToast("ExternalStorage is not writeable!");
            return false;
        }
        if (filename == null || jsonString == null) {
            showToast("Couldnt create General File, filename or data null");
            return false;
        }

        File file = new File(this.path, filename.trim());
        // Append mode is true. A file that already exists gains a second line instead of being
        // replaced, which is why updates write to an emptied temporary file first.
        try (FileOutputStream fo = new FileOutputStream(file, true);
             OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fo)) {
            outputStreamWriter.write(jsonString);
            // Ending each JSON string with the line separator lets readLine return exactly the
            // head as the first line.
            String newline = System.getProperty("line.separator");
            outputStreamWriter.write(newline);
            outputStreamWriter.close();
            fo.close();
        } catch (IOException e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Builds a head such as
     * {"ts_created":"…","ts_synced":"","suser":"-","type":2,"no":-42,"positions":[]}; if a put
     * fails, the fields added so far are still returned.
     */
    private String initHead(int no) {
        JSONObject head = new JSONObject();
        try {
            Timestamp ts = new Timestamp(System.currentTimeMillis());
            head.put("ts_created", ts.toString());
            head.put("ts_synced", "");
            head.put("suser", "-");
            head.put("type", 2);
            head.put("no", no);
            head.put("positions", initPos());

        } catch (JSONException e) {
            showToast(e.getCause().getMessage());
            e.printStackTrace();
            Log.e(TAG, e.getCause().getMessage());
        }
        return head.toString();
    }

    private JSONArray initPos() {
        return new JSONArray();
    }

    private int getRandomNo() {
        // nextInt(1000) yields 0..999, so the result lies in -1..-1000; a draw of 41 gives -42.
        return (this.random.nextInt(1000) + 1) * (-1);
    }

    private String createFileName(int no) {
        // A number of -42 gives "-42General.txt".
        return String.format("%sGeneral.txt", no);
    }

    /**
     * The TextView is updated through runOnUiThread, since this may be called off the main thread.
     */
    private void setUiFileName(Activity activity, String filename) {
        if(filename == null) {
            showToast("Filename for UI is empty/null");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView inventurInfo = activity.findViewById(R.id.general_inv_name);
                inventurInfo.setText(filename);
            }
        });
    }

    /**
     * Draws the number, writes the head as the file's only line, and only after a successful write
     * shows the file name in the UI.
     */
    public boolean initGeneralFile(Activity activity) {
        Log.i(TAG, "NEW GENERAL INVENTORY");
        int randomNo = getRandomNo();
        // A number that an inventory in Downloads already uses is drawn again: appended to that
        // file, the new head would be ignored.
        while (new File(this.path, createFileName(randomNo)).exists()) randomNo = getRandomNo();
        String filename = createFileName(randomNo);
        String data = initHead(randomNo);
        if(filename == null || data == null) {
            showToast("Missing filename or data for general-inv creation");
            return false;
        }
        if(!generateGeneralFile(filename, data))
            { return false; }
        Log.i("Success", "Successfully created " + filename);
        setUiFileName(activity, filename);
        return true;
    }


}
