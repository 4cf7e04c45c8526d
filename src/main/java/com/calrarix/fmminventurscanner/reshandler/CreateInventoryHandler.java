/*
 * Turns a "list.create" server response into a text file in the public Downloads directory and
 * shows the file name in the activity. handle checks the request type, extracts the body, maps its
 * numeric type to a name through getTypeName, builds the name with createFileName, appends the
 * body's JSON as one line via generateFile, and on success hands the name to setUiFileName.
 * Failures at each step go to showToast, which reuses one Toast field across calls.
 * getValiFileData reads a separate JSON array file from the same directory. Subscriber methods
 * receive events only between eventBusRegister and eventBusUnregister.
 */
package com.calrarix.fmminventurscanner.reshandler;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.example.fmminventurscanner.R;
import com.calrarix.fmminventurscanner.events.fmminventur.BackToMenu;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateInventoryHandler implements InventurResHandler {

    private static final String TAG = "CreateInventoryHandler";
    private final String LOG_TAG_EXTERNAL_STORAGE = "EXTERNAL_STORAGE";
    private final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION = 1;
    /**
     * Resolved once per instance; generateFile and getValiFileData both work in this directory.
     */
    private final File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    /**
     * Last toast shown, kept so showToast can tell whether one is still visible and cancel it.
     */
    private Toast toast;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy.HH.mm.ss");
    private Activity activity;

    public CreateInventoryHandler(Activity activity) {
        this.activity = activity;
    }

    /**
     * Pair each call with eventBusUnregister; EventBus throws when the same subscriber is
     * registered twice.
     */
    public void eventBusRegister() {
        EventBus.getDefault().register(this);
    }

    public void eventBusUnregister() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * A null text shows a fallback message. Otherwise a new toast replaces the old one only when
     * none is visible, so messages arriving while one shows are dropped. A text toast without a
     * view (apps targeting Android 11 and later) is replaced.
     */
    private void showToast(String text) {
        if (text==null){
            toast = Toast.makeText(activity, "Failed Operation", Toast.LENGTH_SHORT);
            toast.show();
            return;
        }
        if (toast == null || toast.getView() == null || !toast.getView().isShown()) {

            // The previous toast is cancelled before its reference is overwritten, so it is not
            // left showing.
            if (toast!=null){
                toast.cancel();
            }
            toast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEmdkOnData() {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBackToMenu(BackToMenu backToMenu) {
        clear();
    }

    private void clear() {
    }


    /**
     * The true flag on FileOutputStream appends, so two responses for 7General.txt leave two lines
     * in one file. Returns false only when opening or writing throws an IOException; a null
     * filename throws at trim.
     */
    private boolean generateFile(String filename, String filecontent) {
        filename = filename.trim();
        File file = new File(this.path, filename);
        try (FileOutputStream out = new FileOutputStream(file, true);
             OutputStreamWriter writer = new OutputStreamWriter(out)) {
            writer.append(filecontent);
            // The platform line separator ends each entry, so every body occupies exactly one
            // line.
            writer.append(System.getProperty("line.separator"));
            writer.close();
            out.close();

            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     *  Type Names:
     *  UPPER = 1
     *  GENERAL = 2
     */
    private String getTypeName(Integer inventorytype) {

       // Any other value, including the 0 that handle uses for a missing type, yields "Inventory";
       // a null argument throws NullPointerException.
       return (inventorytype.equals(1)) ? "Upper" :
               (inventorytype.equals(2)) ? "General" : "Inventory";
    }
    /**
      "Upper": File looks likes "1Upper.txt" or "2Upper.txt, ect...".<br>
      "General": File looks likes "1General.txt" or "2General.txt, ect...".
     *
     *
     */
    private String createFileName(int identifiernumber, String type_name) {
        // getTypeName always returns a non-empty name, so calls from handle get a file name here
        // rather than null.
        if (type_name == null || type_name.trim().isEmpty()) {
            this.showToast("Missing type name for file creation");
            return null;
        }
        return String.format("%s%s.txt", identifiernumber, type_name);
    }


    /**
     * Picks the TextView by substring: "7Upper.txt" updates upper_inv_name, "7General.txt" updates
     * general_inv_name, and "7Inventory.txt" updates neither. runOnUiThread keeps the view access
     * on the main thread whatever thread calls this.
     */
    private void setUiFileName(Activity activity, String filename){
        String finalFilename=filename.trim();
                   activity.runOnUiThread(new Runnable() {
            public void run() {
                if (finalFilename.contains("Upper")){
                    TextView tvi = activity.findViewById(R.id.upper_inv_name);
                    tvi.setText(finalFilename);
                }else if (finalFilename.contains("General")){
                    TextView tvi = activity.findViewById(R.id.general_inv_name);
                    tvi.setText(finalFilename);
                }
            }
        });

    }

    /**
     * Parses only the first line of fmminvvali.txt as a JSON array. If the file is missing or the
     * line is not a valid array, it returns null and shows a toast; an empty file gives null.
     */
    public JSONArray getValiFileData(){
        File file = new File(this.path,"fmminvvali.txt");
        JSONArray jsonarray=null;
        BufferedReader br=null;
        try {br = new BufferedReader(new FileReader(file));
            String line = br.readLine();
            if (line != null) jsonarray=new JSONArray(line);
        } catch (IOException | JSONException e) {
            Log.e(TAG, e.getMessage(),e);
            showToast(e.getMessage());
        }finally {
            // br stays null when FileReader throws, so the close only runs for a reader that was
            // opened, parsed or not.
            if (br != null) {
                try {
                    br.close();
                }
                catch (IOException e) {
                    Log.e(TAG, e.getMessage(),e);
                }
            }
        }
        return jsonarray;
    }

    @Override
    public void reload() {

    }


    /**
     * Handles a "list.create" response whose "body" carries the
     * inventory "type" and "no"; the body is written to a file.
    *
    * @param  response from server
    */
    @Override
    public void handle(Activity activity, JSONObject response) {
            // A missing or different "req" value makes the whole response be ignored without any
            // toast.
            if (response.optString("req", "").equals("list.create")) {
                try {
                    // getJSONObject throws JSONException when "body" is absent or not an object,
                    // which the outer catch shows as a toast; an empty response returns here with
                    // its own message.
                    if (response.length() == 0 || response.getJSONObject("body") == null) {
                        showToast("Body/Response from Server is empty/null");
                        return;
                    }

                    JSONObject body = null;
                    // A failure in this second lookup is only printed, leaving body null for the
                    // check below.
                    try {
                        if (response.has("body")) {
                            body = response.getJSONObject("body");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (body == null) {
                        showToast("Body/Hader is null");
                        return;
                    }

                    // A missing type or number becomes 0; a non-numeric value makes getInt throw
                    // into the outer catch. Example: body {"type":2,"no":7} gives General and the
                    // name 7General.txt.
                    Integer inventorytype = (body.has("type") && body.get("type") != null) ? body.getInt("type") : 0;
                    Integer idnr = (body.has("no") && body.get("no") != null) ? body.getInt("no") : 0;

                    // The whole body JSON, not selected fields, is what gets written to the file.
                    String filecontent = body.toString();
                    String type_name = this.getTypeName(inventorytype);


                    if (type_name == null || type_name.trim().isEmpty()) {
                        showToast("Missing type_name for file creation");
                        return;
                    }


                    // A body without type and number produces 0Inventory.txt, which is written but
                    // matches no TextView.
                    String filename = createFileName(idnr, type_name);
                    if (generateFile(filename, filecontent)) {
                        Log.i("Success", "Successfully created " + filename);
                        setUiFileName(activity,filename);

                    }else{
                        showToast("Error couldnt create: " + filename);
                        }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage(), e);
                    showToast(e.getMessage());
                }
            }
        }
}
