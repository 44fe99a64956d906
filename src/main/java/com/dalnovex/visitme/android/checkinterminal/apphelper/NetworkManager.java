/*
 * Switches and checks the device's network links through static methods with no shared state.
 * setMobileConnectionEnabled turns mobile data on or off by reflecting into hidden platform
 * methods picked by API level, and on API 21 and above it also sets Wi-Fi to the same state.
 * restartNetwork first checks connectivity with doesGoogleWork and records the result through
 * ApplicationSingelton's logger. It then runs su to take the eth0 interface down and back up, with
 * pauses in between.
 */
package com.dalnovex.visitme.android.checkinterminal.apphelper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class NetworkManager {

    /**
     * Returns true once the call for the running API level has been invoked, and false after one
     * of the five caught reflection exceptions. Other runtime exceptions, such as a
     * SecurityException from setWifiEnabled, reach the caller.
     */
    public static boolean setMobileConnectionEnabled(Context context, boolean enabled) {
        try {
            // Below API 9 it gets the hidden ITelephony object from TelephonyManager and calls its
            // enable or disable method, chosen by name from the flag.
            if (Build.VERSION.SDK_INT < 9) {
                final TelephonyManager telephonyService = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                final Method getITelephonyMethod = telephonyService.getClass().getDeclaredMethod("getITelephony");
                getITelephonyMethod.setAccessible(true);
                final Object iTelephony = getITelephonyMethod.invoke(telephonyService);
                final Method setRadioEnablingMethod = iTelephony.getClass()
                        .getDeclaredMethod(enabled ? "enableDataConnectivity" : "disableDataConnectivity");
                setRadioEnablingMethod.setAccessible(true);
                setRadioEnablingMethod.invoke(iTelephony);
                return true;
            } else if (Build.VERSION.SDK_INT < 21) {
                final ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // For API 9 to 20 it reads ConnectivityManager's private mService field to reach
                // the object that carries setMobileDataEnabled.
                final Field iConnectivityManagerField = conman.getClass().getDeclaredField("mService");
                iConnectivityManagerField.setAccessible(true);
                final Object iConnectivityManager = iConnectivityManagerField.get(conman);
                try {
                    final Method setMobileDataEnabledMethod = iConnectivityManager.getClass().getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
                    setMobileDataEnabledMethod.setAccessible(true);
                    setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
                    return true;
                }catch(NoSuchMethodException ne){
                    // Some platform versions take the calling package name as an extra argument
                    final Method setMobileDataEnabledMethod = iConnectivityManager.getClass().getDeclaredMethod("setMobileDataEnabled", String.class, Boolean.TYPE);
                    setMobileDataEnabledMethod.setAccessible(true);
                    setMobileDataEnabledMethod.invoke(iConnectivityManager, context.getPackageName(), enabled);
                    return true;
                }
            } else {
                TelephonyManager telephonyService = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // getDeclaredMethod matches exact parameter types, so the primitive boolean.class
                // is needed here; Boolean.class would not find this method.
                Method setDataEnabled = telephonyService.getClass().getDeclaredMethod("setDataEnabled", boolean.class);
                setDataEnabled.setAccessible(true);
                setDataEnabled.invoke(telephonyService, enabled);

                ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(enabled);

                // Only this branch changes Wi-Fi as well. A reflection failure above jumps to the
                // catch blocks before Wi-Fi is touched.
                return true;
            }
        } catch (NoSuchFieldException e) {
            Log.e("", "setMobileConnectionEnabled", e);
            ApplicationSingelton.getInstance().logException(e);
        } catch (IllegalAccessException e) {
            Log.e("", "setMobileConnectionEnabled", e);
            ApplicationSingelton.getInstance().logException(e);
        } catch (IllegalArgumentException e) {
            Log.e("", "setMobileConnectionEnabled", e);
            ApplicationSingelton.getInstance().logException(e);
        } catch (NoSuchMethodException e) {
            Log.e("", "setMobileConnectionEnabled", e);
            ApplicationSingelton.getInstance().logException(e);
        } catch (InvocationTargetException e) {
            Log.e("", "setMobileConnectionEnabled", e);
            ApplicationSingelton.getInstance().logException(e);
        }
        // Reached only after a caught exception has been written to both logcat and the
        // application logger.
        return false;
    }

    public static void restartNetwork(Context context){
        try {
            boolean googWork = doesGoogleWork();

            // The check result is recorded by wrapping a message in a new Exception for
            // logException; nothing is thrown.
            ApplicationSingelton.getInstance().logException(new Exception("restart network was triggered - Google Request Status " + googWork));

            try {
                // Each shell step has its own try, so a failed down command still lets the up
                // command run. Any Throwable there is only printed.
                String[] cmdline = { "/system/xbin/su", "-c", "ifconfig eth0 down" };
                Process p = Runtime.getRuntime().exec(cmdline);
                BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String line = "";
                // Standard output is read to the end before waitFor, so the child process cannot
                // stall on a full output pipe.
                while ((line = reader.readLine())!= null) {
                    Log.i("exeShell" , line);
                }
                reader.close();
                p.getOutputStream().close();
                p.getErrorStream().close();
                p.waitFor();
                p.destroy();
            } catch (Throwable  t) {
                t.printStackTrace();
            }

            try {
                // One-second pause between down and up. An interrupt is printed and the method
                // carries on, so the whole call blocks for at least four seconds plus the
                // connectivity check.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            try {
                String[] cmdline = { "/system/xbin/su", "-c", "ifconfig eth0 up" };
                Process p = Runtime.getRuntime().exec(cmdline);
                BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String line = "";
                while ((line = reader.readLine())!= null) {
                    Log.i("exeShell" , line);
                }
                reader.close();
                p.getOutputStream().close();
                p.getErrorStream().close();
                p.waitFor();
                p.destroy();
            } catch (Throwable  t) {
                t.printStackTrace();
            }

            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            ApplicationSingelton.getInstance().logException(e);
            Log.e("OLE", "Runtime Error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns true only for an HTTP 200 response. Any exception, including a timeout after the
     * 5000 ms connect limit, gives false, and a connection that was opened is disconnected in
     * finally.
     */
    public static boolean doesGoogleWork() {
        HttpsURLConnection connection = null;
        try {
            URL myUrl = new URL("https://www.google.com");

            connection = (HttpsURLConnection) myUrl.openConnection();

            connection.setRequestProperty("connection", "close");
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(5000);
            connection.connect();
            if (connection.getDoOutput()) {
                OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
                out.write("");
                out.flush();
                out.close();
            }
            return (connection.getResponseCode() == 200);
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
