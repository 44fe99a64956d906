/*
 * Wraps one private SharedPreferences file with typed getters and setters for each primitive kind
 * plus string, and with removal of one key or all keys. The public KEY_ constants are shared names
 * that callers pass in as keys or store as values. Every setter commits its edit synchronously
 * before returning. Every getter returns a fixed default when the key is absent.
 */
package com.dalnovex.visitme.android.checkinterminal.apphelper;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

    /**
     * Every AppPreferences instance opens this same file, so values written through one instance
     * are read by any other.
     */
    private static final String PREFERENCES_NAME = "ANDROID_TUTORIALS_HUB_PREFERENCES";


    /**
     * Each key name matches its own constant name, so a value stored under one cannot be read
     * under another by mistake.
     */
    public static final String KEY_LAST_USER_EMAIL = "KEY_LAST_USER_EMAIL";
    public static final String KEY_QR_CODE = "KEY_QR_CODE";
    public static final String KEY_SYSTEM_BASE_URL = "KEY_SYSTEM_BASE_URL";
    public static final String KEY_PRINTER_SETTINGS = "KEY_PRINTER_SETTINGS";
    public static final String KEY_CAMERA_SETTINGS = "KEY_CAMERA_SETTINGS";
    public static final String KEY_FRONT_READER_SETTINGS = "KEY_FRONT_READER_SETTINGS";
    public static final String KEY_QR_CODE_READER_SETTINGS = "KEY_QR_CODE_READER_SETTINGS";
    public static final String KEY_DRIVER_LICENSE_READER_SETTINGS = "KEY_DRIVER_LICENSE_READER_SETTINGS";
    public static final String KEY_CARD_DISPENSER_SETTINGS = "KEY_CARD_DISPENSER_SETTINGS";
    public static final String KEY_CARD_DISPENSER_SETTINGS_CARD_REPLACMENT = "KEY_CARD_DISPENSER_SETTINGS_CARD_REPLACMENT";
    public static final String KEY_CARD_DISPENSER_SETTINGS_HOST_AUTHENTICATION = "KEY_CARD_DISPENSER_SETTINGS_HOST_AUTHENTICATION";
    public static final String KEY_SENSOR_BOARD_SETTINGS = "KEY_SENSOR_BOARD_SETTINGS";
    public static final String KEY_COUNTRIES = "KEY_COUNTRIES";

    public static final String KEY_CARD_REPLACEMENT_HOST_ENTITY_ID_ACCESS_CARD = "KEY_CARD_REPLACEMENT_HOST_ENTITY_ID_ACCESS_CARD";


    public static final String KEY_APP_CONFIG = "KEY_APP_CONFIG";
    public static final String KEY_APPLICATION_CONFIG_HASH = "KEY_APPLICATION_CONFIG_HASH";
    public static final String KEY_SELECTED_LANGUAGE = "KEY_SELECTED_LANGUAGE";
    public static final String KEY_KIOSK_MODEL = "KEY_KIOSK_MODEL";
    public static final String KEY_API_TOKEN = "KEY_API_TOKEN";
    public static final String KEY_FRONT_DESK = "KEY_FRONT_DESK";



    /**
     * Key under which a mode is stored. The KEY_APPLICATION_MODE_ constants below have string
     * values that can be written under it or used as keys themselves.
     */
    public static final String KEY_APPLICATION_MODE = "KEY_APPLICATION_MODE";

    public static final String KEY_APPLICATION_MODE_CHECK_IN = "KEY_APPLICATION_MODE_CHECK_IN";
    public static final String KEY_APPLICATION_MODE_CARD_REPLACEMENT = "KEY_APPLICATION_MODE_CARD_REPLACEMENT";
    public static final String KEY_APPLICATION_MODE_ONBOARDING = "KEY_APPLICATION_MODE_ONBOARDING";
    public static final String KEY_APPLICATION_MODE_TEMPORARY_CARD_REPLACEMENT = "KEY_APPLICATION_MODE_TEMPORARY_CARD_REPLACEMENT";
    public static final String KEY_APPLICATION_MODE_PHOTO_STATION = "KEY_APPLICATION_MODE_PHOTO_STATION";

    // current app mode
    public static final String KEY_APPLICATION_MODE_CURENT_ONBOARDING = "KEY_APPLICATION_MODE_CURENT_ONBOARDING";
    public static final String KEY_APPLICATION_MODE_CURENT_CARD_REPLACEMENT = "KEY_APPLICATION_MODE_CURENT_CARD_REPLACEMENT";
    public static final String KEY_APPLICATION_MODE_CURENT_TEMPORARY_CARD_REPLACEMENT = "KEY_APPLICATION_MODE_CURENT_TEMPORARY_CARD_REPLACEMENT";
    public static final String KEY_APPLICATION_MODE_CURENT_PHOTO_STATION = "KEY_APPLICATION_MODE_CURENT_PHOTO_STATION";


    public static final String KEY_APP_CONFIG_LOADED = "KEY_APP_CONFIG_LOADED";
    public static final String KEY_APPLICATION_CURRENT_UI = "KEY_APPLICATION_CURRENT_UI";

    public static final String KEY_VERSIONS = "KEY_VERSIONS";

    private SharedPreferences sharedPreferences;

    /**
     * MODE_PRIVATE limits the file to this application.
     */
    public AppPreferences(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Despite the parameter name, the argument is a key inside the single preferences file, not a
     * file name. The same holds for every method here.
     */
    public void setStringPrefs(String preferenceFileName, String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(preferenceFileName, value);
        // commit blocks until the write is on disk, so a read right after the call sees the new
        // value.
        editor.commit();
    }


    /**
     * Returns null when the key was never set, so callers must check for null before using the
     * result.
     */
    public String getStringPrefs(String preferenceFileName) {
        String preferencesData = sharedPreferences.getString(preferenceFileName, null);
        return preferencesData;
    }

    public void setIntPrefs(String preferenceFileName, int value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(preferenceFileName, value);
        editor.commit();
    }


    /**
     * Returns 0 both for a stored 0 and for a missing key, so the two cases cannot be told apart.
     * Reading a key that holds a string throws ClassCastException.
     */
    public int getIntPrefs(String preferenceFileName) {
        int preferencesData = sharedPreferences.getInt(preferenceFileName, 0);
        return preferencesData;
    }

    public void setBooleanPrefs(String preferenceFileName, boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(preferenceFileName, value);
        editor.commit();
    }


    /**
     * Missing keys read as false, so a flag that was never set behaves like one set to false.
     */
    public boolean getBooleanPrefs(String preferenceFileName) {
        boolean preferencesData = sharedPreferences.getBoolean(preferenceFileName, false);
        return preferencesData;
    }

    public void setLongPrefs(String preferenceFileName, long value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(preferenceFileName, value);
        editor.commit();
    }


    /**
     * Default is 0L for an absent key. A key stored with setIntPrefs is not read back here,
     * because SharedPreferences keeps the type it was written with.
     */
    public long getLongPrefs(String preferenceFileName) {
        long preferencesData = sharedPreferences.getLong(preferenceFileName, 0l);
        return preferencesData;
    }

    public void setFloatPrefs(String preferenceFileName, float value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putFloat(preferenceFileName, value);
        editor.commit();
    }


    /**
     * Default is 0.0f for an absent key.
     */
    public float getFloatPrefs(String preferenceFileName) {
        float preferencesData = sharedPreferences.getFloat(preferenceFileName, 0.0f);
        return preferencesData;
    }

    /**
     * Removes just this key. The typed getters then return their defaults: null, 0, false, 0L or
     * 0.0f.
     */
    public void clearPrefs(String preferenceFileName) {

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(preferenceFileName);
        editor.commit();
    }

    /**
     * Removes every key in the file, including settings, tokens and mode values stored under all
     * the constants above.
     */
    public void clearPrefs() {

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.commit();
    }
}
