/*
 * Read accessors over one JSONObject that return defaults instead of failing on missing keys. Any
 * getter called with a null name, or on a wrapper holding null, returns false, 0, null or an empty
 * list depending on its type. Nested objects come back wrapped again, so nested data is read
 * through the same null-tolerant calls. getJsonObject and datasWithKey are aliases of getObject
 * and getObjectList.
 */
package api.json;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonWrapper {
    private JSONObject json;

    public JsonWrapper(JSONObject json) {
        this.json = json;
    }

    public boolean getBoolean(String name) {
        if (name == null || json == null) {
            return false;
        }
        return json.optBoolean(name, false);
    }

    public JsonWrapper getObject(String name) {
        if (name == null || json == null) {
            return null;
        }
        JSONObject jsonObject = json.optJSONObject(name);
        if (jsonObject != null) {
            return new JsonWrapper(jsonObject);
        }
        return null;
    }

    public List<JsonWrapper> getObjectList(String name) {
        ArrayList<JsonWrapper> retVal = new ArrayList<>();

        if (name == null || json == null) {
            return retVal;
        }

        // Array entries that are not objects are skipped, so the list can be shorter than the
        // array.
        JSONArray jsonArray = json.optJSONArray(name);
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.optJSONObject(i);
                if (object != null) {
                    retVal.add(new JsonWrapper(object));
                }
            }
        }
        return retVal;
    }

    public JsonWrapper getJsonObject(String name) {
        return getObject(name);
    }

    public List<JsonWrapper> datasWithKey(String name) {
        return getObjectList(name);
    }

    public double getDouble(String name) {
        if (name == null || json == null) {
            return 0.0;
        }
        return json.optDouble(name, 0.0);
    }

    public List<String> keys() {
        if (json == null) {
            // Returns null rather than an empty list when nothing is wrapped; otherwise a new list
            // filled from the key iterator.
            return null;
        }
        Iterator<String> keys = json.keys();
        List<String> list = new ArrayList<>();
        while (keys.hasNext()) {
            list.add(keys.next());
        }
        return list;
    }

    public boolean hasKey(String key) {
        if (key == null || json == null) {
            return false;
        }
        return json.has(key);
    }

    public int getInt(String name) {
        if (name == null || json == null) {
            return 0;
        }
        // org.json coerces numbers and numeric strings here: 3.9 reads as 3, and a missing or
        // non-numeric value gives 0.
        return json.optInt(name, 0);
    }

    public long getLong(String name) {
        if (name == null || json == null) {
            return 0;
        }
        return json.optLong(name, 0);
    }

    public List<String> getStringList(String name) {
        ArrayList<String> retVal = new ArrayList<>();

        if (name == null || json == null) {
            return retVal;
        }

        JSONArray jsonArray = json.optJSONArray(name);
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                // Every entry is converted to text, so non-string entries appear in string form
                // rather than being skipped.
                retVal.add(jsonArray.optString(i));
            }
        }
        return retVal;
    }

    public String getString(String name) {
        if (name == null || json == null) {
            return null;
        }
        // Returns null, not "", when the key is missing.
        return json.optString(name, null);
    }

    @Override
    public String toString() {
        if (json != null) {
            return json.toString();
        }
        return "";
    }
}
