/*
 * Holds one skip flag for a visit step, false by default or read from a JSON configuration string,
 * where a missing or unreadable skip entry keeps false.
 */
package com.dalnovex.visitme.android.checkinterminal.visit.config;

import org.json.JSONException;
import org.json.JSONObject;

public class VisitorDriverLicneseUsConfiguration {

    boolean skip;

    public VisitorDriverLicneseUsConfiguration(){
        skip = false;
    }

    /**
     * A parse failure is only printed, and jo stays an empty object, so has("skip") fails and skip
     * keeps its false default.
     */
    public VisitorDriverLicneseUsConfiguration(String configurationJSON){
        JSONObject jo = new JSONObject();
        try {
            jo = new JSONObject(configurationJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        skip = false;
        if(jo.has("skip")){
            try {
                skip = jo.getBoolean("skip");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isSkip() {
        return skip;
    }

    public void setSkip(boolean skip) {
        this.skip = skip;
    }
}
