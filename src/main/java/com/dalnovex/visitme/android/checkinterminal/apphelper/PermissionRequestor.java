/*
 * Checks and requests runtime permissions for the camera, phone state and external storage, and
 * checks USB access to the label printer and the card dispenser. Runtime requests use
 * ActivityCompat with the REQUEST_* codes, so the answers reach the calling activity's permission
 * callback. Card dispenser access is asynchronous: requestCardDispenserPermission registers the
 * shared static receiver and then asks UsbManager. When the system broadcasts the answer, the
 * receiver unregisters itself and acts according to the activity it was registered from. It either
 * starts card reading, updates the admin checkboxes and Common.mUsbRequest, or opens a card
 * replacement flow.
 */
package com.dalnovex.visitme.android.checkinterminal.apphelper;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;
import android.widget.CheckBox;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.Fenvavio.sdk.CardDispenser;
import com.Fenvavio.sdk.KioskCardDispenser;
import com.brother.ptouch.sdk.Printer;
import com.dalnovex.visitme.android.checkinterminal.Common;
import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.services.KioskLabelPrinter;
import com.dalnovex.visitme.android.checkinterminal.visit.HostFeaturesOptions;
import com.dalnovex.visitme.android.checkinterminal.visit.VisitVisitorToConfirmActivity;

public class PermissionRequestor {

    /**
     * Request codes passed to requestPermissions. The system sends them back in
     * onRequestPermissionsResult, so the activity can tell which request was answered.
     */
    public static final int REQUEST_CAMERA = 0, REQUEST_READ_EXTERNAL_STORAGE = 1, REQUEST_WRITE_EXTERNAL_STORAGE = 2, REQUEST_WRITE_READ_EXTERNAL_STORAGE = 3, REQUEST_MODIFY_PHONE_STATE = 4;

    /**
     * Checks if permission has already been granted.
     *
     * @return true if permission has already been granted.
     */
    public static boolean hasCameraPermission(final Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * Requests the {@link android.Manifest.permission#CAMERA} permission,
     * unless a rationale should be shown to the user first.
     */
    public static void requestCameraPermission(final Activity activity) {
        Log.i("ContentValues", "CAMERA permission has NOT been granted. Requesting permission.");

        // When the platform says a rationale should be shown, this returns without requesting or
        // showing anything, so the caller gets no callback at all.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
                android.Manifest.permission.CAMERA)) {
                    ActivityCompat.requestPermissions(activity, new String[]{
                            android.Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    /**
     * Checks if permission has already been granted.
     *
     * @return true if permission has already been granted.
     */
    public static boolean hasModifyPhoneStatePermission(final Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.MODIFY_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * Requests the {@link android.Manifest.permission#MODIFY_PHONE_STATE} permission,
     * unless a rationale should be shown to the user first.
     */
    public static void requestModifyPhoneStatePermission(final Activity activity) {
        Log.i("ContentValues", "CAMERA permission has NOT been granted. Requesting permission.");

        // Same rationale rule as the camera request; a granted or denied answer arrives with
        // REQUEST_MODIFY_PHONE_STATE.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
                android.Manifest.permission.MODIFY_PHONE_STATE)) {
                    ActivityCompat.requestPermissions(activity, new String[]{
                            android.Manifest.permission.MODIFY_PHONE_STATE}, REQUEST_MODIFY_PHONE_STATE);
        }
    }

    /**
     * Checks if permission has already been granted.
     *
     * @return true if permission has already been granted.
     */
    public static boolean hasReadStoragePermission(final Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * Requests the {@link android.Manifest.permission#READ_EXTERNAL_STORAGE} permission,
     * unless a rationale should be shown to the user first.
     */
    public static void requestReadExternalStoragePermission(final Activity activity) {
        Log.i("ContentValues", "CAMERA permission has NOT been granted. Requesting permission.");

        // Same rationale rule; the answer arrives with REQUEST_READ_EXTERNAL_STORAGE.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
                android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(activity, new String[]{
                            android.Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_EXTERNAL_STORAGE);
        }
    }


    /**
     * Checks if permission has already been granted.
     *
     * @return true if permission has already been granted.
     */
    public static boolean hasWriteStoragePermission(final Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * Requests the {@link android.Manifest.permission#WRITE_EXTERNAL_STORAGE} permission,
     * unless a rationale should be shown to the user first.
     */
    public static void requestWriteExternalStoragePermission(final Activity activity) {
        Log.i("ContentValues", "CAMERA permission has NOT been granted. Requesting permission.");

        // Same rationale rule; the answer arrives with REQUEST_WRITE_EXTERNAL_STORAGE.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(activity, new String[]{
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }


    /**
     * Synchronized on the class, so it never runs at the same time as hasCardDispenserPermission.
     * Returns true only when a printer definition exists, its USB device is found and permission
     * is already held. It only reads state and never prompts.
     */
    public static synchronized boolean hasPrinterPermission(Context context) {
        UsbManager usbManager;
        Printer printerObjRoot;
        UsbDevice usbDevice;

        // Find the printer
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        printerObjRoot = KioskLabelPrinter.getPrinterDefinition(usbManager, context);
        if( printerObjRoot == null ) {
            return false;
        }

        // select the USB device
        usbDevice = printerObjRoot.getUsbDevice(usbManager );
        if( usbDevice == null ) {
            return false;
        }

        // Are we allowed to use the USB device? (NO UI)
        if( !(usbManager.hasPermission(usbDevice))) {
            return false;
        }

        return true;
    }

    /**
     * Runs the same three steps as the printer check, using the card dispenser definition. A null
     * definition, a missing USB device or an ungranted permission each give false.
     */
    public static synchronized boolean hasCardDispenserPermission(final Context context) {
        CardDispenser mCardDispenser;
        // Find the Card Dispenser
        mCardDispenser = KioskCardDispenser.getCardDispenserDefinition();
        UsbManager mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        //
        // Are we ready (yet)?
        //
        if ((mCardDispenser == null)) {
            return false;
        }

        // select the USB device
        UsbDevice usbDevice = mCardDispenser.getUsbDevice(mUsbManager);
        if (usbDevice == null) {
            return false;
        }

        // Are we allowed to use the USB device? (NO UI)
        if (!(mUsbManager.hasPermission(usbDevice))) {
            return false;
        }
        return true;
    }


    /**
     * Passes an empty destination, which the receiver handles like any value other than
     * "temp_card_replacement".
     */
    public static boolean requestCardDispenserPermission(final Context context, final CardDispenser mCardDispenser){
        return requestCardDispenserPermission(context, mCardDispenser, "");
    }

    /**
     * Returns false only when the dispenser has no USB device. Otherwise it returns true, whether
     * permission was already held or a request was just sent, so true does not mean granted; the
     * answer arrives later through mUsbReceiverCardDispenser.
     */
    public static boolean requestCardDispenserPermission(final Context context, final CardDispenser mCardDispenser, final String destination) {
        Log.i("", "CAMERA permission has NOT been granted. Requesting permission.");
        UsbManager mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        UsbDevice usbDevice = mCardDispenser.getUsbDevice(mUsbManager);
        if (usbDevice == null)
            return false;

        // If the USB port is active, but we have not requested permission to use
        // it -- ask!
        if (!(mUsbManager.hasPermission(usbDevice))) {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
            // extras, so the receiver sees the destination of the latest request.
            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, new Intent("com.android.card.dispenser.USB_PERMISSION").putExtra("destination", destination), PendingIntent.FLAG_UPDATE_CURRENT);
            // The receiver is registered before requestPermission so the answer cannot arrive
            // unheard. onReceive casts its context to Activity, so the context passed in here is
            // expected to be an Activity.
            context.registerReceiver(mUsbReceiverCardDispenser, new IntentFilter("com.android.card.dispenser.USB_PERMISSION"));
            mUsbManager.requestPermission(usbDevice, mPermissionIntent);
        }

        return true;
    }

    /**
     * A single static receiver shared by every request. It unregisters itself on the first
     * matching broadcast, so each request registers it again.
     */
    private static final BroadcastReceiver mUsbReceiverCardDispenser = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();
            final Activity activity = (Activity) context;

            if ("com.android.card.dispenser.USB_PERMISSION".equals(action)) {
                context.unregisterReceiver(this);
                synchronized (this) {
                    // The screen to update is chosen by comparing getLocalClassName with the names
                    // below. An activity that matches none of them gets no callback.
                    String classCanonicalName = activity.getLocalClassName();

                    // The confirm screen starts card reading without reading the grant extra, so
                    // this happens whether or not permission was granted.
                    if (classCanonicalName.equals("com.dalnovex.visitme.android.checkinterminal.visit.VisitVisitorToConfirmActivity")){
                        ((VisitVisitorToConfirmActivity) activity).startReadingCard();
                    }else if (classCanonicalName.equals("com.dalnovex.visitme.android.checkinterminal.admin.AdminCardDispenserActivity")){
                        // The three admin screens are handled the same way. The permission
                        // checkbox and Common.mUsbRequest follow EXTRA_PERMISSION_GRANTED: 1 when
                        // granted, 2 when denied, and denied when the extra is absent. The
                        // activate checkbox is checked in both cases.
                        final CheckBox chk_admin_card_dispenser_premission = (CheckBox) activity.findViewById(R.id.chk_admin_card_dispenser_premission);

                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            Common.mUsbRequest = 1;
                            chk_admin_card_dispenser_premission.setChecked(true);
                        } else {
                            Common.mUsbRequest = 2;
                            chk_admin_card_dispenser_premission.setChecked(false);
                        }

                        final CheckBox chk_admin_card_dispenser_activate = (CheckBox) activity.findViewById(R.id.chk_admin_card_dispenser_activate);
                        chk_admin_card_dispenser_activate.setChecked(true);
                    }else if (classCanonicalName.equals("com.dalnovex.visitme.android.checkinterminal.admin.AdminCardDispenserCardReplacementActivity")){
                        final CheckBox chk_admin_card_dispenser_premission = (CheckBox) activity.findViewById(R.id.chk_admin_card_dispenser_premission);

                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            Common.mUsbRequest = 1;
                            chk_admin_card_dispenser_premission.setChecked(true);
                        } else {
                            Common.mUsbRequest = 2;
                            chk_admin_card_dispenser_premission.setChecked(false);
                        }

                        final CheckBox chk_admin_card_dispenser_activate = (CheckBox) activity.findViewById(R.id.chk_admin_card_dispenser_activate);
                        chk_admin_card_dispenser_activate.setChecked(true);
                    }else if (classCanonicalName.equals("com.dalnovex.visitme.android.checkinterminal.admin.AdminCardDispenserHostAuthenticationActivity")){
                        final CheckBox chk_admin_card_dispenser_premission = (CheckBox) activity.findViewById(R.id.chk_admin_card_dispenser_premission);

                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            Common.mUsbRequest = 1;
                            chk_admin_card_dispenser_premission.setChecked(true);
                        } else {
                            Common.mUsbRequest = 2;
                            chk_admin_card_dispenser_premission.setChecked(false);
                        }

                        final CheckBox chk_admin_card_dispenser_activate = (CheckBox) activity.findViewById(R.id.chk_admin_card_dispenser_activate);
                        chk_admin_card_dispenser_activate.setChecked(true);
                    }else if (classCanonicalName.equals("com.dalnovex.visitme.android.checkinterminal.visit.HostFeaturesOptions") && intent.hasExtra("destination")){
                        // Applies only to the host options screen with a destination extra, which
                        // requestCardDispenserPermission always adds. "temp_card_replacement"
                        // opens the temporary flow; any other value, including the empty default,
                        // opens the regular card replacement.
                        final String destination = intent.getStringExtra("destination");
                        if (destination.equals("temp_card_replacement")){
                            ((HostFeaturesOptions) activity).onBtnTemporaryCardReplacement();
                        }else{
                            ((HostFeaturesOptions) activity).onBtnCardReplacement();
                        }
                    }
                }
            }
        }
    };
}
