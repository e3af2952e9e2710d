/*
 * Reads fields from a JSONObject without throwing; it logs the JSONException and returns a
 * fallback value instead.
 */
package jp.calvanor.photolibrary.controller.etc;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    public static String getJsonString(JSONObject obj, String name) {
        String ret;
        try {
            ret = obj.getString(name);
        } catch (JSONException e) {
            // A missing or unreadable value yields the key name itself, so callers always get a
            // non-null string.
            ret = name;
            Log.e("JsonUtils", "No value corresponding to" + name);
        }
        return ret;
    }

    public static int getJsonInt(JSONObject obj, String name) {
        // -1 is returned when the key is missing or not an int, so a failed read cannot be told
        // apart from a stored -1.
        int ret = -1;
        try {
            ret = obj.getInt(name);
        } catch (JSONException e) {
            Log.e("JsonUtils", e.getMessage());
        }
        return ret;
    }
}
