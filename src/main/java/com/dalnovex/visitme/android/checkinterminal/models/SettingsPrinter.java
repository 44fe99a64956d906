/*
 * Holds label printer settings: on or off, model, label size, connection type, and IP and MAC
 * addresses. An instance is built from a JSON string or from explicit values, and toJSONObject
 * writes the same six keys the string constructor reads. The static lists give the offered
 * choices, but no setter or constructor checks values against them.
 */
package com.dalnovex.visitme.android.checkinterminal.models;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsPrinter {
    /**
     * Public and not final, so reassigning either default changes what later instances and missing
     * JSON keys fall back to; existing instances keep the value they already hold.
     */
    public static String default_printer_label = "W60H86";
    public static String default_printer_model = "QL_820NWB";
    private boolean active = false;
    private String printer_model = default_printer_model;
    private String printer_label = default_printer_label; //W60H86
    private String connection_type = "USB"; //USB, NETWORK, BLUETOOTH
    private String ip_address = "";
    private String mac_address = "";


    /**
     * Null or empty input gives an inactive USB printer with the default model and label, and
     * empty addresses from the field initializers. Otherwise every key is read with an explicit
     * fallback for when it is missing, so valid input always yields fully set fields; for example,
     * {} gives the same result as empty input.
     */
    public SettingsPrinter(String json) {
        if(TextUtils.isEmpty(json)){
            active = false;
            connection_type = "USB";
            printer_label = default_printer_label;
            printer_model = default_printer_model;

        }

        else{
            JSONObject settings = null;
            try {
                settings = new JSONObject(json);
                if(settings.has("active")) setActive(settings.getBoolean("active"));
                else setActive(false);
                if(settings.has("connection_type")) setConnection_type(settings.getString("connection_type"));
                else setConnection_type("USB");
                if(settings.has("ip_address")) setIp_address(settings.getString("ip_address"));
                else setIp_address("");
                if(settings.has("mac_address")) setMac_address(settings.getString("mac_address"));
                else setMac_address("");
                if(settings.has("printer_model")) setPrinter_model(settings.getString("printer_model"));
                else setPrinter_model(default_printer_model);
                if(settings.has("printer_label")) setPrinter_label(settings.getString("printer_label"));
                else setPrinter_label(default_printer_label);
            } catch (JSONException e) {
                // A wrong value type or malformed JSON stops at that key; fields read before it
                // keep their new values, the rest keep their defaults, and the error is only
                // printed.
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes the model before the label, unlike the field order, so callers must pass arguments in
     * this parameter order.
     */
    public SettingsPrinter(boolean active, String connection_type, String ip_address, String printer_model, String printer_label, String mac_address) {
        this.active = active;
        this.connection_type = connection_type;
        this.ip_address = ip_address;
        this.printer_label = printer_label;
        this.printer_model = printer_model;
        this.mac_address = mac_address;
    }


    /**
     * Each of the three list methods builds a new list per call, so changes a caller makes do not
     * affect later calls.
     */
    public static ArrayList<String> getConnectionTypes(){
        ArrayList<String> connectionTypes = new ArrayList<String>();
        connectionTypes.add("USB");
        connectionTypes.add("NETWORK");
        connectionTypes.add("BLUETOOTH");
        return  connectionTypes;
    }

    /**
     * The default model is the second entry here, at index 1, while the default label is the first
     * entry of getPrinterLabels.
     */
    public static ArrayList<String> getPrinterModels(){
        ArrayList<String> printerModel = new ArrayList<String>();
        printerModel.add("QL_720NW");
        printerModel.add("QL_820NWB");
        return  printerModel;
    }

    public static ArrayList<String> getPrinterLabels(){
        ArrayList<String> printerLabel = new ArrayList<String>();
        printerLabel.add("W60H86");
        printerLabel.add("W29H90");
        printerLabel.add("W62");
        printerLabel.add("W62RB");
        printerLabel.add("W50");

        return  printerLabel;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getPrinter_model() {
        return printer_model;
    }

    public void setPrinter_model(String printer_model) {
        this.printer_model = printer_model;
    }

    public String getPrinter_label() {
        return printer_label;
    }

    public void setPrinter_label(String printer_label) {
        this.printer_label = printer_label;
    }

    public String getConnection_type() {
        return connection_type;
    }

    public void setConnection_type(String connection_type) {
        this.connection_type = connection_type;
    }

    public String getIp_address() {
        return ip_address;
    }

    public void setIp_address(String ip_address) {
        this.ip_address = ip_address;
    }

    public String getMac_address() {
        return mac_address;
    }

    public void setMac_address(String mac_address) {
        this.mac_address = mac_address;
    }


    public JSONObject toJSONObject(){
        JSONObject json = new JSONObject();

        try {
            json.put("active", this.active);
            json.put("connection_type", this.connection_type);
            json.put("ip_address", this.ip_address);
            json.put("printer_model", this.printer_model);
            json.put("printer_label", this.printer_label);
            json.put("mac_address", this.mac_address);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }
}
