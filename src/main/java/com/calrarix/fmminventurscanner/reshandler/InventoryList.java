/*
 * Manages inventory files stored as one-line JSON in the public Downloads folder: it lists them,
 * shows and edits their positions, and sends one to the server as an MQTT publish event over
 * EventBus. loadInventoryList scans the folder and fills the header table. Each row's open button
 * reads a file into the shared currentInventoryData and shows up to 30 of its positions. Deleting
 * a position rewrites the file through a temp file and redraws the list. startReleaseInventoryList
 * disables the release button and posts the file's content; handle later takes the server's
 * "upload.headwpos" reply, deletes that file, returns to the refreshed list and enables the button
 * again. Views are always changed inside runOnUiThread, and eventBusRegister must run before the
 * subscriber methods receive any events.
 */
package com.calrarix.fmminventurscanner.reshandler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.content.res.AppCompatResources;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.example.fmminventurscanner.R;
import com.calrarix.fmminventurscanner.SC;
import com.calrarix.fmminventurscanner.U;
import com.calrarix.fmminventurscanner.events.fmminventur.BackToMenu;
import com.calrarix.fmminventurscanner.events.mqtt.MqttPublish;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response handler that also owns the inventory screens; one instance holds the activity and the
 * currently opened inventory between calls.
 */
public class InventoryList implements InventurResHandler {

    private static final String TAG ="InventorxyList";

    private final String LOG_TAG_EXTERNAL_STORAGE = "EXTERNAL_STORAGE";
    private final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION = 1;


    private ViewFlipper vfl;
    private Activity activity;
    private Toast toast;
    /**
     * Positions array of the opened file; it is replaced with a new array after each position
     * delete, so it is not always the same object that was read.
     */
    private JSONArray currentInventoryDataPositions;
    /**
     * Whole JSON object of the file opened last by openInventoryPos; the position delete dialog
     * changes it and writes it back, so a file must be opened before that dialog is used.
     */
    private JSONObject currentInventoryData;

    /**
     * Height 35 is given in pixels, because TableRow.LayoutParams takes raw pixel sizes.
     */
    private TableRow.LayoutParams button_params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
            35);
    private TableRow.LayoutParams delete_button_params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                                                                                   35);
    private TableRow.LayoutParams lp = new TableRow.LayoutParams(
            TableRow.LayoutParams.WRAP_CONTENT
    );

    /**
     * Folder that every inventory file name is resolved against, for listing, reading, rewriting
     * and deleting.
     */
    private File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);


    public InventoryList(Activity preset){
        activity = preset;
    }

    public void eventBusRegister() {
        EventBus.getDefault().register(this);
    }

    public void eventBusUnregister() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Only refreshes the drawable state of the ViewFlipper on the UI thread; no table content is
     * removed here.
     */
    private void clear(){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.findViewById(R.id.vf).refreshDrawableState();
            }
        });
    }

    /**
     * Runs on the UI thread because it may be called from background work such as response
     * handling.
     */
    private void showToast(final String msg){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null message, for example from an exception whose getMessage() is null, still
                // shows a generic "Failed Operation" toast, and that toast replaces any earlier
                // one.
                if(msg == null) {
                    toast = Toast.makeText(activity,"Failed Operation",Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }

                // a text toast without a view (apps targeting Android 11 and later) is replaced
                if (toast == null || toast.getView() == null || !toast.getView().isShown()){
                    if(toast != null) toast.cancel();
                    toast = Toast.makeText(activity,msg,Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });
    }
    /**
     * Runs on the main thread when a BackToMenu event is posted, and only refreshes the flipper.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBackToMenu(BackToMenu backevent){
        clear();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEmdkOnData(){

        Log.i("onEmdkOnData","Im at onemdkData..");
    }

    /**
     * Handles only "upload.headwpos", the server's reply to a release. Every other request, and a
     * reply with no "body", only enables the release button again, so the button that
     * startReleaseInventoryList disabled is unlocked on those paths too.
     */
    @Override
    public void handle(Activity activity, JSONObject data) {
        String req = data.optString("req","");

        if(!data.has("body")) {showToast("Missing body object inside of server response"); activateReleaseButton(); return;}

        if (req.equals("upload.headwpos")) {
            try {
                JSONObject body = data.getJSONObject("body");
                // The body must name both the inventory type and number, because together they
                // rebuild the file name that is deleted below.
                if(!body.has("type") || !body.has("no") || body.getString("no") == null) {
                    Log.e("Error", "Missing data for File identity: " + body.opt("type") + ", " + body.opt("no"));
                    showToast("Missing data for File identity: " + body.opt("type") + ", " + body.opt("no"));
                    activateReleaseButton();
                    return;
                }

                // Example: type 1 and no "42" give "42Upper.txt", the file whose content was
                // published for this reply.
                String inventory_filename = getFilenameFromIdentifier(
                        body.getInt("type"),
                        body.getString("no")
                ).trim();

                if(inventory_filename.trim().isEmpty()){
                    Log.e("Error","Filename couldnt be created.." + body.get("type") + ", " + body.get("no"));
                    activateReleaseButton();
                    return;
                }
                // The uploaded file is removed locally once the server has confirmed it; a file
                // that is already gone still counts as success.
                deleteIventoryFile(activity,inventory_filename);

                // Redirect to List View
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewFlipper vf = activity.findViewById(R.id.vf);
                        // Switches the flipper back to the header list view; the release button is
                        // enabled in the same UI step.
                        vf.setDisplayedChild(vf.indexOfChild(activity.findViewById(R.id.vf_invheader)));
                        activateReleaseButton();
                    }
                });
                clear();
                // Rescans the folder so the deleted file's row goes away from the header table.
                loadInventoryList(activity);
            } catch (JSONException e) {
                showToast(e.getMessage());
                Log.e(TAG,e.getMessage());
                e.printStackTrace();
                activateReleaseButton();
            }
        } else{
            activateReleaseButton();
        }

    }

    // Util Methods
    private String getFilenameFromIdentifier(int type,String no){
        String identity = "Inventory";
        if(no == null) {showToast("Missing no for FilenameIdentifier"); activateReleaseButton(); return null;}


        if(type == 1)
            identity = "Upper";
        else if(type == 2)
            identity = "General";
        return String.format("%s%s.txt",no,identity);
    }

    /**
     * Deletes the file in path whose name equals the trimmed filename exactly. It returns the
     * result of File.delete for a match, and true when no file matches, so callers treat a missing
     * file as already deleted.
     */
    private boolean deleteIventoryFile(final Activity activity, String filename){

        Log.i("Delete File", "Delete Inventory File");
        // Blank names also enable the release button again, because this method is part of the
        // release reply path.
        if(filename == null || filename.trim().isEmpty()) {Log.i("Missing File", "Missing String name"); showToast("Missing filename for delete Inventoryfile"); activateReleaseButton(); return false; }
        String tempFilename = filename.trim();
        //open Inventory list and look if file exists
        for(final File file : path.listFiles()){

            if(file.isFile() && file.getName().equals(tempFilename)){
                boolean deleted =  file.delete();
                Log.d(TAG,"deleted file: "+tempFilename);
                return deleted;
            }
        }
        Log.w(TAG,"no file deleted although called so: "+tempFilename);
        return true;
    }

    /**
     * Rebuilds the header table from the sorted file names. Each row holds the name, an "apri"
     * button that opens its positions, and a delete button that asks for confirmation first.
     */
    private void setInventoryListToUi(Activity activity, final ArrayList<String> file_list){
        activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final TableLayout tl = activity.findViewById(R.id.inv_header_layout);
                            // Clearing first keeps repeated loads from adding duplicate rows.
                            tl.removeAllViews();
                            for (int i = 0; i < file_list.size(); i++) {


                                final TableRow tr = new TableRow(activity);
                                // Copied into a final local so that the click listeners below keep
                                // this row's name instead of the loop index.
                                final String file_name = file_list.get(i);

                                TextView tv = new TextView(activity);
                                tv.setTextSize(18);
                                tv.setText(file_list.get(i));
                                tr.addView(tv);

                                Button delete = new Button(activity);
                                delete.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(activity,
                                                                                    R.drawable.ic_baseline_delete_24px), null,
                                                                                null, null);
                                delete.setBackground(null);
                                delete.setLayoutParams(delete_button_params);
                                delete.setGravity(Gravity.NO_GRAVITY);

                                Button play = new Button(activity);
                                play.setText("apri");

                                play.setLayoutParams(button_params);
                                play.setGravity(Gravity.CENTER_HORIZONTAL);
                                play.setTextSize(18);
                                play.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        openInventoryPos(activity,file_name);
                                    }
                                });

                                play.setLayoutParams(button_params);
                                tr.addView(play);

                                delete.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(final View buttonDelete) {
                                        // The delete button's parent is the TableRow, which is
                                        // removed after the user confirms.
                                        final View table_row = (View) buttonDelete.getParent();
                                        final AlertDialog.Builder alert_delete = new AlertDialog.Builder(activity);
                                        alert_delete.setTitle("Cancellazione");
                                        alert_delete.setMessage("Conferma cancellazione.");

                                        alert_delete.setPositiveButton("Conferma", new AlertDialog.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                // The file is deleted and only this row is removed;
                                                // the list is not rescanned, so the other rows keep
                                                // their order.
                                                deleteIventoryFile(activity,file_name);
                                                ViewGroup container = ((ViewGroup) table_row.getParent());
                                                // A row that is already detached has no parent; then
                                                // only the dialog is closed.
                                                if (container == null) dialog.dismiss();
                                                else {
                                                    container.removeView(table_row);
                                                    container.invalidate();
                                                    dialog.dismiss();
                                                }

                                            }}
                                        );


                                        alert_delete.setNegativeButton("abortire", new AlertDialog.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                dialog.cancel();
                                            }
                                        });
                                        AlertDialog alert_dialog = alert_delete.create();
                                        alert_dialog.show();
                                    }
                                });
                                tr.addView(delete);

                                // Inserting at index i keeps the table in the sorted order of
                                // file_list.
                                tl.addView(tr,i);
                            }


                        }
                    });
    }
    /**
     * Finds the element by id only inside the section parent_id. Every section of pos_row_layout
     * reuses the same label and value ids, so a search over the whole layout would always find the
     * first section.
     */
    private TextView getPosRowElement(LinearLayout layout,int parent_id,int id){
        View v = layout.findViewById(parent_id);
        return v.findViewById(id);
    }
    /**
     * Shows the number of positions and the sum of their "qty" values. Example: quantities "3" and
     * " 5" give Count: 2 and Total: 8; a value that is not a number is logged and adds 0.
     */
    private void setPositionsTotal(Activity activity, List<JSONObject> positions){
        TextView count = activity.findViewById(R.id.inv_pos_count);
        TextView total = activity.findViewById(R.id.inv_pos_total);
        int totalCount = 0;
        for(final JSONObject pos : positions){
            try {
                totalCount += ((pos.getString("qty") != null)?Integer.parseInt(pos.getString("qty").trim()):0);
            } catch (JSONException | NumberFormatException e) {
                Log.e(TAG,e.getMessage());
            }
        }
        count.setText("Count: "+positions.size()+" ");
        total.setText("Total: "+totalCount+" ");
    }
    /**
     * Sorts all positions, shows totals for every one of them, then shows the first 30 rows only.
     * Example: with 45 positions the header reads Count: 45, and the 30 rows with the highest
     * position numbers are listed.
     */
    private void setInventoryPosListToUI(final Activity activity, final String inv_file_name, JSONArray inventory_pos){
        if(inv_file_name == null || inventory_pos == null) {showToast("Missing Data for view"); return; }
        String view_element_header_text = activity.getString(R.string.inv_pos_header_text);
        String view_element_header_text2 = activity.getString(R.string.inv_pos_header_text2);
        String view_element_header_text3 = activity.getString(R.string.inv_pos_header_text3);
        String view_element_header_text4 = activity.getString(R.string.inv_pos_header_text4);
        String view_element_header_text5 = activity.getString(R.string.inv_pos_header_text5);
        String view_element_header_text6 = activity.getString(R.string.inv_pos_header_text6);
        String view_element_header_text7 = activity.getString(R.string.inv_pos_header_text7);
        String view_element_header_text8 = activity.getString(R.string.inv_pos_header_text8);

        final List<JSONObject> lpositions = U.asList(inventory_pos);
        // Sort by position number, highest first
        Collections.sort(lpositions, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject lhs, JSONObject rhs) {
                try {
                    Integer leftPosNo = lhs.getInt("posno");
                    Integer rightPosNo = rhs.getInt("posno");
                    return rightPosNo.compareTo(leftPosNo);
                } catch (JSONException e) {
                    Log.e(TAG,e.getMessage());
                }
                return 0;
            }
        });
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setPositionsTotal(activity,lpositions);
            }
        });
        // A view of the front of the sorted list, so a row's index i is also its index in
        // lpositions.
        final List<JSONObject> ipositions = lpositions.subList(0,Math.min(30,inventory_pos.length()));
        final int pos_count = ipositions.size();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewFlipper vf = activity.findViewById(R.id.vf);
                vf.setDisplayedChild(vf.indexOfChild(activity.findViewById(R.id.vf_2)));

                TextView inv_pos_no = activity.findViewById(R.id.inv_pos_inventory_name);
                inv_pos_no.setText(inv_file_name+" ");

                final TableLayout tl = activity.findViewById(R.id.inv_pos);
                tl.removeAllViews();
                LayoutInflater layoutInflater =
                        (LayoutInflater) activity.getApplicationContext()
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                int i = 0;
                try {
                // The loop stops at the first position that lacks any of the eight keys; rows
                // added before it stay, and a toast shows the JSON error.
                for (;i < pos_count ; i++) {
                    TableRow tr = new TableRow(activity);

                    JSONObject element = ipositions.get(i);
                    String posno = element.getString("posno");
                    String mat = element.getString("barcode");
                    String size = element.getString("size");
                    String qty = element.getString("qty");
                    String stockno = element.getString("warehouse");
                    String rowno = element.getString("line");
                    String columnno = element.getString("columnx");
                    String etagge = element.getString("floor");


                    final LinearLayout pos_row = (LinearLayout) layoutInflater.inflate(R.layout.pos_row_layout, null);
                    // The index tag is read back when the row is deleted; pos_row_delete must sit
                    // directly inside this inflated root so that its parent carries the tag.
                    pos_row.setTag(i);

                    TextView current = getPosRowElement(pos_row,R.id.pos_row_no,R.id.pos_row_element_label);
                    current.setText(view_element_header_text);
                    current = getPosRowElement(pos_row,R.id.pos_row_no,R.id.pos_row_element_value);
                    current.setText(posno);

                    current = getPosRowElement(pos_row,R.id.pos_row_mat,R.id.pos_row_element_label);
                    current.setText(view_element_header_text2);
                    current = getPosRowElement(pos_row,R.id.pos_row_mat,R.id.pos_row_element_value);
                    current.setText(mat);

                    current = getPosRowElement(pos_row,R.id.pos_row_size,R.id.pos_row_element_label);
                    current.setText(view_element_header_text3);
                    current = getPosRowElement(pos_row,R.id.pos_row_size,R.id.pos_row_element_value);
                    current.setText(size);

                    current = getPosRowElement(pos_row,R.id.pos_row_qty,R.id.pos_row_element_label);
                    current.setText(view_element_header_text4);
                    current = getPosRowElement(pos_row,R.id.pos_row_qty,R.id.pos_row_element_value);
                    current.setText(qty);

                    current = getPosRowElement(pos_row,R.id.pos_row_stock,R.id.pos_row_element_label);
                    current.setText(view_element_header_text5);
                    current = getPosRowElement(pos_row,R.id.pos_row_stock,R.id.pos_row_element_value);
                    current.setText(stockno);

                    current = getPosRowElement(pos_row,R.id.pos_row_row,R.id.pos_row_element_label);
                    current.setText(view_element_header_text6);
                    current = getPosRowElement(pos_row,R.id.pos_row_row,R.id.pos_row_element_value);
                    current.setText(rowno);

                    current = getPosRowElement(pos_row,R.id.pos_row_column,R.id.pos_row_element_label);
                    current.setText(view_element_header_text7);
                    current = getPosRowElement(pos_row,R.id.pos_row_column,R.id.pos_row_element_value);
                    current.setText(columnno);

                    current = getPosRowElement(pos_row,R.id.pos_row_floor,R.id.pos_row_element_label);
                    current.setText(view_element_header_text8);
                    current = getPosRowElement(pos_row,R.id.pos_row_floor,R.id.pos_row_element_value);
                    current.setText(etagge);

                    View delete = pos_row.findViewById(R.id.pos_row_delete);
                        delete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                                final View table_row = (View) view.getParent();
                                final AlertDialog.Builder alert_delete = new AlertDialog.Builder(activity);
                                alert_delete.setTitle("Cancellazione");
                                alert_delete.setMessage("Conferma cancellazione.");

                                alert_delete.setPositiveButton("Conferma", new AlertDialog.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    View row = (View) view.getParent();
                                                    ViewGroup container = ((ViewGroup) row.getParent());
                                                    container.removeView(row);
                                                    container.invalidate();
                                                    container.refreshDrawableState();

                                                    // The tag was set from the loop index of ipositions,
                                                    // which matches lpositions because the sublist
                                                    // starts at index 0.
                                                    int index = (Integer) row.getTag();
                                                    Log.d(TAG,"deleting position at index: "+index);

                                                    // Removes the entry from the full sorted list, then
                                                    // stores it as the new "positions" of
                                                    // currentInventoryData, so the written file keeps
                                                    // the sorted order.
                                                    lpositions.remove(index);
                                                    try {
                                                        currentInventoryDataPositions = new JSONArray(lpositions);
                                                        currentInventoryData.put("positions",currentInventoryDataPositions);
                                                    } catch (JSONException e) {
                                                        Log.e(TAG,e.getMessage(),e);
                                                    }
                                                    // Writes the whole changed object back to the file
                                                    // before redrawing, so the view and the file stay
                                                    // the same.
                                                    initSaveChangeInventoryPos(activity,inv_file_name,currentInventoryData);
                                                    // The redraw sorts again and assigns fresh tags, so
                                                    // index tags stay valid after each delete.
                                                    setInventoryPosListToUI(activity,inv_file_name,currentInventoryDataPositions);
                                                }
                                            });
                                    }}
                                );


                                alert_delete.setNegativeButton("abortire", new AlertDialog.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.cancel();
                                    }
                                });
                                AlertDialog alert_dialog = alert_delete.create();
                                alert_dialog.show();
                        }
                    });



                    tr.addView(pos_row);


                    tl.addView(tr);
                }
                } catch (JSONException e) {
                    showToast(e.getMessage());
                    e.printStackTrace();
                }

            }
        });

    }
    // Utility Methods END

    public void loadInventoryList(Activity activity){
        Log.i("Load list", "Load Inventory List");
        final ArrayList<String> file_list = new ArrayList<>();
        for(final File file : path.listFiles()){
            if(file.isFile() && (file.getName().contains("Upper") || file.getName().contains("General")|| file.getName().contains("Inventory"))) file_list.add(file.getName());
        }

        // Plain string order, so "10Upper.txt" comes before "9Upper.txt".
        Collections.sort(file_list, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareTo(rhs);
            }
        });

        setInventoryListToUi(activity,file_list);
    }

    /**
     * Reads only the first line of the file and parses it as one JSON object, matching the
     * single-line format that updateInventoryFile writes. It returns null after a read or parse
     * error.
     */
    private JSONObject getInventoryDataFromFile(Activity activity, String filename){
        if(filename == null) {showToast("Missing filename  for getting Ivnentory data"); return null;}
        String tempfilename = filename.trim();

        File file = new File(path,tempfilename);

        JSONObject inventorydata = null;
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line = br.readLine();
            inventorydata = new JSONObject(line);
            br.close();
        } catch (IOException | JSONException e) {
            showToast(e.getMessage());
            e.printStackTrace();
        }

        return inventorydata;
    }
    /**
     * Returns an empty array instead of null when the file or its "positions" key cannot be read.
     */
    private JSONArray getIventoryPosFromFile(Activity activity, String filename){
        JSONArray inventoryDataPositions = new JSONArray();
        if(filename == null) {showToast("Missing filename for getting Positions from File"); return inventoryDataPositions;}
        String tempfilename = filename.trim();

        try{
            JSONObject inventorydata = getInventoryDataFromFile(activity,tempfilename);
            if(inventorydata == null || !inventorydata.has("positions") || inventorydata.getJSONArray("positions") == null){
                showToast("Missing filename for pos form Inventoryfile");
                return inventoryDataPositions;
            }
            inventoryDataPositions = inventorydata.getJSONArray("positions");

        }catch (JSONException e){
            showToast(e.getCause().getMessage());
            e.printStackTrace();
        }
        return inventoryDataPositions;

    }

    /**
     * Loads the file into currentInventoryData and currentInventoryDataPositions, the shared state
     * that the position delete dialog later changes and saves. A file without "positions" shows a
     * toast and leaves the current view as it is.
     */
    private void openInventoryPos(Activity activity,String filename){
        if(filename == null) {showToast("Missing filename for opening Inventory Pos"); return;}
        String tempfilename = filename.trim();
        Log.i("Info","Open up: "+ tempfilename);

        currentInventoryData = getInventoryDataFromFile(activity,tempfilename);

        try {
            if(currentInventoryData == null || !currentInventoryData.has("positions")){
                showToast("Missing positions in Inventorydata");
                return;
            }
            currentInventoryDataPositions = currentInventoryData.getJSONArray("positions");
        }  catch (JSONException e) {
            e.printStackTrace();
            showToast(e.getCause().getMessage());
        }

        if(currentInventoryDataPositions == null) {
            showToast("Positions for " + tempfilename +" are empty/null");
        }else {
            setInventoryPosListToUI(activity, tempfilename, currentInventoryDataPositions);
        }

    }
    /**
     * Replaces the file's content with inventorydata as one line. The line is written anew to a
     * temporary file first; the old file is deleted and replaced by it only once that is written,
     * so a failed write keeps the old file. Returns false and keeps the old file if the deletion
     * fails.
     */
    private boolean updateInventoryFile(Activity activity,String filename,JSONObject inventorydata){
        if(filename == null || filename.trim().isEmpty() || inventorydata == null) {showToast("Missing filename/data for update Inventoryfile"); return false;}
        String tempfilename = filename.trim();

        File file = new File(path,tempfilename);
        // The temp file is SC.TEMP_FILE in the same folder, so the rename below stays within one
        // directory.
        File temp = new File(path,SC.TEMP_FILE);
        try (FileOutputStream fos = new FileOutputStream(temp);
             OutputStreamWriter writer = new OutputStreamWriter(fos)) {
            writer.write(inventorydata.toString());
            writer.close();
            fos.close();
        } catch (IOException e) {
            showToast(e.getMessage());
            e.printStackTrace();
            return false;
        }

        // The target is removed by exact name. A target that does not exist yet counts as deleted,
        // so the first save of a name also succeeds.
        boolean deleted = deleteIventoryFile(activity,tempfilename);
        if(!deleted){
            showToast("Failed to delete Inventory File");
            return false;
        }
        // The result of the rename is the result of the whole update.
        return temp.renameTo(file);
    }
    /**
     * Public entry for saving changed positions; it checks that the name is not blank and trims it
     * before the rewrite.
     */
    public boolean initSaveChangeInventoryPos(Activity activity,String inv_name, JSONObject inv_pos){

            if(inv_name == null || inv_name.trim().isEmpty() || inv_pos == null) {showToast("Missing filename/data for savechange inventory positions"); Log.e("Error","Missing filename for savechange"); return false;}
            String tempname = inv_name.trim();

            return updateInventoryFile(activity,tempname,inv_pos);
    }

    /**
     * Disabled while a release is in progress, so the same file cannot be sent twice before the
     * server replies.
     */
    private void deactivateReleaseButton(){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Button release_button = activity.findViewById(R.id.release_inventorylist);
                release_button.setEnabled(false);
            }
        });
    }

    private void activateReleaseButton(){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Button release_button = activity.findViewById(R.id.release_inventorylist);
                release_button.setEnabled(true);
            }
        });
    }

    /**
     * Publishes the file's full JSON to the topic stored in SC.MQTT_TOPIC under "headwpos". The
     * button stays disabled until handle receives the reply, or until the checks below fail.
     */
    public void startReleaseInventoryList(Activity activity, String filename){
        if(filename == null || filename.trim().isEmpty()) {Log.e("Error","Missing filename");showToast("Missing filename for release inv"); return; }
        String tempfilename = filename.trim();

        deactivateReleaseButton();

        String topic = SC.MQTT_TOPIC.get("headwpos");
        JSONObject payload = getInventoryDataFromFile(activity,tempfilename);

        try{
            // A missing "positions" key throws JSONException and is handled the same way as an
            // empty array: a toast appears, the button is enabled again and nothing is sent.
            if(payload == null || payload.getJSONArray("positions").length() <= 0) {showToast("Missing data for release"); activateReleaseButton(); return;}
        }catch (JSONException e){
            e.printStackTrace();
            Log.e(TAG,e.getMessage());
            showToast("Missing data for release");
            activateReleaseButton();
            return;
        }
        EventBus.getDefault().post(new MqttPublish(topic,payload.toString()));

    }

    @Override
    public void reload() {

    }
}
