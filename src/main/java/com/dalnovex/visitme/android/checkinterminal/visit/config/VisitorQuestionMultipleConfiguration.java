/*
 * Carries the selection rule for a multiple-choice question, which is "min_one" unless the JSON
 * configuration gives another selectionType. It also offers static helpers that pack and unpack an
 * answer as a JSON object with "selected" and "value" entries. saveValue builds that object, and
 * getSelectedValue and getValue read its entries back from its text. The getters return "" when
 * the text fails to parse, lacks the key or the read fails.
 */
package com.dalnovex.visitme.android.checkinterminal.visit.config;

import org.json.JSONException;
import org.json.JSONObject;

public class VisitorQuestionMultipleConfiguration {

    final String defaultSelectionType = "min_one";
    String selectionType;

    public VisitorQuestionMultipleConfiguration(){
        selectionType = defaultSelectionType;
    }

    public VisitorQuestionMultipleConfiguration(String configurationJSON){
        JSONObject jo = new JSONObject();
        try {
            jo = new JSONObject(configurationJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A failed read falls back to defaultSelectionType in the catch block, so every path
        // through the constructor assigns selectionType. The final field is initialised before
        // this constructor body runs, so the fallback value is ready here.
        if(jo.has("selectionType")){
            try {
                selectionType = jo.getString("selectionType");
            } catch (JSONException e) {
                selectionType = defaultSelectionType;
            }
        }else {
            selectionType = defaultSelectionType;
        }
    }

    public String getSelectionType() {
        return selectionType;
    }

    /**
     * Round trip: passing saveValue("a,b","x").toString() to getSelectedValue returns "a,b", and
     * passing it to getValue returns "x". With org.json, a null argument leaves its key out, so
     * the matching getter then returns "".
     */
    public static JSONObject saveValue(String selectedValues,String otherValue){
        JSONObject result = new JSONObject();
        try {
            result.put("selected",selectedValues);
            result.put("value",otherValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static String getSelectedValue(String JSONValue){
        JSONObject jo = new JSONObject();
        try {
            jo = new JSONObject(JSONValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(jo.has("selected")){
            try {
                return jo.getString("selected");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return  "";
    }

    public static String getValue(String JSONValue){
        JSONObject jo = new JSONObject();
        try {
            jo = new JSONObject(JSONValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(jo.has("value")){
            try {
                return jo.getString("value");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return  "";
    }
}
