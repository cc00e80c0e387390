package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import epic.mychart.android.library.general.PersonProvider;

/**
 * The app's settings, kept in its shared preferences. {@link #initialize} must run first (the library does it
 * at start).
 */
public final class Preferences {
    /**
     * Per-user settings share this file and are told apart by keys that start with
     * getUserPrefix().
     */
    static final String FILE_NAME = "epic.mychart.android.library.preferences";
    /** The app-wide store AppPreferences keeps its values in. */
    public static final String APP_FILE_NAME = "_sys";

    /**
     * Both stay null until initialize runs; every get and put before then fails with a
     * NullPointerException.
     */
    private static SharedPreferences preferences;
    private static SharedPreferences appPreferences;

    private Preferences() {
    }

    public static void initialize(@NonNull Context context) {
        // The application context is used, so no activity passed in is held on to.
        preferences = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        appPreferences = context.getApplicationContext().getSharedPreferences(APP_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the prefix of the keys of the signed-in user's own settings
     */
    @NonNull
    public static String getUserPrefix() {
        PersonProvider user = PersonProvider.getInstance();
        // With nobody signed in, or no account id, the prefix is "#" alone; account "a1" gives
        // "a1#".
        return (user == null || user.accountId == null ? "" : user.accountId) + "#";
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    /** @return true when the switch stored under the key is on */
    public static boolean isEnabled(String key) {
        return getBoolean(key, false);
    }

    public static void putBoolean(String key, boolean value) {
        // apply writes to disk in the background, but the next get sees the new value at once.
        preferences.edit().putBoolean(key, value).apply();
    }

    /** Sets the switch back to the value it starts with. */
    public static void resetBoolean(String key, boolean defaultValue) {
        putBoolean(key, defaultValue);
    }

    public static int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public static void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    /** Stores the number in the app-wide store rather than the settings. */
    public static void setAppInt(String key, int value) {
        appPreferences.edit().putInt(key, value).apply();
    }

    public static long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public static void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    @Nullable
    public static String getString(String key) {
        return preferences.getString(key, null);
    }

    /** @return the value stored */
    public static String putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
        return value;
    }

    /** @return a copy of the set stored under the key (the caller may change it), empty when none is stored */
    @NonNull
    public static Set<String> getStringSet(String key) {
        // The copy is needed because a set returned by SharedPreferences must not be changed in
        // place.
        return new HashSet<>(preferences.getStringSet(key, Collections.emptySet()));
    }

    public static void putStringSet(String key, Set<String> value) {
        preferences.edit().putStringSet(key, value).apply();
    }

    public static void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
