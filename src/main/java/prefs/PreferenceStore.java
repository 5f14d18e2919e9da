/*
 * Wraps one private SharedPreferences file opened through the application context. The many get
 * and put names are aliases of a few operations, and the static forms build a throwaway instance
 * on each call. Android returns the same SharedPreferences object for a file name within a
 * process, so every instance sees every other instance's writes at once.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own key-value store: one SharedPreferences file, used through an instance
 * ({@code new PreferenceStore(context).getString(key)}) or through the static
 * {@code (Context, key[, value])} forms. A missing string reads as null.
 */
public class PreferenceStore {
    static final String FILE_NAME = "PreferenceStore";

    private final SharedPreferences preferences;

    public PreferenceStore(Context context) {
        // The application context keeps an instance from holding on to an Activity.
        preferences = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public String get(String key) {
        // Missing keys read as null here, as false in getBoolean and as 0 in getLong.
        return preferences.getString(key, null);
    }

    public String getString(String key) {
        return get(key);
    }

    public String getValue(String key) {
        return get(key);
    }

    public void putString(String key, String value) {
        // apply updates memory at once and writes to disk in the background; a null value removes
        // the key.
        preferences.edit().putString(key, value).apply();
    }

    public void setValue(String key, String value) {
        putString(key, value);
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void setBoolean(String key, boolean value) {
        putBoolean(key, value);
    }

    public long getLong(String key) {
        return preferences.getLong(key, 0L);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    /**
     * Empties the whole file, including keys written through other names or the static forms.
     */
    public void clear() {
        preferences.edit().clear().apply();
    }

    public static String get(Context context, String key) {
        return new PreferenceStore(context).get(key);
    }

    public static String getString(Context context, String key) {
        return get(context, key);
    }

    public static String read(Context context, String key) {
        return get(context, key);
    }

    public static void put(Context context, String key, String value) {
        new PreferenceStore(context).putString(key, value);
    }

    public static void putString(Context context, String key, String value) {
        put(context, key, value);
    }

    public static void write(Context context, String key, String value) {
        put(context, key, value);
    }
}
