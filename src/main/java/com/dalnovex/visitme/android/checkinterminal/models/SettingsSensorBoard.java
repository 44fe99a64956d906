/*
 * Holds sensor board settings: on or off, whether to watch the door sensor and the temperature,
 * and the last reading of each, kept as text. The string constructor reads snake_case JSON keys
 * into camelCase fields. toJSONObject writes the same keys back, so a serialized instance with
 * non-null readings parses again into equal values.
 */
package com.dalnovex.visitme.android.checkinterminal.models;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsSensorBoard {
    private boolean active = false;
    private boolean monitorDoorSensor = false;
    /**
     * The text none stands for no reading yet; readings are stored as strings and never parsed
     * here.
     */
    private String lastDoorStatus = "none";
    private boolean monitorTemperature = false;
    private String lastTemperature = "none";

    /**
     * Null or empty input and every missing key fall back to the same defaults: false for the
     * three flags and none for both readings, so {} and empty input give equal objects.
     */
    public SettingsSensorBoard(String json) {
        if(TextUtils.isEmpty(json)){
            active = false;
            monitorDoorSensor = false;
            lastDoorStatus = "none";
            monitorTemperature = false;
            lastTemperature = "none";
        }

        else{
            JSONObject settings = null;
            try {
                settings = new JSONObject(json);
                if(settings.has("active")) setActive(settings.getBoolean("active"));
                else setActive(false);
                if(settings.has("monitor_door_sensor")) setMonitorDoorSensor(settings.getBoolean("monitor_door_sensor"));
                else setMonitorDoorSensor(false);
                if(settings.has("last_door_status")) setLastDoorStatus(settings.getString("last_door_status"));
                else setLastDoorStatus("none");
                if(settings.has("monitor_temperature")) setMonitorTemperature(settings.getBoolean("monitor_temperature"));
                else setMonitorTemperature(false);
                if(settings.has("last_temperature")) setLastTemperature(settings.getString("last_temperature"));
                else setLastTemperature("none");
            } catch (JSONException e) {
                // A wrong value type or malformed JSON stops at that key; fields set before it
                // keep their values, the rest keep their defaults, and the error is only printed.
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores all five values as given. A null reading puts nothing under its key in toJSONObject,
     * since Android's JSONObject.put removes a key whose value is null.
     */
    public SettingsSensorBoard(boolean active, boolean monitorDoorSensor, String lastDoorStatus, boolean monitorTemperature, String lastTemperature) {
        this.active = active;
        this.monitorDoorSensor = monitorDoorSensor;
        this.lastDoorStatus = lastDoorStatus;
        this.monitorTemperature = monitorTemperature;
        this.lastTemperature = lastTemperature;
    }


    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isMonitorDoorSensor() {
        return monitorDoorSensor;
    }

    public void setMonitorDoorSensor(boolean monitorDoorSensor) {
        this.monitorDoorSensor = monitorDoorSensor;
    }

    public String getLastDoorStatus() {
        return lastDoorStatus;
    }

    public void setLastDoorStatus(String lastDoorStatus) {
        this.lastDoorStatus = lastDoorStatus;
    }

    /**
     * Reports the monitor_temperature flag set by setMonitorTemperature or by the JSON
     * constructor.
     */
    public boolean isMonitorRemperature() {
        return monitorTemperature;
    }

    public void setMonitorTemperature(boolean monitorTemperature) {
        this.monitorTemperature = monitorTemperature;
    }

    public String getLastTemperature() {
        return lastTemperature;
    }

    public void setLastTemperature(String lastTemperature) {
        this.lastTemperature = lastTemperature;
    }

    public JSONObject toJSONObject(){
        JSONObject json = new JSONObject();

        try {
            json.put("active", this.active);
            json.put("monitor_door_sensor", this.monitorDoorSensor);
            json.put("last_door_status", this.lastDoorStatus);
            json.put("monitor_temperature", this.monitorTemperature);
            json.put("last_temperature", this.lastTemperature);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }
}
