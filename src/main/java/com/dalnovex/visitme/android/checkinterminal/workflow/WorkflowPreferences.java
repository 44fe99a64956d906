package com.dalnovex.visitme.android.checkinterminal.workflow;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The workflow's state (position, quick check-in, edit mode, visitor type...) in a preferences
 * file of its own, with the same accessors as AppPreferences.
 */
public class WorkflowPreferences {

    private static final String PREFERENCES_NAME = "WORKFLOW_PREFERENCES";

    private SharedPreferences sharedPreferences;

    public WorkflowPreferences(Context context) {
        this(context, PREFERENCES_NAME);
    }

    protected WorkflowPreferences(Context context, String preferencesName) {
        // The application context, because the singletons keep this object for the life of the app.
        sharedPreferences = context.getApplicationContext().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    public void setStringPrefs(String key, String value) {
        sharedPreferences.edit().putString(key, value).commit();
    }

    // Returns null when the key was never set.
    public String getStringPrefs(String key) {
        return sharedPreferences.getString(key, null);
    }

    public void setIntPrefs(String key, int value) {
        sharedPreferences.edit().putInt(key, value).commit();
    }

    public int getIntPrefs(String key) {
        return sharedPreferences.getInt(key, 0);
    }

    public void setBooleanPrefs(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).commit();
    }

    public boolean getBooleanPrefs(String key) {
        return sharedPreferences.getBoolean(key, false);
    }
}
