/*
 * Holds whether the camera is active. The value is read from a JSON string and written back by
 * toJSONObject under the same active key, so the two round-trip.
 */
package com.dalnovex.visitme.android.checkinterminal.models;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsCamera {
    private boolean active = false;


    /**
     * Null or empty input, a missing active key or malformed JSON all leave active false; a parse
     * failure only prints its stack trace.
     */
    public SettingsCamera(String json) {
        if(TextUtils.isEmpty(json)){
            active = false;

        }

        else{
            JSONObject settings = null;
            try {
                settings = new JSONObject(json);
                if(settings.has("active")) setActive(settings.getBoolean("active"));
                else setActive(false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public SettingsCamera(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }


    public JSONObject toJSONObject(){
        JSONObject json = new JSONObject();

        try {
            json.put("active", this.active);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }
}
