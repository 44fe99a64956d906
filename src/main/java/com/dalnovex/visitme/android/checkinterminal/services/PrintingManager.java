/*
 * Prints a badge PDF on a background `AsyncTask` while showing a progress dialog, then moves the
 * kiosk on in the UI. `printPadge` starts a new `ServerConnector`, whose `doInBackground` builds a
 * `Printer` from the settings and prints through `KioskLabelPrinter`, recording the outcome as a
 * JSON object in the result map. `onPostExecute` cancels the dialog and reads that JSON. On
 * failure it first sends an alert with the error message, and on either outcome it calls
 * `hostPresent()` on a matching host activity or restarts `WelcomeActivity`. The context passed in
 * must be an `Activity`, because it is cast for navigation.
 */
package com.dalnovex.visitme.android.checkinterminal.services;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.brother.ptouch.sdk.Printer;
import com.brother.ptouch.sdk.PrinterInfo;
import com.dalnovex.visitme.android.checkinterminal.Common;
import com.dalnovex.visitme.android.checkinterminal.WelcomeActivity;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.visit.VisitHostPresentActivity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class that manages printing of badges on the label printer.
 *
 */
public class PrintingManager {
    /**
     * Created in `onPreExecute` and cancelled in `onPostExecute`; each new print replaces the
     * reference.
     */
    public ProgressDialog progrDialog;
    private Activity activity;
    private Context context;

    /**
     * Passing a non-Activity context throws `ClassCastException` here; `context` is used for
     * services and dialogs, `activity` for the host-screen callback.
     */
    public PrintingManager(Context context) {
        this.context = context;
        this.activity = (Activity)context;
    }

    /**
     * Returns false when there is no active network, and true while it is connected or still
     * connecting.
     */
    public boolean checkInternetConnection() {
        ConnectivityManager mng = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = mng.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * An `AsyncTask` instance can run only once, so each call builds a new task; the call returns
     * at once and the outcome is handled in `onPostExecute`.
     */
    public void printPadge(String badge_pdf) throws ServerException {

        new PrintingManager.ServerConnector().execute(
                "print_badge", badge_pdf
        );
    }

    /**
     * Sends Application Exception.
     * @param message
     */
    private void sendAlertMessage(String message){
        // A failure to send the alert is only logged, so `onPostExecute` still goes on to navigate
        // away.
        AlertSendingManager alertSendingManager = new AlertSendingManager(this.context);
        try {
            alertSendingManager.applicationAlert(message,"Kiosk printer problem");
        } catch (ServerException e) {
            ApplicationSingelton.getInstance().logException(e);
        }
    }

    /**
     * An asynchronous class for printing a badge without blocking the user interface.
     *
     */
    private class ServerConnector extends AsyncTask<String, Void, HashMap<String, Object>> {
        /**
         * Shows a progress dialog on the UI thread before printing starts.
         */
        @Override
        protected void onPreExecute() {
            // An indeterminate dialog with an empty title; it runs on the UI thread before
            // `doInBackground` starts.
            progrDialog = ProgressDialog.show(context, "", "Printing badge...", true);
        }

        /**
         * Records the USB permission answer in `Common.mUsbRequest`: 1 when granted, 2 when
         * denied. A missing extra counts as denied.
         */
        private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (KioskLabelPrinter.ACTION_USB_PERMISSION_LABLE_PRINTER.equals(action)) {
                    // Here `this` is the receiver instance, so the lock only serialises calls on
                    // this receiver.
                    synchronized (this) {
                        boolean isPermitted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                        if (isPermitted) {
                            Common.mUsbRequest = 1;
                        } else {
                            Common.mUsbRequest = 2;
                        }
                    }
                }
            }
        };

        /**
         * Runs in the background and prints the badge PDF on the configured printer.
         * @param strings command, path of the badge PDF
         * @return Result of printing.
         */
        @Override
        protected HashMap<String, Object> doInBackground(String... strings) {
            HashMap<String, Object> ret = new HashMap();
            JSONObject json = new JSONObject();
            // `strings[0]` is the command and `strings[1]` the PDF path; with fewer than two
            // arguments this throws outside the try block.
            String command = strings[0],
                    badge_pdf = strings[1];
            try {

                // This first definition is only used to read the configured port; USB setups build
                // it again below with a `UsbManager`.
                Printer myPrinter = KioskLabelPrinter.getPrinterDefinition(null,context);
                // A null or empty path reports failure without contacting the printer.
                if (!TextUtils.isEmpty(badge_pdf))
                {
                    if (myPrinter.getPrinterInfo().port == PrinterInfo.Port.USB) {
                        // Get a UsbManager
                        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                        myPrinter = KioskLabelPrinter.getPrinterDefinition(usbManager,context);
                        if(myPrinter == null)
                            throw  new Exception("The application cannot connect to the printer. Please check the power and the cabel. "+ ApplicationSingelton.getInstance().getFrontDesk(context).getFrontDeskId()+" - "+ ApplicationSingelton.getInstance().getDeviceID());

                        // A null device ends the job with a "Device not found" exception, which
                        // the catch block turns into a failure result.
                        UsbDevice usbDevice = myPrinter.getUsbDevice(usbManager);
                        if( usbDevice == null)
                            throw new Exception("Device not found "+ApplicationSingelton.getInstance().getFrontDesk(context).getFrontDeskId()+" - "+ApplicationSingelton.getInstance().getDeviceID());


                        // Permission must already be granted before printing, since this path
                        // throws instead of asking for it.
                        if (!usbManager.hasPermission(usbDevice))
                            throw new Exception("It seems that the application does not have the permission to connect to the printer. Please check the granted permissions for following Device : "+ApplicationSingelton.getInstance().getDeviceID());


                        // `printPdf` throws on the first page error, so the success keys are
                        // written only after every page printed.
                        KioskLabelPrinter.printPdf(myPrinter, badge_pdf,context);
                        json.put("success", true);
                        json.put("message", "Label printed");
                    }else{
                        if(myPrinter == null)
                            throw  new Exception("The application cannot connect to the printer. Please check the power and the cabel. "+ ApplicationSingelton.getInstance().getFrontDesk(context).getFrontDeskId()+" - "+ ApplicationSingelton.getInstance().getDeviceID());

                        // Network and Bluetooth printers are printed to directly, without the USB
                        // device and permission checks.
                        KioskLabelPrinter.printPdf(myPrinter, badge_pdf,context);
                        json.put("success", true);
                        json.put("message", "Label printed");

                    }

                                    } else {
                    json.put("success", false);
                    json.put("message", "Something went wrong during retrieving of the badge.");
                }
            } catch (Exception e) {
                // Every exception, including printer status errors, becomes `success=false` with
                // the exception's message, which `onPostExecute` later sends as an alert.
                try {
                    ApplicationSingelton.getInstance().logException(e);
                    json.put("success", false);
                    json.put("message", e.getMessage());
                    // "action" is added only on this error path.
                    ret.put("action", command);
                    ret.put("json", json);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
            // "json" and "method" are always stored, so `onPostExecute` finds the JSON on both
            // success and failure.
            ret.put("json", json);
            ret.put("method", command);
            return ret;
        }
        /**
         * A post-execution method that runs on the UI thread.
         * @param result Response to the doInBackground method.
         */
        @Override
        protected void onPostExecute(HashMap<String, Object> result) {
            // The dialog is closed before any navigation so it does not remain over the next
            // screen.
            if (PrintingManager.this.progrDialog != null) {
                PrintingManager.this.progrDialog.cancel();
            }
            JSONObject json = (JSONObject)result.get("json");
            if (json != null) {
                Log.d("post execute result",json.toString());
                String action = (String) result.get("action");
                String activityName = PrintingManager.this.activity.getLocalClassName();

                try {
                    // `getString` turns the boolean `true` into "true"; "1" is also accepted, and
                    // a missing key counts as "false".
                    String success = (json!=null && json.has("success"))? json.getString("success"):"false";

                    if (success.equals("true") || success.equals("1")) {
                        // When the current activity's local class name equals this string, the
                        // result goes back to that screen through `hostPresent()`; otherwise the
                        // kiosk returns to the welcome screen.
                        if (activityName.equals("com.dalnovex.visitme.android.checkinterminal.visit.VisitHostPresentActivity")) {
                            ((VisitHostPresentActivity) PrintingManager.this.activity).hostPresent();
                        } else {
                            // `FLAG_ACTIVITY_CLEAR_TOP` removes any activities stacked above an
                            // existing `WelcomeActivity` instead of piling a new one on top.
                            PrintingManager.this.context.startActivity(
                                    new Intent(
                                            PrintingManager.this.context.getApplicationContext(),
                                            WelcomeActivity.class
                                    ).setFlags(
                                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    )
                            );
                        }
                    }else{
                        // The failure path alerts first and then navigates exactly as on success,
                        // so the kiosk never stays on the printing screen.
                        String message = json.getString("message");
                        sendAlertMessage(message);
                        if (activityName.equals("com.dalnovex.visitme.android.checkinterminal.visit.VisitHostPresentActivity")) {
                            ((VisitHostPresentActivity) PrintingManager.this.activity).hostPresent();
                        } else {
                            PrintingManager.this.context.startActivity(
                                    new Intent(
                                            PrintingManager.this.context.getApplicationContext(),
                                            WelcomeActivity.class
                                    ).setFlags(
                                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    )
                            );
                        }
                    }

                } catch (JSONException e) {
                    // A JSON read error is only logged, and in that case no navigation happens.
                    ApplicationSingelton.getInstance().logException(e);
                }


            }

        }

    }

}
