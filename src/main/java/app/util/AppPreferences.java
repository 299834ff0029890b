/*
 * Wraps one SharedPreferences file opened in private mode. Each getter returns the given default
 * when the key is absent, and each setter writes a single value through its own editor.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One named SharedPreferences file, read and written value by value.
 */
public class AppPreferences {

    private final SharedPreferences prefs;

    public AppPreferences(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    /**
     * apply updates the in-memory values at once and writes to disk in the background. A read
     * right after sees the new value, but a failed disk write is not reported to the caller.
     */
    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
