package com.dalnovex.visitme.android.checkinterminal.apphelper.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONArray;

/**
 * Stores translations and the available languages in a preferences store.
 */
public class TranslatePreferences {

    public static final String KEY_TRANSLATE_LANUGAGES = "KEY_TRANSLATE_LANUGAGES";
    private static final String PREFERENCES_NAME_TRANSLATE = "DALNOVEX_TRANSLATE_PREFERENCES";
    private SharedPreferences sharedPreferences;

    public TranslatePreferences(Context context) {
        // With MODE_PRIVATE, the file is readable only by this app.
        sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME_TRANSLATE, Context.MODE_PRIVATE);
    }

    /**
     * Save translations
     *
     * @param key key for given value
     * @param value value to store
     */
    public void setStringPrefs(String key, String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        // commit writes synchronously before returning.
        editor.commit();
    }

    /**
     * Load translations
     *
     * @param key key for given value
     * @return stored value or null
     */
    public String getStringPrefs(String key) {
        // Returns null when the key was never stored or has been removed.
        String translations = sharedPreferences.getString(key, null);
        return translations;
    }

    /**
     * @param array available language codes
     */
    public void setLanguagesPrefs(JSONArray array) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_TRANSLATE_LANUGAGES, array.toString());
        editor.commit();
    }

    /**
     * @return stored language codes, {"EN"} if none are stored or they cannot be read
     */
    public String[] getLanguagesPrefs() {
        String languages = sharedPreferences.getString(KEY_TRANSLATE_LANUGAGES, null);
        // Fallback returned when nothing is stored or the stored text cannot be read.
        String[] allValues = new String[]{"EN"};
        try {
            // A stored "[]" is not empty text, so it yields a zero-length array rather than
            // {"EN"}.
            if (!TextUtils.isEmpty(languages)) {
                JSONArray jsonArray = new JSONArray(languages);
                String[] loadedValues = new String[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    // A non-string element throws ClassCastException, which is caught below, so
                    // the whole call falls back to {"EN"}.
                    loadedValues[i] = (String) jsonArray.get(i);
                }
                return loadedValues;
            }
        } catch (Throwable e) {
        }
        return allValues;
    }

    /**
     * remove key value from set
     *
     * @param key key of the value which should be removed
     */
    public void clearPrefs(String key) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * clear all preferences
     */
    public void clearPrefs() {
        // Removes every key in this file, including the language list.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.commit();
    }

}
