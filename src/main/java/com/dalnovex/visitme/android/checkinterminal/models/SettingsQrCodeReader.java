/*
 * Holds the QR code reader settings: on or off, reader type, camera id, and two flags for camera
 * preview and scanning on the home screen. Values come from a JSON string or from explicit
 * arguments, and toJSONObject writes them back under the same keys.
 */
package com.dalnovex.visitme.android.checkinterminal.models;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsQrCodeReader {
    private boolean active = false;

    /**
     * Has no initializer, so it stays null unless empty input or a type key sets it.
     */
    private String type;
    private int cameraId = 0;
    private boolean showCameraPreview = false;
    private boolean scanOnHomeScreen = false;

    /**
     * Null or empty input chooses the first reader type. For other input, a missing active, type
     * or cameraId keeps false, null or 0, while the two flags are reset to false explicitly.
     */
    public SettingsQrCodeReader(String json) {
        if(TextUtils.isEmpty(json)){
            active = false;
            type = getQrCodeTypes().get(0);
            cameraId = 0;
            showCameraPreview = false;
        }

        else{
            JSONObject settings = null;
            try {
                settings = new JSONObject(json);
                if(settings.has("active")) setActive(settings.getBoolean("active"));
                if(settings.has("type")) setType(settings.getString("type"));
                if(settings.has("cameraId")) setCameraId(settings.getInt("cameraId"));
                if(settings.has("showCameraPreview")) setShowCameraPreview(settings.getBoolean("showCameraPreview"));
                else  setShowCameraPreview(false);
                if(settings.has("scanOnHomeScreen")) setScanOnHomeScreen(settings.getBoolean("scanOnHomeScreen"));
                else  setScanOnHomeScreen(false);
            } catch (JSONException e) {
                // A wrong value type or malformed JSON stops at that key, leaving the fields after
                // it at their prior values; the error is only printed.
                e.printStackTrace();
            }
        }
    }

    public SettingsQrCodeReader(boolean active, String type, int cameraId, boolean showCameraPreview, boolean scanOnHomeScreen) {
        this.active = active;
        this.type = type;
        this.cameraId = cameraId;
        this.showCameraPreview = showCameraPreview;
        this.scanOnHomeScreen = scanOnHomeScreen;
    }


    /**
     * Returns a new list on each call; its first entry is the default type for empty input.
     */
    public static ArrayList<String> getQrCodeTypes(){
        ArrayList<String> options = new ArrayList<String>();
        options.add("DALNOVEX Kiosk READER");
        options.add("CAMERA READER");
        return options;
    }


    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getCameraId() {
        return cameraId;
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    public boolean showCameraPreview() {
        return showCameraPreview;
    }

    public void setShowCameraPreview(boolean showCameraPreview) {
        this.showCameraPreview = showCameraPreview;
    }

    public boolean scanOnHomeScreen() {
        return scanOnHomeScreen;
    }

    public void setScanOnHomeScreen(boolean scanOnHomeScreen) {
        this.scanOnHomeScreen = scanOnHomeScreen;
    }

    public JSONObject toJSONObject(){
        JSONObject json = new JSONObject();

        try {
            json.put("active", this.active);
            // Android's JSONObject.put removes the key when the value is null, so a null type is
            // left out and parsing the result again keeps type null.
            json.put("type", this.type);
            json.put("cameraId", this.cameraId);
            json.put("showCameraPreview", this.showCameraPreview);
            json.put("scanOnHomeScreen", this.scanOnHomeScreen);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }
}
