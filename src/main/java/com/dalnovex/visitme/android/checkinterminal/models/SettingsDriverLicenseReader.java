/*
 * Holds the driver license reader settings: on or off, a camera rotation label, a camera id and
 * two display flags. An instance is built from a JSON string or from explicit values. toJSONObject
 * writes the same five keys the string constructor reads, so its output can be parsed back.
 * Rotation is kept as a display label from getCameraOrientations and turned into a number only by
 * getCameraRotationValue.
 */
package com.dalnovex.visitme.android.checkinterminal.models;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsDriverLicenseReader {
    private boolean active = false;
    /**
     * Defaults to the first label, whose leading number gives a rotation value of 0.
     */
    private String cameraRotation = getCameraOrientations().get(0);
    private int cameraId = 0;
    private boolean showVisualisation = false;
    private boolean showCameraPreview = false;


    /**
     * Null or empty input keeps all defaults. Otherwise each key that is present overrides its
     * field and each missing key keeps its initializer value, so an empty object gives the same
     * result as no input.
     */
    public SettingsDriverLicenseReader(String json) {
        if(TextUtils.isEmpty(json)){
            active = false;
            cameraRotation = getCameraOrientations().get(0);
            cameraId = 0;

        }

        else{
            JSONObject settings = null;
            try {
                settings = new JSONObject(json);
                if(settings.has("active")) setActive(settings.getBoolean("active"));
                if(settings.has("cameraRotation")) setCameraRotation(settings.getString("cameraRotation"));
                if(settings.has("cameraId")) setCameraId(settings.getInt("cameraId"));
                if(settings.has("showVisualisation")) setShowVisualisation(settings.getBoolean("showVisualisation"));
                if(settings.has("showCameraPreview")) setShowCameraPreview(settings.getBoolean("showCameraPreview"));
            } catch (JSONException e) {
                // A wrong value type or malformed JSON stops parsing at that key: keys applied
                // before it stay set, the rest keep their defaults, and the error is only printed.
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the rotation label as given without checking it against getCameraOrientations, so
     * getCameraRotationValue fails later if the text before its first hyphen is not an integer.
     */
    public SettingsDriverLicenseReader(boolean active, String cameraRotation, int cameraId, boolean showVisualisaion, boolean showCameraPreview) {
        this.active = active;
        this.cameraRotation = cameraRotation;
        this.cameraId = cameraId;
        this.showVisualisation = showVisualisaion;
        this.showCameraPreview = showCameraPreview;
    }


    /**
     * Builds a new list on each call; each label's position equals the number before its hyphen,
     * from 0 to 3.
     */
    public static ArrayList<String> getCameraOrientations(){
        ArrayList<String> options = new ArrayList<String>();
        options.add("0 -   0 Degrees");
        options.add("1 -  90 Degrees");
        options.add("2 - 180 Degrees");
        options.add("3 - 270 Degrees");
        return options;
    }


    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getCameraRotation() {
        return cameraRotation;
    }

    /**
     * Takes the text before the first '-' and trims it. For example, "3 - 270 Degrees" gives 3 and
     * "0 -   0 Degrees" gives 0. Throws NumberFormatException if that part is not an integer.
     */
    public Integer getCameraRotationValue(){
        return Integer.valueOf(cameraRotation.split("-")[0].trim());
    }

    public void setCameraRotation(String cameraRotation) {
        this.cameraRotation = cameraRotation;
    }

    public int getCameraId() {
        return cameraId;
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    public boolean isShowVisualisation() {
        return showVisualisation;
    }

    public void setShowVisualisation(boolean showVisualisation) {
        this.showVisualisation = showVisualisation;
    }

    public boolean isShowCameraPreview() {
        return showCameraPreview;
    }

    public void setShowCameraPreview(boolean showCameraPreview) {
        this.showCameraPreview = showCameraPreview;
    }

    public JSONObject toJSONObject(){
        JSONObject json = new JSONObject();

        try {
            json.put("active", this.active);
            json.put("cameraRotation", this.cameraRotation);
            json.put("cameraId", this.cameraId);
            json.put("showVisualisation", this.showVisualisation);
            json.put("showCameraPreview", this.showCameraPreview);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }
}
