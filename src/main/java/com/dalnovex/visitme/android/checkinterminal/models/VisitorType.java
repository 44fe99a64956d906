/*
 * Holds one visitor category (a code, a description and a default flag) and converts it to and
 * from org.json objects using the three public key constants, so both directions read and write
 * the same keys. Neither conversion throws: toJSONObject falls back to an empty object and
 * fromJson to null.
 */
package com.dalnovex.visitme.android.checkinterminal.models;

import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;

import org.json.JSONException;
import org.json.JSONObject;

public class VisitorType {
    /**
     * Keys shared by toJSONObject and fromJson; renaming one changes the JSON format in both
     * directions.
     */
    public final static String VISITOR_TYPE = "visitorType";
    public final static String DESCRIPTION = "description";
    public final static String DEFAULT_TYPE = "defaultType";

    private String visitorType = "";
    private String description = "";
    private boolean defaultType = false;

    public VisitorType(){

    }
    public VisitorType(String visitorType, String description, boolean isDefault){
        this.visitorType = visitorType;
        this.description = description;
        this.defaultType = isDefault;
    }

    public String getVisitorType() {
        return visitorType;
    }

    public void setVisitorType(String visitorType) {
        this.visitorType = visitorType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isDefaultType() {
        return defaultType;
    }

    public void setDefaultType(boolean defaultType) {
        this.defaultType = defaultType;
    }

    /**
     * Builds a fresh object on each call; if a put throws, the exception is printed and passed to
     * the application singleton's logger, and an empty object is returned instead.
     */
    public JSONObject toJSONObject(){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(VISITOR_TYPE, this.getVisitorType());
            jsonObject.put(DESCRIPTION, this.getDescription());
            jsonObject.put(DEFAULT_TYPE, this.isDefaultType());
            return jsonObject;
        }catch (Exception ex){
            ex.printStackTrace();
            ApplicationSingelton.getInstance().logException(ex);
            return new JSONObject();
        }
    }

    /**
     * Each key is optional: a missing visitorType or description becomes "" and a missing
     * defaultType becomes false, so {} yields an empty, non-default type. If a present value makes
     * getString or getBoolean throw JSONException, the partly filled object is dropped and null is
     * returned, so callers must check for null.
     */
    public static VisitorType fromJson(JSONObject jsonObject){
        VisitorType visitorType = new VisitorType();
        try {
            visitorType.visitorType = jsonObject.has(VISITOR_TYPE)?jsonObject.getString(VISITOR_TYPE):"";
            visitorType.description = jsonObject.has(DESCRIPTION)?jsonObject.getString(DESCRIPTION):"";
            visitorType.defaultType = jsonObject.has(DEFAULT_TYPE)? jsonObject.getBoolean(DEFAULT_TYPE):false;

        } catch (JSONException e) {
            e.printStackTrace();
            visitorType = null;
        }

        return visitorType;
    }
}
