/*
 * Holds forceReadAll and skipSignature flags for a document-signing step, both false from the
 * no-argument constructor or read from a JSON configuration string. Each flag is set to false and
 * then replaced only when its key exists and reads as a boolean. Unknown keys are therefore
 * ignored, and a string that fails to parse behaves like the no-argument constructor.
 */
package com.dalnovex.visitme.android.checkinterminal.visit.config;

import org.json.JSONException;
import org.json.JSONObject;

public class VisitorSignDocumentConfiguration {

    boolean forceReadAll;
    boolean skipSignature;

    public VisitorSignDocumentConfiguration(){
        forceReadAll = false;
        skipSignature = false;
    }

    /**
     * For example, {"forceReadAll":true,"extra":1} gives forceReadAll true and skipSignature
     * false, and the extra key has no effect.
     */
    public VisitorSignDocumentConfiguration(String configurationJSON){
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
