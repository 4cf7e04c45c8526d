/*
 * Runs the scanner app's single screen: a ViewFlipper menu opens the upper and general inventory
 * forms and an inventory list, and form fields (barcode, size, quantity, location, user) are
 * turned into JSON positions that handler objects save or release. Scanner data from EMDKWrapper,
 * which exists only on Zebra or Motorola devices, arrives over EventBus along with MQTT connection
 * and response events. The shared field currentChild holds the menu button last chosen and decides
 * which form a scan fills; specificScanAwaiting suspends that handling. Each MQTT response is
 * reposted to a background subscriber that passes it to every handler in resHandlers. onStart and
 * onStop register the activity with EventBus, while onResume and onPause start and stop MQTT, the
 * scanner, the handlers' EventBus registration and a 5-second update poll.
 */
package com.calrarix.fmminventurscanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.example.fmminventurscanner.R;
import com.calrarix.fmminventurscanner.emdk.EMDKWrapper;
import com.calrarix.fmminventurscanner.events.emdk.EmdkError;
import com.calrarix.fmminventurscanner.events.emdk.EmdkOnData;
import com.calrarix.fmminventurscanner.events.emdk.EmdkOnStatus;
import com.calrarix.fmminventurscanner.events.emdk.SpecificScanAwaiting;
import com.calrarix.fmminventurscanner.events.fmminventur.BackToMenu;
import com.calrarix.fmminventurscanner.events.fmminventur.EndApp;
import com.calrarix.fmminventurscanner.events.mqtt.MqttApiChanged;
import com.calrarix.fmminventurscanner.events.mqtt.MqttConnectionFailed;
import com.calrarix.fmminventurscanner.events.mqtt.MqttConnectionSuccess;
import com.calrarix.fmminventurscanner.events.mqtt.MqttPublish;
import com.calrarix.fmminventurscanner.events.mqtt.MqttRequestHandle;
import com.calrarix.fmminventurscanner.events.mqtt.MqttRequestResponse;
import com.calrarix.fmminventurscanner.reshandler.CreateInventoryHandler;
import com.calrarix.fmminventurscanner.reshandler.GeneralInventoryHandler;
import com.calrarix.fmminventurscanner.reshandler.InventoryList;
import com.calrarix.fmminventurscanner.reshandler.InventurResHandler;
import com.calrarix.fmminventurscanner.reshandler.UpperInventoryHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state is kept in fields that the click listeners, lifecycle methods and EventBus
 * subscribers all read and write, so every one of them runs on the main thread except
 * onMqttRequestHandle and the two AsyncTasks.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * A new client is created by each startMqtt and the reference is set to null by stopMqtt, so
     * it is only set between onResume and onPause or after an API switch.
     */
    private MqttClient mqttClient;
    /**
     * Stays null on devices from other manufacturers; onResume and onPause check for null before
     * using it.
     */
    private EMDKWrapper emdkWrapper;
    private ViewFlipper vfl;
    /**
     * Holds a menu button id (R.id.mm1, mm2, upper or general), not a ViewFlipper child id;
     * onEmdkOnData turns it into a scan type. It is null until a menu button is pressed.
     */
    private Integer currentChild;
    private Integer fmmcontext;
    /**
     * Last toast shown, kept so showToast can tell whether one is still on screen.
     */
    private Toast toast;
    private Handler updateHandler;
    /**
     * Last UpdateTask started; checkUpdate starts a new one only when this is null or FINISHED, so
     * at most one check runs at a time.
     */
    private AsyncTask<String, String, String> updTask;
    private static final String TAG = "MainActivity";
    /**
     * One tone generator for the activity's lifetime, released in onDestroy.
     */
    private ToneGenerator toneG= new ToneGenerator(AudioManager.STREAM_NOTIFICATION,ToneGenerator.MAX_VOLUME);
    /**
     * Field initializers run in textual order, so this is already set to the activity when the
     * handler fields below are built with it.
     */
    final Activity mActivity = this;
    private InventoryList inventoryList = new InventoryList(mActivity);
    private UpperInventoryHandler upperInventoryHandler = new UpperInventoryHandler(mActivity);
    private GeneralInventoryHandler generalInventoryHandler = new GeneralInventoryHandler(mActivity);
    private CreateInventoryHandler createInventoryHandler = new CreateInventoryHandler(mActivity);
    /**
     * Day.month.year.hour.minute.second pattern used for the "lastvalidfile" timestamp shown after
     * a validation file is written.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy.HH.mm.ss");
    /**
     * Public Downloads directory, resolved once when the class loads; the validation file is
     * written here.
     */
    private static final File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    /**
     * Set by SpecificScanAwaiting events; while true, onEmdkOnData drops scans. onBackPressed
     * clears it.
     */
    private boolean specificScanAwaiting = false;

    /**
     * Filled in onCreate in a fixed order; onMqttRequestHandle passes each response to every
     * handler in that order.
     */
    private List< InventurResHandler > resHandlers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final MainActivity context = this;
        // Must run before switchApi, which shows Api.target on the label.
        initSprefs();
        // Only these manufacturer strings get a scanner wrapper; on any other device emdkWrapper
        // stays null.
        if(Build.MANUFACTURER.contains("Zebra Technologies") || Build.MANUFACTURER.contains("Motorola Solutions"))
        {
            emdkWrapper = new EMDKWrapper();
        }
        // setOnClickListener replaces any earlier listener, so initUpperCreate, initGeneralCreate
        // and loadInventoryList below overwrite what initMenu sets on upper, general and mm2. Only
        // mm1 keeps initMenu's listener.
        initMenu();
        initScanFields();
        initUpperCreate();
        initGeneralCreate();
        initGeneralListeners();
        initUpperListeners();
        initEditInventory();
        initReleaseInventoryList();
        loadInventoryList();
        switchApi();
        final TextView tvVersion = findViewById(R.id.tvVersion);
        tvVersion.setText(getVersion());
        // The list is built after the listeners because no listener reads it; only
        // onMqttRequestHandle does.
        resHandlers = new ArrayList< InventurResHandler >();
        resHandlers.add(upperInventoryHandler);
        resHandlers.add(inventoryList);
        resHandlers.add(generalInventoryHandler);
        resHandlers.add(createInventoryHandler);

        // When the general size field loses focus its text is stored under "general_size", and
        // onResume writes it back, so the value survives a pause or restart.
        findViewById(R.id.general_sz_val).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    CharSequence data = ((TextView) v).getText();
                    SharedPreferences prf = PreferenceManager.getDefaultSharedPreferences(context);
                    prf.edit().putString("general_size", data.toString()).apply();
                }
            }
        });

        // Same as the size field, stored under "general_qty" and restored in onResume.
        findViewById(R.id.general_am_val).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    CharSequence data = ((TextView) v).getText();
                    SharedPreferences prf = PreferenceManager.getDefaultSharedPreferences(context);
                    prf.edit().putString("general_qty", data.toString()).apply();
                }
            }
        });


    }
    /**
     * Shows a toast only when none is visible. Messages that arrive while one is on screen are
     * dropped. A text toast without a view (apps targeting Android 11 and later) is replaced.
     */
    private void showToast(String msg)
    {
        if (toast == null || toast.getView() == null || !toast.getView().isShown()) {
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT);
            toast.show();
        }
    }
    /**
     * The "fmmapi" preference decides the target: missing means live, and "live" is written back;
     * "dev" means dev; any other value means live without rewriting the preference. It runs in
     * onCreate, in every onResume and on MqttApiChanged.
     */
    private void initSprefs() {
        SharedPreferences mSharedPreference = PreferenceManager.getDefaultSharedPreferences(this);
        String api = mSharedPreference.getString("fmmapi", null);
        if (api == null) {
            Api.activateLive();
            mSharedPreference.edit().putString("fmmapi", "live").apply();
        } else {
            if (api.equals("dev")) {
                Api.activateDev();
            } else {
                Api.activateLive();
            }
        }
        Log.d(TAG, "Api.target set: " + Api.target);
    }
    /**
     * Maps each menu button id to a pair of ViewFlipper child id and title string id. Buttons
     * missing from the layout are skipped, and a click shows the child, sets the title and records
     * the button id in currentChild.
     */
    private void initMenu()
    {
        vfl = findViewById(R.id.vf);
        final Map<Integer, Pair<Integer, Integer>> map = new HashMap<>(10);
        map.put(R.id.mm1, new Pair<>(R.id.vf_1, R.string.menu_title_1));
        map.put(R.id.mm2, new Pair<>(R.id.vf_invheader, R.string.menu_title_2));
        map.put(R.id.upper, new Pair<>(R.id.vf_upper, R.string.menu_upper_inv));
        map.put(R.id.general, new Pair<>(R.id.vf_general, R.string.menu_general_inv));
        for (final Map.Entry<Integer, Pair<Integer, Integer>> entry : map.entrySet()) {
            final View v = findViewById(entry.getKey());
            if (v == null) {
                continue;
            }
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The map key is passed as menuIdx, which showVflChild reads only inside its
                    // posted Runnable.
                    showVflChild(entry.getKey(), entry.getValue().first, entry.getValue().second);
                    currentChild = entry.getKey();
                    fmmcontext = entry.getKey();
                }
            });
        }
    }

    /**
     * The request body {"type":1,"user":""} is built once and reused for every click. A click only
     * publishes and switches to the upper form while the MQTT client reports a connection;
     * otherwise a toast is shown and the screen stays.
     */
    private void initUpperCreate() {
        final Button upperButton = findViewById(R.id.upper);
        final String topic = SC.MQTT_TOPIC.get("upperinv");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", 1);
            jsonObject.put("user", "");
        } catch (JSONException e) {
            Log.e(TAG, e.getCause().getMessage());
            showToast(e.getCause().getMessage());
            return;
        }
        final JSONObject obj = jsonObject;
        upperButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mqttClient.isConnected()) {
                    // onMqttPublish on the main thread prefixes this topic and sends the request;
                    // the answer comes back as MqttRequestResponse.
                    EventBus.getDefault().post(new MqttPublish(topic, obj.toString()));
                    showVflChild(R.id.vf_upper, R.id.vf_upper, R.string.menu_upper_inv);
                    // This id is what onEmdkOnData uses to parse later scans as upper barcodes.
                    currentChild = R.id.upper;
                    fmmcontext = R.id.upper;
                } else {
                    showToast("No connection to server");
                }
            }
        });
    }
    /**
     * Mirrors initUpperCreate with type 2 and the "generalinv" topic, then opens the general form.
     */
    private void initGeneralCreate() {
        final Button generalBtn = findViewById(R.id.general);
        final String topic = SC.MQTT_TOPIC.get("generalinv");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", 2);
            jsonObject.put("user", "");
        } catch (JSONException e) {
            Log.e(TAG, e.getCause().getMessage());
            showToast(e.getCause().getMessage());
            return;
        }
        final JSONObject object = jsonObject;
        generalBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mqttClient.isConnected()) {
                    EventBus.getDefault().post(new MqttPublish(topic, object.toString()));
                    showVflChild(R.id.vf_general, R.id.vf_general, R.string.menu_general_inv);
                    // Makes onEmdkOnData treat later scans as general barcodes.
                    currentChild = R.id.general;
                    fmmcontext = R.id.general;
                } else {
                    showToast("No connection to server");
                }
            }
        });
    }
    /**
     * Both Enter in the barcode field and the save button call initUpperSave.
     */
    private void initUpperListeners()
    {
        Button saveData = findViewById(R.id.upper_save_data);
        EditText bcVal = findViewById(R.id.upper_sm_val);
        bcVal.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Fires for Enter events that are not ACTION_DOWN, so the save happens on key
                // release. The down event returns false and passes through to the field.
                if ((event.getAction() != KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    initUpperSave();
                    return true;
                }
                return false;
            }
        });
        saveData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initUpperSave();
            }
        });
    }
    /**
     * Always returns an object, but a partial one on bad quantity: blank becomes "-1", passes the
     * check and is sent as qty -1; "0" shows a toast and leaves only barcode and size; text such
     * as "abc" fails parsing and returns with only barcode and size. Location and user fields are
     * added only after a valid qty.
     */
    private JSONObject getUpperPos(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("barcode", ((TextView) findViewById(R.id.upper_sm_val)).getText().toString());
            jsonObject.put("size", ((TextView) findViewById(R.id.upper_sz_val)).getText().toString());
            String qtyText = ((TextView) findViewById(R.id.upper_am_val)).getText().toString();
            if(qtyText.trim().isEmpty()) qtyText = "-1";
            // The length test always passes here because blank input was just replaced, so only
            // the exact text "0" is rejected; "00" passes and is sent as 0.
            if ((qtyText.length() >= 1) && (!qtyText.equals("0"))) {
                try {
                    int qty = Integer.parseInt(qtyText);
                    jsonObject.put("qty", qty);
                } catch (NumberFormatException e) {
                    Log.e("Error", e.getMessage());
                    return jsonObject;
                }
                jsonObject.put("warehouse", ((TextView) findViewById(R.id.upper_stocks)).getText().toString());
                jsonObject.put("line", ((TextView) findViewById(R.id.upper_rows)).getText().toString());
                jsonObject.put("columnx", ((TextView) findViewById(R.id.upper_shelf)).getText().toString());
                jsonObject.put("floor", ((TextView) findViewById(R.id.upper_floor)).getText().toString());
                jsonObject.put("suser", ((TextView) findViewById(R.id.upper_user_val)).getText().toString());
                jsonObject.put("posno", "");
            } else {
                showToast("Invalid input for qty");
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getCause().getMessage());
            showToast(e.getCause().getMessage());
        }
        return jsonObject;
    }
    /**
     * Same shape as getUpperPos but reads the general_* fields. Blank quantity becomes -1, and a
     * non-number returns an object holding only barcode and size.
     */
    private JSONObject getGeneralPos(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("barcode", ((TextView) findViewById(R.id.general_code_val)).getText().toString());
            jsonObject.put("size", ((TextView) findViewById(R.id.general_sz_val)).getText().toString());
            String qtyText = ((TextView) findViewById(R.id.general_am_val)).getText().toString();
            if(qtyText.trim().isEmpty()) qtyText = "-1";
            // Rejects the exact texts "0" and "00"; "000" or " 0" still reach parseInt, where
            // "000" becomes qty 0 and " 0" fails and returns early.
            if ((!qtyText.equals("0")) && (!qtyText.equals("00"))){
            try {
                int qty = Integer.parseInt(qtyText);
                jsonObject.put("qty", qty);
            } catch (NumberFormatException e) {
                Log.e(TAG, e.getMessage());
                return jsonObject;
            }
                jsonObject.put("warehouse", ((TextView) findViewById(R.id.general_stocks)).getText().toString());
                jsonObject.put("line", ((TextView) findViewById(R.id.general_rows)).getText().toString());
                jsonObject.put("columnx", ((TextView) findViewById(R.id.general_shelf)).getText().toString());
                jsonObject.put("floor", ((TextView) findViewById(R.id.general_floor)).getText().toString());
                jsonObject.put("suser", ((TextView) findViewById(R.id.general_user_val)).getText().toString());
                jsonObject.put("posno", "");
            } else {
                showToast("Invalid input for qty");
            }
        } catch (JSONException e) {
            showToast(e.getCause().getMessage());
            Log.e(TAG, e.getCause().getMessage());
        }
        return jsonObject;
    }
    /**
     * The position object and the name of the open inventory, used as the file name, go to
     * upperInventoryHandler.upperInventorySave. Its boolean result picks a green flash with the
     * success tone or a red flash with the error tone. A partial object from a bad quantity is
     * still passed on, and the handler decides.
     */
    private void initUpperSave(){
        Log.i("CLICK BUTTON INF","I CLICKED ON SAVED");
        JSONObject object = getUpperPos();
        // Filled by initEditInventory when an existing inventory is opened; if it is blank,
        // nothing is saved.
        final String filename = ((TextView)findViewById(R.id.upper_inv_name)).getText().toString();
        if(object != null && !filename.trim().isEmpty()){
            if(upperInventoryHandler.upperInventorySave(mActivity,object,filename)){
                Log.i("Save success","Success");
                flashBackgroundColor(true);
            }else{
                flashBackgroundColor(false);
            }
        }else{
            showToast("Missing data or filename for saving this position (upperinv)");
            flashBackgroundColor(false);
        }
    }
    /**
     * Same key and button wiring as initUpperListeners, for the general form.
     */
    private void initGeneralListeners(){
        Button saveData = findViewById(R.id.general_save_data);
        EditText bcVal = findViewById(R.id.general_code_val);
        bcVal.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if((event.getAction() != KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)){
                    initGeneralSave();
                    return true;
                }
                return false;
            }
        });
        saveData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initGeneralSave();
            }
        });
    }
    /**
     * Mirrors initUpperSave with the general form fields and
     * generalInventoryHandler.generalInventorySave.
     */
    private void initGeneralSave(){
        final String filename = ((TextView)findViewById(R.id.general_inv_name)).getText().toString();
        JSONObject object = getGeneralPos();
        if(object != null && !filename.trim().isEmpty()){
            if(generalInventoryHandler.generalInventorySave(mActivity,object,filename)){
                Log.i("Save success","Success");
                flashBackgroundColor(true);
            }else{
                flashBackgroundColor(false);
            }
        }else{
            showToast("Missing data or filename for saving this position (general)");
            flashBackgroundColor(false);
        }
    }
    /**
     * Reopens the inventory shown on the position screen by testing its name: a name containing
     * "Upper" opens the upper form, otherwise one containing "General" opens the general form. The
     * name is copied into that form's name field, which later saves use as the file name. A name
     * containing neither changes nothing, and the action bar title is not updated here.
     */
    private void initEditInventory(){
        Button editBtn = findViewById(R.id.edit_inventory);
        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("CLICK BUTTON INF","I CLICKED ON EDIT INVENTORY");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final String inv = ((TextView)findViewById(R.id.inv_pos_inventory_name)).getText().toString();
                        // "Upper" is tested first, so a name containing both words opens the upper
                        // form.
                        if(inv.contains("Upper")){
                            ViewFlipper vf = findViewById(R.id.vf);
                            vf.setDisplayedChild(vf.indexOfChild(findViewById(R.id.vf_upper)));
                            ((TextView)findViewById(R.id.upper_inv_name)).setText(inv);
                            currentChild = R.id.upper;
                            fmmcontext = R.id.upper;

                        }else if(inv.contains("General")){
                            ViewFlipper vf = findViewById(R.id.vf);
                            vf.setDisplayedChild(vf.indexOfChild(findViewById(R.id.vf_general)));
                            ((TextView)findViewById(R.id.general_inv_name)).setText(inv);
                            currentChild = R.id.general;
                            fmmcontext = R.id.general;
                        }

                    }
                });
            }
        });
    }
    /**
     * Replaces the mm2 listener set by initMenu, so the list is loaded through inventoryList
     * before the header screen is shown.
     */
    private void loadInventoryList(){
        Log.i("Load InventoryList","Load File and create table with inventory data");
        Button inv_list_btn = findViewById(R.id.mm2);
        inv_list_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inventoryList.loadInventoryList(mActivity);
                showVflChild(R.id.vf_invheader, R.id.vf_invheader, R.string.menu_title_2);
                currentChild = R.id.mm2;
                fmmcontext = R.id.mm2;
            }
        });
    }
    /**
     * Asks for confirmation before the shown inventory is released. On confirm, the name is read
     * at that moment and inventoryList.startReleaseInventoryList runs only while MQTT reports a
     * connection; otherwise a red flash and a toast follow. The negative button just cancels.
     */
    private void confirmRelease(){
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(mActivity);
        Button inv_release = findViewById(R.id.release_inventorylist);
        mBuilder.setTitle("Conferma");
        mBuilder.setMessage("Conferma trasmetti");
        mBuilder.setPositiveButton("Conferma", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                final String invName = ((TextView)findViewById(R.id.inv_pos_inventory_name)).getText().toString();
                if(mqttClient.isConnected()){
                    inventoryList.startReleaseInventoryList(mActivity,invName);
                }else{
                    flashBackgroundColor(false);
                    showToast("No connection to server");
                }
            }
        });
        mBuilder.setNegativeButton("Aborti", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        AlertDialog mDialog = mBuilder.create();
        mDialog.show();


    }
    private void initReleaseInventoryList(){
        Button inv_release = findViewById(R.id.release_inventorylist);
        inv_release.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmRelease();
            }
        });
    }
    /**
     * Keeps the soft keyboard hidden at start so the scanner-driven fields do not open it.
     */
    private void initScanFields()
    {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        View view = this.findViewById(R.id.upper_sm_val);
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Switches the flipper to the view with childId and sets the title when an action bar exists;
     * without one, a toast is shown and the title is left unchanged.
     */
    private void showVflChild(final int menuIdx, int childId, int titleId)
    {
        vfl.setDisplayedChild(vfl.indexOfChild(findViewById(childId)));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(titleId);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (menuIdx) {
                        case R.id.mm1:
                            break;
                        case R.id.mm2:
                            break;
                        default:
                            break;
                    }
                }
            });
        } else {
            showToast("ShowVflChild SupportActionBar is null");
        }
    }

    /**
     * Clears any pending specific scan, then either leaves the activity from the menu (child 0) or
     * posts BackToMenu and moves within the flipper.
     */
    @Override
    public void onBackPressed() {
        specificScanAwaiting = false;
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.app_name);
            if (vfl.getDisplayedChild() == 0) {
                super.onBackPressed();
            } else {
                EventBus.getDefault().post(new BackToMenu());
                // Index 4 is compared by position, so reordering the flipper's children in the
                // layout changes which screen returns to the inventory header instead of the menu.
                // currentChild is not cleared here, so scans after going back still target the
                // last chosen form.
                if (vfl.getDisplayedChild() != 4) {
                    vfl.setDisplayedChild(0);
                    getSupportActionBar().setTitle(R.string.app_name);
                } else if(vfl.getDisplayedChild() == 4){
                    vfl.setDisplayedChild(vfl.indexOfChild(findViewById(R.id.vf_invheader)));
                    getSupportActionBar().setTitle(R.string.app_name);
                }
            }
        } else {
            showToast("onBackPressed SupportActionBar is null");
        }
    }

    /**
     * initSprefs runs first so startMqtt connects to the current Api.target. Everything started
     * here is stopped in onPause in the same groups. The general size and quantity saved by the
     * focus listeners are restored last.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initSprefs();
        startMqtt();
        if(emdkWrapper != null) {
            emdkWrapper.init(getApplicationContext());
        }
        checkUpdate();
        createInventoryHandler.eventBusRegister();
        generalInventoryHandler.eventBusRegister();
        inventoryList.eventBusRegister();
        upperInventoryHandler.eventBusRegister();
        String gszval = PreferenceManager.getDefaultSharedPreferences(this).getString("general_size","");
        String gamval = PreferenceManager.getDefaultSharedPreferences(this).getString("general_qty","");
        ((TextView)findViewById(R.id.general_sz_val)).setText(gszval);
        ((TextView)findViewById(R.id.general_am_val)).setText(gamval);
    }

    /**
     * Paired with the unregister in onStop; onResume and onPause handle the rest of the activity's
     * subscriptions.
     */
    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        Log.d(TAG, "MainActivity registered to EventBus.");
    }


    /**
     * Removes all pending callbacks, ending the self-rescheduling chain; the Handler object itself
     * is kept.
     */
    private void cancelCheckUpdate() {
        if (updateHandler != null) {
            updateHandler.removeCallbacksAndMessages(null);
            Log.d(TAG, "checkUpdate canceled.");
        }
    }

    /**
     * Undoes onResume: MQTT is disconnected without restart, the scanner is shut down before being
     * released, the handlers leave EventBus and the update poll stops.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopMqtt(false);
        if(emdkWrapper != null) {
            emdkWrapper.shutdownScanner();
            emdkWrapper.release();
        }
        createInventoryHandler.eventBusUnregister();
        generalInventoryHandler.eventBusUnregister();
        inventoryList.eventBusUnregister();
        upperInventoryHandler.eventBusUnregister();
        cancelCheckUpdate();
    }
    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
        // Registered in onStart, so a pause and resume without a stop keeps the activity's events.
        EventBus.getDefault().unregister(this);
    }
    /**
     * EndApp is posted for other subscribers; the activity already unregistered itself in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().post(new EndApp());
        toneG.release();
    }

    /**
     * Reads the "version" entry of the application's manifest meta-data and returns it only when
     * it is a String. A value the platform stores as a number, such as 1.2 read as a Float, gives
     * null, as does a missing package.
     */
    private String getVersion() {
        try {
            final PackageManager packageManager = getApplication().getPackageManager();
            final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getApplication().getPackageName(), PackageManager.GET_META_DATA);
            final Object version = applicationInfo.metaData.get("version");
            if (version instanceof String) {
                return (String) version;
            }
        } catch (final PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * The label shows the current target, and a click flips it. The old client is stopped, the
     * target is toggled between Api.LIVE and Api.DEV by comparing the label text, and a new client
     * is started right away without waiting for the disconnect callback.
     */
    private void switchApi() {
        Log.i("DEBUGING: ", "Start switch API");
        final TextView tvApiDest = findViewById(R.id.tvApiDest);
        tvApiDest.setText(Api.target);
        tvApiDest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "try to switch to: " + tvApiDest.getText().toString());
                stopMqtt(false);
                Log.i("DEBUGING: ", "Before activating...");
                // When the label matches neither constant, the target stays the same but MQTT is
                // still restarted.
                if ((tvApiDest.getText().toString()).equals(Api.LIVE)) {
                    Api.activateDev();
                    tvApiDest.setText(Api.target);
                } else if ((tvApiDest.getText().toString()).equals(Api.DEV)) {
                    // The toggle is not written to the "fmmapi" preference, so the initSprefs call
                    // in the next onResume sets the target from the stored value again.
                    Api.activateLive();
                    tvApiDest.setText(Api.target);
                }
                mqttClient = null;
                startMqtt();
            }
        });
    }

    /**
     * Self-rescheduling check. Pending callbacks are removed first so only one chain runs. Each
     * run starts UpdateTask in the background, unless the previous one still runs, and schedules
     * the next run 5000 ms later; the screen never waits for it. cancelCheckUpdate ends the chain
     * in onPause.
     */
    private void checkUpdate() {
        if (updateHandler != null) {
            updateHandler.removeCallbacksAndMessages(null);
        }
        // A new Handler binds to the calling thread's looper; checkUpdate is called from onResume
        // and from its own Runnable, both on the main thread.
        updateHandler = new Handler();
        updateHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "delayed call for UpdateTask");
                // UpdateTask throws without a version, which nothing would catch off this thread.
                final String version = getVersion();
                if (version != null && (updTask == null || updTask.getStatus() == AsyncTask.Status.FINISHED)) {
                    updTask = new UpdateTask(MainActivity.this).execute(version);
                }
                checkUpdate();
            }
        }, 5000L);
    }

    // false = red background, true = green background
    private void flashBackgroundColor(final boolean success) {
        // Does nothing while the activity is finishing, so neither tones nor view changes happen
        // then.
        if (isFinishing()) return;

        final int defaultColor = getResources().getColor(R.color.colorPrimaryDark);
        final ConstraintLayout mLayout = findViewById(R.id.mainLayout);
        // Two frames: the signal color for 100 ms, then the default color for 10 ms. One-shot
        // playback means it stops on the default color.
        final AnimationDrawable backgroundColorAnimation = new AnimationDrawable();
        final Handler handler = new Handler();
        if (success) {
            backgroundColorAnimation.addFrame(new ColorDrawable(Color.GREEN), 100);
            toneScanSuccess();
        } else {
            backgroundColorAnimation.addFrame(new ColorDrawable(Color.RED), 100);
            toneError();
        }
        backgroundColorAnimation.addFrame(new ColorDrawable(defaultColor), 10);
        backgroundColorAnimation.setOneShot(true);
        // AnimationDrawable shows its first frame as soon as frames exist, so the signal color
        // appears now. Starting 100 ms later keeps it another 100 ms before the default frame,
        // about 200 ms in all.
        mLayout.setBackground(backgroundColorAnimation);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                backgroundColorAnimation.start();
            }
        }, 100);
    }
    private void toneScanSuccess(){
        // Durations are in milliseconds: 500 here, 3000 for the failure tone, and 1500 followed by
        // 3000 for the two error tones.
        toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_NETWORK_LITE,500);
    }
    private void toneScanFailure(){
        toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD,3000);
    }
    private void toneError(){
        toneG.startTone(ToneGenerator.TONE_SUP_ERROR,1500);
        toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD,3000);
    }
    private void toneInfo(){
        toneG.startTone(ToneGenerator.TONE_SUP_CONFIRM,500);
    }
    /**
     * Always creates a fresh client for the current Api.target. The previous one must already be
     * stopped, which onPause does before onResume and switchApi does before calling this.
     */
    private void startMqtt() {
        mqttClient = new MqttClient(getApplicationContext(), Api.target);
        mqttClient.connect();
    }

    /**
     * The reference is dropped at once, while the disconnect completes later through the token
     * callback. Only with restart true does that callback build and connect a new client from
     * Api.target; the calls shown pass false.
     */
    private void stopMqtt(final boolean restart) {
        if (mqttClient != null) {
            IMqttToken tok = mqttClient.disconnect();
            mqttClient.getClient().unregisterResources();
            mqttClient.cancelReconnectHandlers();
            mqttClient = null;
            if (tok != null) {
                tok.setActionCallback(new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        Log.d(TAG, "successfully disconnected, destroying client now");
                        if (restart) {
                            mqttClient = new MqttClient(getApplicationContext(), Api.target);
                            mqttClient.connect();
                        }

                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        Log.d(TAG, "failed to disconnect " + exception.getMessage(), exception);
                    }
                });
            }
        }
    }

    /**
     * Returns 0 when the object is null, its barcode is blank (nothing entered yet) or reading
     * fails, and for any mode other than 1 or 2. Returns 1 when the form's validation passes and 2
     * when it fails, playing the error tone. Example: the first scan into an empty upper form
     * gives 0, so the fields are only filled. The next scan finds a valid previous position and
     * gives 1, so that one is saved before the new scan fills the form.
     */
    private int checkValidScan(JSONObject object,int mode){
        if(object == null){
            showToast("Missing darta for check Valid scan");
            return 0;
        }
        try {
            if (object.getString("barcode") == null || object.getString("barcode").trim().isEmpty()) {
                return 0;
            }
            if (mode == 1) {
                if (upperInventoryHandler.validateUpperData(object)) {
                    return 1;
                }else{
                    toneError();
                    return 2;
                }
            } else if (mode == 2) {
                if (generalInventoryHandler.validateGeneralData(mActivity,object)) {
                    return 1;
                }else{
                    toneError();
                    return 2;
                }
            }
        }catch (JSONException e){
            showToast(e.getCause().getMessage());
            e.printStackTrace();
        }
        return 0;
    }


    /**
     * The topic becomes "inv/req/" + topic + "/%s", with the "%s" passed to request unformatted. A
     * "/valifile" publish also writes its own payload to the validation file before the request
     * goes out.
     */
    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onMqttPublish(MqttPublish event) {
        String topic = "inv/req/" + event.getTopic() + "/%s";
        Log.d(TAG, "------------------ mqtt requesting to " + topic + ": " + event.getPayload());
        if(event.getTopic().equals("/valifile")) {
            initValiFile(event.getPayload());
        }
        mqttClient.request(topic, event.getPayload(), 2, false);
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSpecificScanAwaiting(SpecificScanAwaiting event) {
        // While this is true, onEmdkOnData ignores scans so another subscriber can take them.
        specificScanAwaiting = event.awaiting;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEmdkOnStatus(EmdkOnStatus event) {

    }

    /**
     * The current menu choice is turned into a scan type and topic; a null topic ends handling.
     * The form object is built from the fields before they change, so it describes the previously
     * scanned position.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEmdkOnData(EmdkOnData event) {
        if (specificScanAwaiting) {
            Log.d(TAG, "main emdkondata ignored");
            return;
        }

        String type = SC.VFC_SC.get(currentChild);
        final String topic = SC.MQTT_TOPIC.get(type);
        if(topic == null) {
            Log.e("Empty topic","topic is null");
            return;
        }
        switch (type) { case "upperinv":
            final String barcode_upper = event.getData();
            JSONObject upper_data_obj = getUpperPos();
            if(upper_data_obj == null){
                flashBackgroundColor(false);
                showToast("Invalid Dataobject for Upperinventory");
                return;
            }

            // Upper barcodes must be exactly 19 characters; any other length gives a red flash and
            // a toast.
            if(barcode_upper.length() > 19 || barcode_upper.length() < 19){
                flashBackgroundColor(false);
                showToast("Invalid Barcode");
                Log.e("Invalid Barcode", "Invalid Barcode length: " + barcode_upper.length());
                return;
            }
            // Fixed slices: for "1234567A89BCDEF12GH" the model is "1234567" (0–6), the size "89"
            // (8–9) and the quantity "12" (15–16); characters 7, 10–14 and 17–18 are ignored.
            final String sm_value = barcode_upper.substring(0,7);
            final String sz_value = barcode_upper.substring(8,10);
            final String qty_value = barcode_upper.substring(15,17);
            // Result 0 only fills the fields; 1 saves the previous position through initUpperSave
            // and then fills the new values; 2 keeps the form unchanged and returns before focus
            // moves.
            if(checkValidScan(upper_data_obj,1) == 0){
                ((TextView) findViewById(R.id.upper_sm_val)).setText(sm_value);
                ((TextView) findViewById(R.id.upper_sz_val)).setText(sz_value);
                ((TextView) findViewById(R.id.upper_am_val)).setText(qty_value);
            }
            else if(checkValidScan(upper_data_obj,1) == 1){
                initUpperSave();
                ((TextView) findViewById(R.id.upper_sm_val)).setText(sm_value);
                ((TextView) findViewById(R.id.upper_sz_val)).setText(sz_value);
                ((TextView) findViewById(R.id.upper_am_val)).setText(qty_value);
            }
            else if(checkValidScan(upper_data_obj,1) == 2){
                Log.i(TAG,"Error Message from validation to user...");
                return;
            }
            // Focus goes back to the barcode field so Enter can save from there.
            findViewById(R.id.upper_sm_val).requestFocus();
            return;
        // Any non-empty scan is accepted whole as the general code. Size and quantity are left
        // untouched, so the values restored from preferences apply to every general position.
        case "generalinv":
            final String barcode_general = event.getData();
            JSONObject general_data_object = getGeneralPos();
            if(general_data_object == null){
                flashBackgroundColor(false);
                showToast("Invalid Dataobject for Generalinventory");
                return;
            }
            if(barcode_general.length() > 0){
                // Same 0/1/2 handling as the upper form: 1 saves the previous position before the
                // new code is shown.
                if(checkValidScan(general_data_object,2) == 0) {
                    ((TextView) findViewById(R.id.general_code_val)).setText(barcode_general);
                } else if(checkValidScan(general_data_object,2) == 1){
                    initGeneralSave();
                    ((TextView) findViewById(R.id.general_code_val)).setText(barcode_general);
                }else if(checkValidScan(general_data_object,2) == 2){
                    Log.i(TAG,"Error Message from validation to user...");
                    return;
                }
            }else{
                showToast("Invalid Barcode");
                Log.e("Invalid Barcode", "Invalid Barcode length");
                flashBackgroundColor(false);
                return;
            }
            findViewById(R.id.general_code_val).requestFocus();
            return;
        default:
            break;
    }
    }
    /**
     * The event carries a string resource id, which becomes the dialog text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEmdkError(EmdkError event) {
        showDialogError(event.getStringId(), null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttConnectionSuccess(MqttConnectionSuccess event) {
        if (getSupportActionBar() != null) {
            // Opaque green action bar while connected; onMqttConnectionFailed turns it opaque red.
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xFF90C13A));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttConnectionFailed(MqttConnectionFailed event) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xFFFB3C35));
        }
    }
    /**
     * An error gives a red flash and a dialog with the server's text (the -1 id is ignored because
     * the message is set); no error gives a green flash. The response is then reposted as
     * MqttRequestHandle, moving handler work off the main thread. successMessage also subscribes
     * to this event, so both run for each response.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttRequestResponse(MqttRequestResponse event) {
        Log.i("OnMqttRequesResponse","Response from mqtt");
        if(event.getErr() != null){
            flashBackgroundColor(false);
            showDialogError(-1,event.getErr());

        } else
            flashBackgroundColor(true);

        EventBus.getDefault().post(new MqttRequestHandle(event.getResponse()));
}

    /**
     * Runs on an EventBus background thread, so each handler's handle is called there, in list
     * order.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMqttRequestHandle(MqttRequestHandle event) {
        Log.i("MQTT REQUEST HANDLER",String.valueOf(event.getResponse()));
        for(InventurResHandler handler : resHandlers)
            handler.handle(this,event.getResponse());

    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttApiChanged(MqttApiChanged event) {
        // Only reloads the target from preferences; the running MQTT client is not restarted.
        initSprefs();
    }
    /**
     * An error gives a red flash; a "valifileresp" answer is only logged; any other answer gives a
     * green flash.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void successMessage(MqttRequestResponse r){
        if(r.getErr() != null){
            flashBackgroundColor(false);
            return;
        }
        if(r.getTopic().equals("valifileresp")){
            Log.i(TAG,"VALI FILE TRUE");
        }else{
            flashBackgroundColor(true);
        }
    }

    private void showDialogError(int stringId) {
        showDialogError(stringId, null);
    }
    /**
     * Holds the open error dialog so only one is shown at a time; the previous one is dismissed
     * first.
     */
    private AlertDialog lastAlertDialog;
    /**
     * Plays the error tone, then shows myMessage when given and the string resource otherwise. The
     * OK button only closes the dialog.
     */
    private void showDialogError(int stringId, String myMessage) {
        toneError();
        if (lastAlertDialog != null) {
            lastAlertDialog.dismiss();
        }
        lastAlertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(myMessage == null ? getString(stringId) : myMessage)
                .setPositiveButton(getString(R.string.msg_btn_okay), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * An empty or null payload shows a toast and writes nothing.
     */
    private void initValiFile(String payload){
        Log.i(TAG,"init vali file");
        if(payload == null || payload.trim().isEmpty()){
            showToast("Error...missing data from server");
            Log.e(TAG,"Missing data from server (initValiFile)");
            return;
        }
        // Splits on each line break along with surrounding whitespace, so "a;1 \r\n\r\n b;2" gives
        // "a;1" and "b;2". A payload that begins with a line break yields an empty first entry.
        String regex = "\\s*\\r?\\n\\s*"; //multi Linebreak trim
        String[] lines = payload.split(regex);
        ArrayList<JSONObject> jsonObjects= null;
        try {
            // get() blocks the main thread until the background transform finishes. If it fails,
            // jsonObjects stays null and the empty check below returns.
            jsonObjects = new asyncValiFileTransformer().execute(lines).get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            showToast(e.getCause().getMessage());
            Log.e(TAG, e.getCause().getMessage());
        }
        if(jsonObjects == null || jsonObjects.isEmpty()){
            showToast("Res for Validationfile is empty/null...");
            return;
        }
        generateValiFile(jsonObjects);
    }
    /**
     * An existing fmminvvali.txt in Downloads is deleted first; if that fails, a toast is shown
     * and nothing is written. The timestamp in "lastvalidfile" is stored only after a successful
     * write, and the label is refreshed either way.
     */
    private void generateValiFile(final ArrayList<JSONObject> inv)
    {
        final File file = new File(path,"fmminvvali.txt");
        File[] files = path.listFiles();
        if (files != null) {
            for(File f : files){
                if(f.isFile() && f.getName().equals("fmminvvali.txt")){
                    if(f.delete()){
                        Log.i("Valifile","Updated vali file..");
                    }else{
                        Toast.makeText(mActivity,"Couldnt delete vali file...",Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }
        }
        // Append mode on a freshly deleted file writes the list from the start.
        try (FileOutputStream out = new FileOutputStream(file, true);
             OutputStreamWriter outputStreamWriter = new OutputStreamWriter(out)) {
            // ArrayList.toString joins the objects' compact JSON with ", ", for example
            // [{"a":"1"}, {"b":"2"}].
            outputStreamWriter.write(inv.toString());
            outputStreamWriter.close();
            Date now = new Date();
            String currDate = dateFormat.format(now);
            PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putString("lastvalidfile",currDate).apply();
            out.close();
        }catch (IOException e){
            showToast("Couldnt create vali file");
            Log.e(TAG, e.getMessage(), e);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String lastValiFile = PreferenceManager.getDefaultSharedPreferences(mActivity).getString("lastvalidfile", "-");
                ((TextView) mActivity.findViewById(R.id.currentInvFile)).setText(lastValiFile);
            }
        });
    }

    /**
     * Static, so the task holds no reference to the activity. Each trimmed line becomes one JSON
     * object holding its first two ";"-separated fields as key and value.
     */
    static public class asyncValiFileTransformer extends AsyncTask<String[], Void, ArrayList<JSONObject>> {

        @Override
        protected ArrayList<JSONObject> doInBackground(String[]... payload_lines) {
            // A null array returns null, which initValiFile reports as an empty result.
            if(payload_lines[0] == null) {
                return null;
            }
            String[] lines = payload_lines[0];
            for (int i = 0; i < lines.length; i++) {
                // Trims in place, changing the array the caller passed in.
                lines[i] = lines[i].trim();
            }
            final ArrayList<JSONObject> jsonObjects = new ArrayList<>();
            for(String line: lines) {
                final String[] splits = line.split(";");
                final JSONObject object = new JSONObject();
                try {
                    // Lines with fewer than two fields become empty objects that are still added,
                    // and fields after the second are ignored: "A;5;x" gives {"A":"5"} and "A"
                    // gives {}.
                    if(splits.length >= 2)
                        object.put(splits[0], splits[1]);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, e.getCause().getMessage());
                }
                jsonObjects.add(object);
            }
                return jsonObjects;
        }
    }
}
