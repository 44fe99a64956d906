package com.dalnovex.visitme.android.checkinterminal.qrcode.sample;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalnovex.visitme.android.checkinterminal.qrcode.SerialPort;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;

/**
 * The application: it holds the serial console's port, opened from the console's preferences
 * ("DEVICE" path, "BAUDRATE") on first use and shared until closed.
 */
public class Application extends android.app.Application {

    private SerialPort mSerialPort = null;

    public SerialPort getSerialPort() throws SecurityException, IOException, InvalidParameterException {
        if (mSerialPort == null) {
            SharedPreferences sp = getSharedPreferences("android_serialport_api.sample_preferences", Context.MODE_PRIVATE);
            String path = sp.getString("DEVICE", "");
            int baudrate = Integer.decode(sp.getString("BAUDRATE", "-1"));

            // Without a configured port there is nothing to open
            if (path.length() == 0 || baudrate == -1) {
                throw new InvalidParameterException();
            }
            mSerialPort = new SerialPort(new File(path), baudrate, 0);
        }
        return mSerialPort;
    }

    public void closeSerialPort() {
        if (mSerialPort != null) {
            mSerialPort.close();
            mSerialPort = null;
        }
    }
}
