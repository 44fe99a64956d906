package com.dalnovex.visitme.android.checkinterminal.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends operator alerts (door, printer, card dispenser, host features) to the backend, which
 * passes them on to the operators. Callers may be screens, tasks or the background service, so the
 * request runs on a thread of its own and nothing is shown.
 */
public class AlertSendingManager {

    private static final ExecutorService sender = Executors.newSingleThreadExecutor();

    private final Context context;

    public AlertSendingManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Queues the alert POST device/{deviceId}/alert with {"title","message"}. Throws only when
     * there is no network to send it on; the answer is logged, not returned.
     */
    public void applicationAlert(String message, String subject) throws ServerException {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected()) {
            throw new ServerException("No internet connection available");
        }

        final JSONObject json = new JSONObject();
        try {
            json.put("title", subject);
            json.put("message", message);
        } catch (JSONException e) {
            throw new ServerException(e.getMessage());
        }
        final String path = "device/" + ApplicationSingelton.getInstance().getDeviceID() + "/alert";
        sender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpRequestsCall call = new HttpRequestsCallHttpsURLConnection();
                    Object answer = call.callServer(path, json, "POST", context).get("json");
                    ApplicationSingelton.getInstance().log(1, "AlertSendingManager", "Alert sent: " + answer);
                } catch (Exception e) {
                    ApplicationSingelton.getInstance().logException(e);
                }
            }
        });
    }
}
