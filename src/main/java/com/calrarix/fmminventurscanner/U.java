/*
 * Static helpers that compare dotted version strings part by part as numbers and rebuild org.json
 * arrays to drop one element or reverse their order.
 */
package com.calrarix.fmminventurscanner;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class U {

    /**
     * Each part is stripped of everything but digits and dots, then parsed; "1.2" against "1.10"
     * gives 10 - 2 > 0, so the result is 1. A part with no digits, such as "v", throws
     * NumberFormatException.
     */
    public static int compareVersions(String v1, String v2) {
        String[] v1s = v1.split("\\.");
        String[] v2s = v2.split("\\.");

        int l = 0;
        int res = 0;
        do {
            // a part that one version lacks counts as 0: 1.0 equals 1.0.0, and 1.0.0.1 is newer
            String a = l < v2s.length ? v2s[l].replaceAll("[^\\d.]", "") : "0";
            String b = l < v1s.length ? v1s[l].replaceAll("[^\\d.]", "") : "0";

            res = Integer.signum(Integer.valueOf(a) - Integer.valueOf(b));
            l++;
        } while (res == 0 && l < Math.max(v1s.length, v2s.length));

        // v1 > v2 = -1
        // v1 < v2 = 1
        return res;
    }


    /**
     * The index counts only object elements, because asList skips the others, and those are also
     * missing from the new array. An out-of-range index throws. The input array is not changed.
     */
    public static JSONArray remove (int index, JSONArray from) {
        List<JSONObject> objs = asList(from);
        System.out.println("Remove following data: " + objs + ", " + index);
        objs.remove(index);

        JSONArray jarray = new JSONArray();
        for (JSONObject obj : objs) {
            jarray.put(obj);
        }
        return jarray;
    }

    public static List<JSONObject> asList(JSONArray jarray) {
        int len = jarray.length();
        List<JSONObject> result = new ArrayList<JSONObject>(len);
        for (int i = 0; i < len; i++) {
            // optJSONObject yields null for non-object entries, so the list can be shorter than
            // the array.
            JSONObject obj = jarray.optJSONObject(i);
            if (obj != null) {
                result.add(obj);
            }
        }
        return result;
    }

    /**
     * For example, [a,b,c] becomes [c,b,a] in a new array; the method returns null on
     * JSONException.
     */
    public static JSONArray revertPosList(JSONArray upload){
        JSONArray reverted = new JSONArray();
        try {
            for (int i = upload.length() - 1; i >= 0; i--) reverted.put(upload.get(i));

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("U Error", e.getCause().getMessage());
            return null;
        }
        return reverted;
    }

}
