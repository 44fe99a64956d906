/*
 * Carries the noSelectedDefault flag of a yes/no question, false unless a JSON configuration sets
 * it. It also has the same static answer helpers as the multiple-choice configuration: saveValue
 * stores "selected" and "value" strings in a JSON object, and getSelectedValue and getValue read
 * them back from its text. Each reader returns "" whenever parsing, lookup or conversion fails, so
 * callers cannot tell a missing answer from an empty one.
 */
package com.dalnovex.visitme.android.checkinterminal.visit.config;

import org.json.JSONException;
import org.json.JSONObject;

public class VisitorQuestionYesNoConfiguration {

    boolean noSelectedDefault;

    public VisitorQuestionYesNoConfiguration(){
        noSelectedDefault = false;
    }

    public VisitorQuestionYesNoConfiguration(String configurationJSON){
        JSONObject jo = new JSONObject();
        try {
            jo = new JSONObject(configurationJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The field is not assigned before this branch, so a present key whose value is not a
        // boolean leaves it at the Java default of false.
        if(jo.has("noSelectedDefault")){
            try {
                noSelectedDefault = jo.getBoolean("noSelectedDefault");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else {
            noSelectedDefault = false;
        }
    }

    public boolean isNoSelectedDefault() {
        return noSelectedDefault;
    }

    public void setNoSelectedDefault(boolean noSelectedDefault) {
        this.noSelectedDefault = noSelectedDefault;
    }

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

    /**
     * For example, {"selected":"yes"} returns "yes", while "{}" or text that cannot be parsed
     * returns "".
     */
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
