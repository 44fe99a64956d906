package com.dalnovex.visitme.android.checkinterminal.websocket.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message to the card encoder bridge: the same keys the bridge sends back ("success", "action",
 * "data", "message"), plus "from", the connection id the bridge gave this kiosk.
 */
public class WebSocketMessage {

    private boolean success;
    private String action;
    private String data;
    private String message = "";
    private String from = "";

    public WebSocketMessage(boolean success, String action, String data) {
        this.success = success;
        this.action = action;
        this.data = data;
    }

    public WebSocketMessage(boolean success, String action, String data, String message) {
        this(success, action, data);
        this.message = message;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("success", success);
            json.put("action", action);
            json.put("data", data);
            json.put("message", message);
            json.put("from", from);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
