/*
 * Keeps one shared instance over a private shared-preferences file, where setters only stage
 * values in memory and getters return a staged value first, falling back to the stored one, so
 * unsaved edits are visible to readers at once. Nothing reaches shared preferences until save,
 * which writes every staged value through one editor and then empties the stage. Every read and
 * write of the stage goes through one static lock.
 */
package com.lorletix.ovrmonitormetricsservice;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorletix.ovrmonitormetricsservice.log.Log;

import java.util.HashMap;
import java.util.Set;

/**
 * This class maintains in-memory settings for use in front-facing UI, and writes changes to shared preferences on save().
 */
public class PersistentSettingsManager {
    private static final String SHARED_PREFERENCES_NAME = "ovrmonitormetricsservice_preferences";

    /**
     * Guards the singleton instance and the cache of modified settings.
     */
    private final static Object mutex = new Object();

    /**
     * Created on the first get and kept for the life of the process.
     */
    private static PersistentSettingsManager instance;

    private SharedPreferences sharedPreferences;

    /**
     * Staged edits keyed by preference name; the runtime type of each value selects which editor
     * put method save uses.
     */
    private final HashMap<String, Object> cache = new HashMap<>();

    private PersistentSettingsManager() {
        final Context context = App.getContext();
        sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Creation happens inside the lock, so concurrent first calls still produce one instance,
     * built from the App context.
     */
    public static PersistentSettingsManager get() {
        synchronized (mutex) {
            if (instance == null) {
                instance = new PersistentSettingsManager();
            }
        }

        return instance;
    }

    public boolean getBoolean(String key, boolean defValue) {
        synchronized (mutex) {
            // A staged value wins over both the stored value and defValue; it is cast to Boolean,
            // so the key must have been staged through setBoolean.
            return cache.containsKey(key) ? (Boolean)cache.get(key) : sharedPreferences.getBoolean(key, defValue);
        }
    }

    public void setBoolean(String key, boolean value) {
        synchronized (mutex) {
            cache.put(key, value);
        }
    }

    public int getInt(String key, int defValue) {
        synchronized (mutex) {
            return cache.containsKey(key) ? (Integer)cache.get(key) : sharedPreferences.getInt(key, defValue);
        }
    }

    public void setInt(String key, int value) {
        synchronized (mutex) {
            cache.put(key, value);
        }
    }

    public float getFloat(String key, float defValue) {
        synchronized (mutex) {
            return cache.containsKey(key) ? (Float) cache.get(key) : sharedPreferences.getFloat(key, defValue);
        }
    }

    public void setFloat(String key, float value) {
        synchronized (mutex) {
            cache.put(key, value);
        }
    }

    public String getString(String key, String defValue) {
        synchronized (mutex) {
            return cache.containsKey(key) ? (String) cache.get(key) : sharedPreferences.getString(key, defValue);
        }
    }

    /**
     * A null is staged as well, and because containsKey is then true, getString returns null for
     * that key until save.
     */
    public void setString(String key, String value) {
        synchronized (mutex) {
            cache.put(key, value);
        }
    }

    /**
     * Writes the cached changes to shared preferences and clears the cache.
     */
    public void save() {
        synchronized (mutex) {
            // With nothing staged, no editor is opened and nothing is logged.
            if (cache.size() == 0) {
                return;
            }

            Log.d("PersistentSettings", "Saving modified settings");
            SharedPreferences.Editor editor = sharedPreferences.edit();

            Set<String> keySet = cache.keySet();
            for (String key : keySet) {
                Object val = cache.get(key);
                // A null string removes the stored value.
                if (val == null || val instanceof String) {
                    editor.putString(key, (String) val);
                } else if (val instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) val);
                } else if (val instanceof Integer) {
                    editor.putInt(key, (Integer) val);
                } else if (val instanceof Float) {
                    editor.putFloat(key, (Float) val);
                }
            }
            // apply updates the in-memory preferences at once and writes to disk later, so after
            // the stage is cleared the getters' fallback already returns the saved values.
            editor.apply();
            cache.clear();
        }
    }

}
