package com.dalnovex.visitme.android.checkinterminal.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.models.SettingsSensorBoard;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;

/**
 * The kiosk's background work while the app runs: it keeps the backend's socket open and passes
 * its configuration messages (sync_config, upload_config) on to the home screen as a broadcast,
 * and it polls the sensor board's door and temperature.
 */
public class BackgroundService extends Service {

    /**
     * The broadcast WelcomeActivity's receiver listens for; the action is in the extra "ACTION".
     */
    public static final String RECEIVER = "com.dalnovex.visitme.android.checkinterminal.services.receiver";

    /**
     * Time between two sensor board readings. A reading holds the serial task queue for a second
     * or more, and none starts while the last one is still reading.
     */
    static final long SENSOR_POLL_MS = 30000;

    static final long RECONNECT_MS = 10000;

    private HandlerThread worker;
    private Handler handler;
    private WebSocketClient socket;
    private SensorBoardManager sensorBoard;
    private volatile boolean stopped;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (worker == null) {
            worker = new HandlerThread("BackgroundService");
            worker.start();
            handler = new Handler(worker.getLooper());
            handler.post(connect);
            handler.post(pollSensorBoard);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopped = true;
        if (worker != null) {
            worker.quit();
        }
        if (socket != null) {
            socket.close();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private final Runnable connect = new Runnable() {
        @Override
        public void run() {
            String url = ApplicationSingelton.getInstance().getBackendSocketUrl(getApplicationContext());
            socket = new WebSocketClient(URI.create(url)) {
                @Override
                public void onOpen(ServerHandshake serverHandshake) {
                    Log.i("BackgroundService", "Backend socket opened");
                }

                @Override
                public void onMessage(String message) {
                    try {
                        String action = new JSONObject(message).optString("action");
                        if (action.equals("sync_config") || action.equals("upload_config")) {
                            sendBroadcast(new Intent(RECEIVER).putExtra("ACTION", action));
                        }
                    } catch (JSONException e) {
                        Log.e("BackgroundService", "Not a backend message: " + message);
                    }
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    // kept open: a new connection after a pause, until the service ends
                    if (!stopped) {
                        handler.postDelayed(connect, RECONNECT_MS);
                    }
                }

                @Override
                public void onError(Exception e) {
                    Log.e("BackgroundService", "Backend socket: " + e);
                }
            };
            socket.connect();
        }
    };

    private final Runnable pollSensorBoard = new Runnable() {
        @Override
        public void run() {
            SettingsSensorBoard settings = ApplicationSingelton.getInstance().getSensorBoardSettings(getApplicationContext());
            if (settings.isActive() && (sensorBoard == null || !sensorBoard.isStillReading())) {
                sensorBoard = new SensorBoardManager(getApplicationContext());
                try {
                    if (settings.isMonitorDoorSensor()) {
                        sensorBoard.readDoorStatus();
                    }
                    if (settings.isMonitorRemperature()) {
                        sensorBoard.readTemperature();
                    }
                } catch (ServerException e) {
                    Log.e("BackgroundService", "Sensor board: " + e.getMessage());
                }
            }
            handler.postDelayed(this, SENSOR_POLL_MS);
        }
    };
}
