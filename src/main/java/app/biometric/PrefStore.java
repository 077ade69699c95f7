/*
 * Wraps one private SharedPreferences file chosen by name, so every instance with the same name
 * reads and writes the same data. Reads fall back to the given default, and writes use commit,
 * which blocks and returns whether the write succeeded.
 */
package app.biometric;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefStore {
    private Context context;
    private String fileName;
    private SharedPreferences prefs;

    public PrefStore(Context context, String filename) {
        this.context = context;
        this.fileName = filename;

        prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public String getValue(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public boolean setValue(String key, String value) {
        return prefs.edit().putString(key, value).commit();
    }
}
