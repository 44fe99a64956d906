package com.dalnovex.visitme.android.checkinterminal.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The kiosk's background work while the app runs.
 */
public class BackgroundService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
