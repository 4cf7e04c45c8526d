package com.calrarix.fmminventurscanner;

import com.example.fmminventurscanner.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SC {
    public static final String  SC_UPPERINVENTORY = "upperinv";
    public static final String  SC_INVENTORYLIST = "inventorylist";
    public static final String SC_GENERALINVENTORY = "generalinv";
    public static final String SC_UPLOADHEADERPOS = "headwpos";
    public static final String SC_VALIFILE = "query.validation.file";
    /**
     * The temporary file in Downloads that an inventory is rewritten to before it replaces the
     * old one. Its name holds neither "Upper", "General" nor "Inventory", so it is never listed.
     */
    public static final String TEMP_FILE = "fmminv.tmp";


    public static final Map<Integer, String> VFC_SC;
    static {
        Map<Integer, String> aMap = new HashMap<>();
        aMap.put(R.id.upper, SC_UPPERINVENTORY);
        aMap.put(R.id.general, SC_GENERALINVENTORY);
        aMap.put(R.id.release_inventorylist, SC_UPLOADHEADERPOS);
        VFC_SC = Collections.unmodifiableMap(aMap);
    }

    public static final Map<String, String> MQTT_TOPIC;
    static {
        Map<String, String> aMap = new HashMap<>();
        aMap.put(SC_UPPERINVENTORY, "list.create");
        aMap.put(SC_INVENTORYLIST, "list.load");
        aMap.put(SC_GENERALINVENTORY, "list.create");
        aMap.put(SC_UPLOADHEADERPOS, "upload.headwpos");
        aMap.put(SC_VALIFILE, "query.validation.file");
        MQTT_TOPIC = Collections.unmodifiableMap(aMap);
    }
}
