package app.image;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonUtils {
    private static final String TAG = "s0";

    private static List<Object> jsonArrayToList(JSONArray array) {
        List<Object> list = new ArrayList<>();
        try {
            for (int i = 0; i < array.length(); i++) {
                Object value = array.get(i);
                // Objects become maps and nested arrays become lists; other values are kept as they are.
                if (value instanceof JSONObject) {
                    value = jsonObjectToMap((JSONObject) value);
                } else if (value instanceof JSONArray) {
                    value = jsonArrayToList((JSONArray) value);
                }
                list.add(value);
            }
        } catch (Exception e) {
        }
        return list;
    }

    /**
     * Arrays become lists (objects in them become maps), but nested objects stay as JSONObject. A failure partway leaves
     * the entries read so far.
     */
    private static Map<String, Object> jsonObjectToMap(JSONObject object) {
        Map<String, Object> map = new HashMap<>();
        Iterator<?> keys = object.keys();
        try {
            while (keys.hasNext()) {
                String key = keys.next().toString();
                Object value = object.get(key);
                if (value instanceof JSONArray) {
                    value = jsonArrayToList((JSONArray) value);
                }
                map.put(key, value);
            }
        } catch (Exception e) {

        }
        return map;
    }

    /**
     * Returns null for null input, for malformed JSON and for any top level that is not an object.
     */
    public static Map<String, Object> parseJsonToMap(String json) {
        if (json == null) {
            return null;
        }

        // This logs the full input string at debug level.
        Log.d(TAG, "parse STR=" + json);
        try {
            JSONTokener jsonTokener = new JSONTokener(json);
            // Throws ClassCastException when the top-level value is an array or a primitive, and
            // that is caught below, so callers get null rather than an exception.
            JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
            Map<String, Object> map = jsonObjectToMap(jsonObject);
            return map;
        } catch (Exception e) {
            return null;
        }
    }

    public static Map<String, Object> toMap(String json) {
        return parseJsonToMap(json);
    }

    /**
     * The object under the key; an empty object when the key is absent, is no object or json is
     * null, so callers can read from it (and print it) without checks.
     */
    public static JSONObject getJsonObject(JSONObject json, String key) {
        JSONObject value = json != null ? json.optJSONObject(key) : null;
        return value != null ? value : new JSONObject();
    }

    /**
     * The array under the key; an empty array when the key is absent, is no array or json is null.
     */
    public static JSONArray getJsonArray(JSONObject json, String key) {
        JSONArray value = json != null ? json.optJSONArray(key) : null;
        return value != null ? value : new JSONArray();
    }
}
