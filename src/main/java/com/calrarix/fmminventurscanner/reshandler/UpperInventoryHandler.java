/*
 * Runs the upper-inventory screen. It creates inventory files in the public Downloads directory,
 * checks scanned positions and adds them to those files. Each file holds a JSON head with a
 * "positions" array on its first line. initUpperFile writes a new file under a random negative
 * number. upperInventorySave reads that first line, adds the position with the next posno and
 * rewrites the file through updateUpperFile, which writes a temporary file first. Between
 * eventBusRegister and eventBusUnregister, EventBus events clear the entry or header fields, and
 * every view change goes through runOnUiThread.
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
import com.calrarix.fmminventurscanner.events.inv.UpperInventoryHeadSelected;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one activity and one CreateInventoryHandler for its lifetime. The activity is used for
 * toasts and view lookups, and the CreateInventoryHandler supplies the validation data.
 */
public class UpperInventoryHandler implements InventurResHandler {
    private SimpleDateFormat dateFormat;
    private JSONObject sc_listhead;
    private CreateInventoryHandler createInventoryHandler;
    private Activity activity;
    private static final String TAG = "UpperInventoryHandler";
    /**
     * Resolved once when the class loads. Every inventory file, the temporary file and the delete
     * scan use this directory.
     */
    private static final File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    private final String LOG_TAG_EXTERNAL_STORAGE = "EXTERNAL_STORAGE";
    /**
     * Shared by all instances; getRandomNo is the only method that draws from it.
     */
    private static Random random = new Random();
    private final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION = 1;
    /**
     * Holds the last toast from showToast, so the next message can check whether it is still on
     * screen and cancel it.
     */
    private Toast toast;

    public UpperInventoryHandler(Activity activity) {
        sc_listhead = new JSONObject();
        dateFormat = new SimpleDateFormat("dd.MM.yyyy.HH.mm.ss");
        createInventoryHandler = new CreateInventoryHandler(activity);
        this.activity = activity;
    }

    public void eventBusRegister() {
        EventBus.getDefault().register(this);
    }

    public void eventBusUnregister() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Empties the three position entry fields on the UI thread, so it can be called from any
     * thread. The header fields keep their values.
     */
    private void clear() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextInputEditText tv_sm = activity.findViewById(R.id.upper_sm_val);
                TextInputEditText tv_am = activity.findViewById(R.id.upper_am_val);
                TextInputEditText tv_sz = activity.findViewById(R.id.upper_sz_val);

                tv_sm.setText("");
                tv_am.setText("");
                tv_sz.setText("");
            }
        });
    }

    /**
     * A null text shows a fixed failure message. Otherwise a new toast replaces the old one only
     * when no toast is on screen, so rapid messages do not pile up. A text toast without a view
     * (apps targeting Android 11 and later) is replaced.
     */
    private void showToast(String txt) {
        if (txt == null) {
            toast = Toast.makeText(activity, "Failed Operation", Toast.LENGTH_SHORT);
            toast.show();
            return;
        }
        if (toast == null || toast.getView() == null || !toast.getView().isShown()) {
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(activity, txt, Toast.LENGTH_SHORT);
            toast.show();
        }
    }


    /**
     * Returning to the menu empties only the position fields; the header fields are cleared by
     * onEndApp.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBackToMenu(BackToMenu backToMenu) {
        clear();
    }

    /**
     * Clears the header fields: user, stock, row, floor and shelf. The subscription already runs
     * on the main thread, so runOnUiThread runs the block at once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEndApp(EndApp endApp) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextInputEditText tv_user = activity.findViewById(R.id.upper_user_val);
                TextInputEditText tv_stock = activity.findViewById(R.id.upper_stocks);
                TextInputEditText tv_row = activity.findViewById(R.id.upper_rows);
                TextInputEditText tv_floor = activity.findViewById(R.id.upper_floor);
                TextInputEditText tv_shelf = activity.findViewById(R.id.upper_shelf);
                tv_user.setText("");
                tv_stock.setText("");
                tv_row.setText("");
                tv_floor.setText("");
                tv_shelf.setText("");
            }
        });
    }

    @Override
    public void handle(Activity activity, JSONObject res_data) {
        Log.i("REQ at UpperInventory..", String.valueOf(res_data));
        res_data.optString("req", "");
        clear();
    }

    @Override
    public void reload()
    {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEmdkOnData() {
        Log.i("onEmdkOnData", "Im at onemdkData..");
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpperInventorySeleced(UpperInventoryHeadSelected event) {

    }
    /**
     * Scans Downloads for a regular file whose name exactly equals the trimmed name and deletes
     * the first match. If no file matches, it returns false without a toast, so callers treat a
     * missing file like a failed delete.
     */
    private boolean deleteUpperFile(String upperInvFile) {
        if (upperInvFile == null || upperInvFile.trim().isEmpty()) {
            Log.e("UpperInventoryHandler", "Missing String name");
            showToast("Missing filename for delete operation");
            return false;
        }
        upperInvFile = upperInvFile.trim();
        for (File file : path.listFiles()) {
            if (file.isFile()) {
                if (file.getName().equals(upperInvFile)) {
                    if (file.delete()) {
                        return true;
                    } else {
                        showToast("Couldnt delete upper file");
                        return false;
                    }
                }
            }
        }
        return false;
    }

    private boolean updateUpperFile(JSONObject UpperFileJSON, String upperInvFile) {
        if (upperInvFile == null || UpperFileJSON == null) {
            showToast("Couldnt update upper file, missing data or filename");
            return false;
        }
        upperInvFile = upperInvFile.trim();

        // generateUpperFile appends, so the rewritten JSON goes to an emptied temporary file
        // first; after the old line, only the old first line would be read back. The old file is
        // deleted and replaced by it only once that is written, so a failed write loses nothing.
        // If the delete fails, the old file stays.
        File temp = new File(path, SC.TEMP_FILE);
        temp.delete();
        if (generateUpperFile(SC.TEMP_FILE, UpperFileJSON.toString()) && deleteUpperFile(upperInvFile)) {
            return temp.renameTo(new File(path, upperInvFile));
        }
        Log.e("Error", "Error updatedGeneralFile");
        return false;
    }

    /**
     * Stops at the first failure and shows a toast naming it. Every key must be present with
     * non-blank text, and barcode needs at least 7 characters, so "123456" fails. A JSONException
     * in this loop is only logged, and the next key is checked.
     */
    public boolean validateUpperData(JSONObject UpperData) {
        List<String> localRequiredKeys = Arrays.asList("barcode", "qty", "size", "warehouse", "line", "columnx", "floor", "suser");

        //validate all required keys
        for (String rkey : localRequiredKeys) {
            try {
                if (!UpperData.has(rkey) || UpperData.get(rkey) == null || UpperData.getString(rkey).trim().isEmpty()) {
                    //general invalid data...
                    showToast("invalid: " + rkey);
                    return false;
                }

                if (rkey.endsWith("barcode")) {
                    if (UpperData.getString(rkey).length() < 7) {
                        showToast("invalid barcode length");
                        return false;
                    }
                }
            } catch (JSONException ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
        }

        // Each element is read as an object that maps a barcode to its size. The data is fetched
        // only after all key checks pass.
        JSONArray valiFileData = createInventoryHandler.getValiFileData();


        //validate that size matches correct barcode in vali file
        if (valiFileData == null || valiFileData.length() == 0) {
            showToast("Empty/Invalid Validation Data");
            return false;
        }
        try {
            String barcode = UpperData.getString("barcode");
            String size = UpperData.getString("size");

            // The position passes when any element has the barcode as a key with a value equal to
            // the size string. For example, {"4001234":"M"} accepts barcode 4001234 with size M
            // but rejects size L.
            for (int i = 0; i < valiFileData.length(); i++) {
                if (valiFileData.getJSONObject(i).has(barcode) && valiFileData.getJSONObject(i).get(barcode).equals(size))
                {
                    return true;
                }
            }
            showToast("Barcode/size not found in validation file");
            return false;
        } catch (JSONException ex) {
            Log.e(TAG, ex.getMessage(), ex);
            showToast(ex.getMessage());
            return false;
        }
    }


    /**
     * Validates the position, then adds it to the existing file named upperInvFile and rewrites
     * that file. The file must start with a JSON head on its first line, as initUpperFile writes
     * it; later lines are not read.
     */
    public boolean upperInventorySave(Activity activity, JSONObject data, String upperInvFile) {
        if (data != null && upperInvFile != null && !upperInvFile.trim().isEmpty()) {
            upperInvFile = upperInvFile.trim();
            //validate the position data
            if (validateUpperData(data)) {
                Log.d(TAG, "Validation success");
                Log.d("upperInventorySave", data.toString());
                File filePath = new File(path, upperInvFile);
                BufferedReader reader = null;
                String line;
                JSONObject drfInv;
                try {
                    reader = new BufferedReader(new FileReader(filePath));
                    line = reader.readLine();
                    drfInv = new JSONObject(line);
                    /* append the entry with the next position number */
                    if (drfInv.has("positions")) {
                        // The new posno is one above the highest existing posno, or 1 when the
                        // list is empty: with posnos 1, 3 and 2, the new one gets 4. The code
                        // scans for the maximum instead of using the count, so gaps in the
                        // numbering cannot produce a duplicate.
                        int posno = 0;
                        JSONArray listOfPositions = drfInv.getJSONArray("positions");
                        int positionCount = listOfPositions.length();

                        if (positionCount != 0) {
                            posno = -1;
                            for (int h = 0; h < positionCount; h++) {
                                if (listOfPositions.getJSONObject(h).getInt("posno") > posno) {
                                    posno = listOfPositions.getJSONObject(h).getInt("posno");
                                }
                            }
                        }
                        // Changes the caller's data object in place: it gains the posno key and is
                        // then added to the positions array.
                        data.put("posno", posno + 1);
                        drfInv.getJSONArray("positions").put(data);
                        // After a successful rewrite, the entry fields are cleared for the next
                        // scan; if the rewrite fails, they keep their values.
                        if (updateUpperFile(drfInv, upperInvFile)) {
                            clear();
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        Log.e(TAG, "missing positions to save. ");
                        showToast("Missing positions.");
                        return false;
                    }
                } catch (IOException | JSONException ex) {
                    showToast(ex.getMessage());
                    Log.e(TAG, String.valueOf(ex.getMessage()));
                } finally {
                    // Closes the reader on every path, including the returns inside the try.
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException ex) {
                            Log.e(TAG, ex.getMessage(), ex);
                        }
                    }
                }
            } else {
                Log.d(TAG, "Valdiation failed");
                return false;
            }
        } else {
            showToast("Missing data for Inventory save");
            return false;
        }
        return false;
    }


    /**
     * Appends datastr and a line separator to the named file in Downloads, creating the file if it
     * does not exist. It shows toasts directly instead of through showToast, so the toast field is
     * left unchanged.
     */
    private boolean generateUpperFile(String filename, String datastr) {
        if (filename == null || datastr == null) {
            Toast.makeText(activity, "Couldnt create Upper file filename or datastr is null", Toast.LENGTH_SHORT).show();
            return false;
        }
        filename = filename.trim();

        File myExternalFile = new File(path, filename);
        try (FileOutputStream fos = new FileOutputStream(myExternalFile, true);
             OutputStreamWriter myOutWriter = new OutputStreamWriter(fos)) {

            myOutWriter.write(datastr);
            myOutWriter.write(System.getProperty("line.separator"));
            myOutWriter.close();
            fos.close();
            return true;

        } catch (IOException ex) {
            Log.e(TAG, String.valueOf(ex.getMessage()));
            Toast.makeText(activity, ex.getMessage(), Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Builds the head of a new inventory: the creation time as a Timestamp string, an empty
     * ts_synced, the user "-", type 2, the given number and an empty positions array for
     * upperInventorySave to fill.
     */
    private String initHead(int no) {
        JSONObject upperFile = new JSONObject();
        try {
            upperFile.put("ts_created", new Timestamp(System.currentTimeMillis()).toString());
            upperFile.put("ts_synced", "");
            upperFile.put("suser", "-");
            upperFile.put("type", 2);
            upperFile.put("no", no);
            upperFile.put("positions", initPos());

        } catch (JSONException ex) {
            showToast(ex.getCause().getMessage());
            Log.e(TAG, ex.getCause().getMessage());
            ex.printStackTrace();
        }
        return upperFile.toString();
    }

    private JSONArray initPos() {
        return new JSONArray();
    }

    /**
     * Returns a number from -1000 to -1: nextInt(1000) gives 0 to 999, adding one gives 1 to 1000,
     * and the sign is then flipped.
     */
    private int getRandomNo() {
        int no = random.nextInt(1000) + 1;
        no *= -1;
        return no;
    }

    /**
     * Puts the number first, so -42 becomes "-42Upper.txt".
     */
    private String createFileName(int no) {
        return String.format("%sUpper.txt", no);
    }

    private void setUiFileName(Activity activity, String filename) {
        if (filename == null) {
            showToast("Couldnt set filename to ui, missing filename");
            return;
        }
        filename = filename.trim();
        // This copy is needed because filename is reassigned above, and the anonymous Runnable can
        // only capture an effectively final variable.
        String finalFilename = filename;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView tv_inv_upper_name = activity.findViewById(R.id.upper_inv_name);
                tv_inv_upper_name.setText(finalFilename);
            }
        });
    }

    /**
     * Creates a new inventory file with an unused negative number and the head from initHead, then
     * shows its name in upper_inv_name. If the file cannot be written, it returns false and shows
     * a toast.
     */
    public boolean initUpperFile(Activity activity) {
        Log.i(TAG, "NEW UPPER INVENTORY");
        int no = getRandomNo();
        // A number that an inventory in Downloads already uses is drawn again: appended to that
        // file, the new head would be ignored.
        while (new File(path, createFileName(no)).exists()) no = getRandomNo();
        String filename = createFileName(no);
        if (generateUpperFile(filename, initHead(no))) {
            Log.i("Success", "Successfully created " + filename);

            setUiFileName(activity, filename);
            return true;
        } else {
            Log.e("Error", "Couldnt create " + filename);
            showToast("Couldnt create file: " + filename);
            return false;
        }
    }
}
