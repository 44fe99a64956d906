/*
 * Holds the skipPicture flag for a picture step. It is false by default and is set from a JSON
 * configuration string only when that string parses and its skipPicture key reads as a boolean.
 */
package com.dalnovex.visitme.android.checkinterminal.visit.config;

import org.json.JSONException;
import org.json.JSONObject;

public class VisitorTakePictureConfiguration {

    boolean skipPicture;

    public VisitorTakePictureConfiguration(){
        skipPicture = false;
    }

    /**
     * JSON errors here are printed, not thrown, so a bad string still yields an object with
     * skipPicture false.
     */
    public VisitorTakePictureConfiguration(String configurationJSON){
        JSONObject jo = new JSONObject();
        try {
            jo = new JSONObject(configurationJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        skipPicture = false;
        if(jo.has("skipPicture")){
            try {
                skipPicture = jo.getBoolean("skipPicture");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isSkipPicture() {
        return skipPicture;
    }

    public void setSkipPicture(boolean skipPicture) {
        this.skipPicture = skipPicture;
    }
}
