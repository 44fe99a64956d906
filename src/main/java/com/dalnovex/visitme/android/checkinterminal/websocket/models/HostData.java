package com.dalnovex.visitme.android.checkinterminal.websocket.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host whose card the encoder bridge writes, under the names the backend uses for a host
 * ("firstname", "lastname", "poNumber", "adUser", "email"), with the card data to encode.
 */
public class HostData {

    private String firstname;
    private String lastname;
    private String poNumber;
    private String adUser;
    private String email;
    private String encodedData;

    public HostData(String firstname, String lastname, String poNumber, String adUser, String email, String encodedData) {
        this.firstname = firstname;
        this.lastname = lastname;
        this.poNumber = poNumber;
        this.adUser = adUser;
        this.email = email;
        this.encodedData = encodedData;
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("firstname", firstname);
            json.put("lastname", lastname);
            json.put("poNumber", poNumber);
            json.put("adUser", adUser);
            json.put("email", email);
            json.put("encodedData", encodedData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
