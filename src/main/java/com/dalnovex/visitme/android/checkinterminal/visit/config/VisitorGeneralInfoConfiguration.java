/*
 * Holds two flags, forceReadAll and skipSignature, for a general-info step, built either with both
 * false or from a JSON configuration string. Each flag starts false and is overwritten only when
 * its key exists and reads as a boolean, so a string that fails to parse gives the same result as
 * the no-argument constructor.
 */
package com.dalnovex.visitme.android.checkinterminal.visit.config;

import org.json.JSONException;
import org.json.JSONObject;

public class VisitorGeneralInfoConfiguration {

    boolean forceReadAll;
    boolean skipSignature;

    public VisitorGeneralInfoConfiguration(){
        forceReadAll = false;
        skipSignature = false;
    }

    /**
     * The two keys are read independently, so {"skipSignature":true} gives forceReadAll false and
     * skipSignature true, and any other keys are ignored.
     */
    public VisitorGeneralInfoConfiguration(String configurationJSON){
        JSONObject jo = new JSONObject();
        try {
            jo = new JSONObject(configurationJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        forceReadAll = false;
        if(jo.has("forceReadAll")){
            try {
                forceReadAll = jo.getBoolean("forceReadAll");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        skipSignature = false;
        if(jo.has("skipSignature")){
            try {
                skipSignature = jo.getBoolean("skipSignature");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isForceReadAll() {
        return forceReadAll;
    }

    public void setForceReadAll(boolean forceReadAll) {
        this.forceReadAll = forceReadAll;
    }

    public boolean isSkipSignature() {
        return skipSignature;
    }

    public void setSkipSignature(boolean skipSignature) {
        this.skipSignature = skipSignature;
    }
}
