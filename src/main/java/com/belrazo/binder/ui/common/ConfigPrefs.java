/*
 * Static helpers that read and write single values in the belrazo_cfg preferences file, opening it
 * through ApplicationDelegate or, in the WithContext methods, through the Context passed in. Each
 * call looks the preferences up afresh, so the class holds no state of its own. What a getter
 * returns when no preferences come back differs by type, as noted at each method.
 */
package com.belrazo.binder.ui.common;

import app.core2.ApplicationDelegate;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static access to the private "belrazo_cfg" preferences file; every method skips the read or write
 * when no preferences object comes back.
 */
public class ConfigPrefs
{
    public static void remove(String key)
    {
        SharedPreferences prefs = ApplicationDelegate.getSharedPrefs("belrazo_cfg", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(key);
            // commit blocks until the write is done and returns success, which is ignored here;
            // every setter except putLong commits the same way.
            editor.commit();
        }
    }

    public static int getInt(String key, int defValue)
    {
        // Starts at 0 rather than defValue, so without preferences the caller gets 0 whatever
        // default it passed.
        int value = 0;
        SharedPreferences prefs = ApplicationDelegate.getSharedPrefs("belrazo_cfg", Context.MODE_PRIVATE);
        if (prefs != null)
            value = prefs.getInt(key, defValue);

        return value;
    }

    public static long getLong(String key, long defValue)
    {
        SharedPreferences prefs = ApplicationDelegate.getSharedPrefs("belrazo_cfg", Context.MODE_PRIVATE);
        // Overwrites defValue, so without preferences the caller's own default comes back, unlike
        // getInt and getBoolean.
        if (prefs != null)
            defValue = prefs.getLong(key, defValue);

        return defValue;
    }

    public static String getStringWithContext(Context context, String key, String defValue)
    {
        SharedPreferences prefs = context.getSharedPreferences("belrazo_cfg", Context.MODE_PRIVATE);
        if (prefs != null)
            return prefs.getString(key, defValue);

        // Both string getters return null, not defValue, when no preferences come back.
        return null;
    }

    public static String getString(String key, String defValue)
    {
        SharedPreferences prefs = ApplicationDelegate.getSharedPrefs("belrazo_cfg", Context.MODE_PRIVATE);
        if (prefs != null)
            return prefs.getString(key, defValue);

        return null;
    }

    public static boolean getBoolean(String key, boolean defValue)
    {
        // As in getInt, the result is false, not defValue, when no preferences come back.
        boolean value = false;
        SharedPreferences prefs = ApplicationDelegate.getSharedPrefs("belrazo_cfg", Context.MODE_PRIVATE);
        if (prefs != null)
            value = prefs.getBoolean(key, defValue);

        return value;
    }

    public static void putStringWithContext(Context context, String key, String value)
    {
        SharedPreferences prefs = context.getSharedPreferences("belrazo_cfg", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            editor.commit();
        }
    }

    public static void putInt(String key, int value)
    {
        SharedPreferences prefs = ApplicationDelegate.getSharedPrefs("belrazo_cfg", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, value);
            editor.commit();
        }
    }

    public static void putLong(String key, long value)
    {
        SharedPreferences prefs = ApplicationDelegate.getSharedPrefs("belrazo_cfg", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(key, value);
            // apply updates the in-memory values at once and writes to disk in the background, so
            // a read right after sees the new value even if the file write has not finished.
            editor.apply();
        }
    }

    public static  void putString(String key, String value)
    {
        SharedPreferences prefs = ApplicationDelegate.getSharedPrefs("belrazo_cfg", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            editor.commit();
        }
    }

    public static void putBoolean(String key, boolean value)
    {
        SharedPreferences prefs = ApplicationDelegate.getSharedPrefs("belrazo_cfg", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, value);
            editor.commit();
        }
    }
}
