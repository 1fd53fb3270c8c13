/*
 * Stores values in SharedPreferences. Tagged methods go through prefs, which picks a file from the
 * tag, and the ToFile methods go through appPrefs. Every write uses apply, so the getters in the
 * same process see the new value at once while the disk write finishes later. List and object
 * helpers turn values into Gson JSON and store them as plain strings. They therefore share keys
 * with saveString and getString under the same tag.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Values kept in SharedPreferences, one file per tag (null or "" is the default file), so the same
 * key under two tags holds two values. Lists and objects are stored as Gson JSON. The ...ToFile
 * methods keep app-wide values in a file of their own. Absent values read as 0, 0f, false or null.
 */
public class PreferenceUtils {
    /**
     * A single Gson instance serves every list and object conversion.
     */
    private static final Gson GSON = new Gson();

    private static SharedPreferences prefs(Context context, String tag) {
        // Example: tag "alice" uses file "preferences_alice"; a null or empty tag uses
        // "preferences".
        String name = tag == null || tag.isEmpty() ? "preferences" : "preferences_" + tag;
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static SharedPreferences appPrefs(Context context) {
        // "app_values" never equals a "preferences..." name, so clearPreferences under any tag
        // leaves these values alone.
        return context.getSharedPreferences("app_values", Context.MODE_PRIVATE);
    }

    public static void saveString(Context context, String value, String key, String tag) {
        prefs(context, tag).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key, String tag) {
        return prefs(context, tag).getString(key, null);
    }

    public static void saveBoolean(Context context, boolean value, String key, String tag) {
        prefs(context, tag).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, String tag) {
        // A key that holds a value of another type makes SharedPreferences throw
        // ClassCastException rather than return the default.
        return prefs(context, tag).getBoolean(key, false);
    }

    public static void saveInt(Context context, int value, String key, String tag) {
        prefs(context, tag).edit().putInt(key, value).apply();
    }

    public static int getInt(Context context, String key, String tag) {
        return prefs(context, tag).getInt(key, 0);
    }

    public static void saveFloat(Context context, float value, String key, String tag) {
        prefs(context, tag).edit().putFloat(key, value).apply();
    }

    public static float getFloat(Context context, String key, String tag) {
        return prefs(context, tag).getFloat(key, 0f);
    }

    public static void saveList(Context context, List<?> list, String key, String tag) {
        // Gson writes a null list as the string "null", which getList reads back as null.
        saveString(context, GSON.toJson(list), key, tag);
    }

    public static <T> T getList(Context context, TypeToken<T> type, String key, String tag) {
        // The TypeToken keeps the generic element type, so Gson builds elements of that class
        // instead of generic maps; an absent key gives null input and a null result.
        return GSON.fromJson(getString(context, key, tag), type.getType());
    }

    public static void saveObject(Context context, Object object, String key) {
        // Objects always go to the default file, the one getObject reads.
        saveString(context, GSON.toJson(object), key, null);
    }

    public static <T> T getObject(Context context, Class<T> type, String key) {
        return GSON.fromJson(getString(context, key, null), type);
    }

    public static void removeKey(Context context, String key, String tag) {
        prefs(context, tag).edit().remove(key).apply();
    }

    public static void clearPreferences(Context context, String tag) {
        // Empties only the file of this tag; other tags and app_values keep their entries.
        prefs(context, tag).edit().clear().apply();
    }

    public static void saveIntToFile(Context context, int value, String key) {
        appPrefs(context).edit().putInt(key, value).apply();
    }

    public static int getIntFromFile(Context context, String key) {
        return appPrefs(context).getInt(key, 0);
    }

    public static void saveBooleanToFile(Context context, boolean value, String key) {
        appPrefs(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBooleanFromFile(Context context, String key) {
        return appPrefs(context).getBoolean(key, false);
    }

    public static void saveStringToFile(Context context, String value, String key) {
        appPrefs(context).edit().putString(key, value).apply();
    }

    public static String getStringFromFile(Context context, String key) {
        return appPrefs(context).getString(key, null);
    }
}
