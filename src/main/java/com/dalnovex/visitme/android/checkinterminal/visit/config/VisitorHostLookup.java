/*
 * Holds host-lookup settings: a selection type, an auto-complete count and an extra auto-complete
 * field, which default to "single_field", 3 and "none". The JSON constructor starts each field
 * from that default and replaces it only when its key is present and readable. A string that fails
 * to parse, or has none of these keys, therefore gives the same values as the no-argument
 * constructor.
 */
package com.dalnovex.visitme.android.checkinterminal.visit.config;

import org.json.JSONException;
import org.json.JSONObject;

public class VisitorHostLookup {

    String selectionType;
    Integer autoCompleteCount;
    String autoCompleteExtraField;

    public VisitorHostLookup(){
        selectionType = "single_field";
        autoCompleteCount = 3;
        autoCompleteExtraField = "none";
    }

    /**
     * For example, {"autoCompleteCount":5} gives "single_field", 5 and "none", and an
     * autoCompleteCount that getInt cannot read keeps 3.
     */
    public VisitorHostLookup(String configurationJSON){
        JSONObject jo = new JSONObject();
        try {
            jo = new JSONObject(configurationJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        selectionType = "single_field";
        if(jo.has("selectionType")){
            try {
                selectionType = jo.getString("selectionType");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The boxed Integer is filled by auto-boxing the int from getInt, so it is not null after
        // construction, though setAutoCompleteCount can still store null.
        autoCompleteCount = 3;
        if(jo.has("autoCompleteCount")){
            try {
                autoCompleteCount = jo.getInt("autoCompleteCount");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        autoCompleteExtraField = "none";
        if(jo.has("autoCompleteExtraField")){
            try {
                autoCompleteExtraField = jo.getString("autoCompleteExtraField");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public String getSelectionType() {
        return selectionType;
    }

    public void setSelectionType(String selectionType) {
        this.selectionType = selectionType;
    }

    public Integer getAutoCompleteCount() {
        return autoCompleteCount;
    }

    public void setAutoCompleteCount(Integer autoCompleteCount) {
        this.autoCompleteCount = autoCompleteCount;
    }

    public String getAutoCompleteExtraField() {
        return autoCompleteExtraField;
    }

    public void setAutoCompleteExtraField(String autoCompleteExtraField) {
        this.autoCompleteExtraField = autoCompleteExtraField;
    }


}
