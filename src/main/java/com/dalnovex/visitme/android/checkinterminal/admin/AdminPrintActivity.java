/*
 * Lets an administrator configure the kiosk label printer and run a test print over USB, network
 * or Bluetooth. On each resume, onResume fills the form from the printer settings held by
 * ApplicationSingelton and syncs the permission checkbox with the real USB permission state.
 * onButtonClick first writes the form back to those settings and then either returns to a test
 * screen or starts a worker thread. That thread copies a raw PDF badge into a temporary file and
 * prints it page by page, stopping at the first printer error, which it shows as a toast on the UI
 * thread. USB permission is requested through PendingIntent broadcasts, and one static receiver
 * reports the result by ticking the permission checkbox and setting Common.mUsbRequest.
 */
package com.dalnovex.visitme.android.checkinterminal.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.brother.ptouch.sdk.Printer;
import com.brother.ptouch.sdk.PrinterInfo;
import com.brother.ptouch.sdk.PrinterStatus;
import com.dalnovex.visitme.android.checkinterminal.Common;
import com.dalnovex.visitme.android.checkinterminal.LoginActivity;
import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.apphelper.Errormessage;
import com.dalnovex.visitme.android.checkinterminal.apphelper.PermissionRequestor;
import com.dalnovex.visitme.android.checkinterminal.models.SettingsPrinter;
import com.dalnovex.visitme.android.checkinterminal.services.KioskLabelPrinter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Set;

/**
 * Its methods find their views again on each call instead of caching them, so every method works
 * with the views of the current content layout set in onCreate.
 */
public class AdminPrintActivity extends Activity {
    /**
     * Broadcast action for the PendingIntent made by the USB test-print button;
     * requestPrinterPermission and mUsbReceiver use a different action string.
     */
    static final String ACTION_USB_PERMISSION ="com.android.example.USB_PERMISSION";
    Context context;
    Activity activity;
    TextView error;
    /**
     * Adapters kept as fields so that loadForm can turn a stored setting back into a spinner
     * position with getPosition.
     */
    ArrayAdapter<String> spinnerArrayAdapterBlueToothDevices;
    ArrayAdapter<String> spinnerArrayAdapterPrinterLabels;
    ArrayAdapter<String> spinnerArrayAdapterPrinterModel;
    ArrayAdapter<String> spinnerArrayAdapterCommunicationType;
    /**
     * True from the moment the Bluetooth spinner is set up until its first selection event, which
     * is then swallowed so the MAC address loaded from settings is not overwritten by the default
     * first entry.
     */
    boolean spinnerBlueFirstInitialSelectionEvent = false;

        /**
         * Builds the four spinners, their item lists and their selection listeners; the form
         * values themselves are filled in later by loadForm in onResume.
         */
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.admin_print);
            error = (TextView) findViewById(R.id.txtError);
            this.context = this;
            this.activity = this;

            // setup the printer model selection spinner
            Spinner spinner = (Spinner) findViewById(R.id.spinner_admin_print_printer_model);
            // The model, label and connection-type lists come from SettingsPrinter, so the strings
            // stored in the settings must match these entries for loadForm to find them again.
            ArrayList<String> printer_models = SettingsPrinter.getPrinterModels();
            spinnerArrayAdapterPrinterModel = new ArrayAdapter<String>(this, R.layout.spinner_item,
                    printer_models);
            spinnerArrayAdapterPrinterModel
                    .setDropDownViewResource(R.layout.spinner_item);
            spinner.setAdapter(spinnerArrayAdapterPrinterModel);

            // setup the label selection spinner
            spinner = (Spinner) findViewById(R.id.spinner_admin_print_printer_label);
            ArrayList<String> printer_labels = SettingsPrinter.getPrinterLabels();
            spinnerArrayAdapterPrinterLabels = new ArrayAdapter<String>(this, R.layout.spinner_item,
                    printer_labels);
            spinnerArrayAdapterPrinterLabels
                    .setDropDownViewResource(R.layout.spinner_item);
            spinner.setAdapter(spinnerArrayAdapterPrinterLabels);

            // setup the bluetooth device selection spinner
            spinnerBlueFirstInitialSelectionEvent = true;
            // The flag is raised before the adapter and listener are attached, so the first
            // selection event the spinner reports is the one that gets ignored.
            spinner = (Spinner) findViewById(R.id.spinner_admin_print_bluetooth_devices);

            ArrayList<String> bluetoothDevices = new ArrayList<>();
            // getDefaultAdapter returns null on a device without Bluetooth; the list then stays
            // empty and the spinner shows no entries.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> pairedDevices;
            String deviceName;
            if (bluetoothAdapter != null) {
                pairedDevices = bluetoothAdapter.getBondedDevices();
                if (pairedDevices.size() > 0) {
                    for (BluetoothDevice device : pairedDevices) {
                        // Each entry joins name and address with " --- "; the selection listener
                        // below relies on this exact separator to recover the address.
                        deviceName = device.getName() + " --- " + device.getAddress();
                        bluetoothDevices.add(deviceName);
                    }
                }
            }
            spinnerArrayAdapterBlueToothDevices = new ArrayAdapter<String>(this, R.layout.spinner_item,
                    bluetoothDevices);
            spinnerArrayAdapterBlueToothDevices
                    .setDropDownViewResource(R.layout.spinner_item);
            spinner.setAdapter(spinnerArrayAdapterBlueToothDevices);
            // An initial selection is set only when there is at least one paired device, since an
            // empty adapter has no position 0.
            if (bluetoothDevices.size() > 0) {
                spinner.setSelection(0);
            }
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // the first event comes from the initial selection and is ignored
                    if (!spinnerBlueFirstInitialSelectionEvent) {
                        // On a real user choice the MAC field gets the part after the separator;
                        // for "Printer --- AA:BB:CC:DD:EE:FF", indexOf returns the separator start
                        // and adding its length of 5 gives the start of "AA:BB:CC:DD:EE:FF".
                        String selectedDevice = parent.getItemAtPosition(position).toString();
                        EditText et = (EditText) findViewById(R.id.et_admin_print_mac_address);
                        int start = selectedDevice.indexOf(" --- ");
                        et.setText(selectedDevice.substring(start + 5, selectedDevice.length()));
                    } else {
                        spinnerBlueFirstInitialSelectionEvent = false;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // setup the connection type selection spinner
            spinner = (Spinner) findViewById(R.id.spinner_admin_print_com_type);
            ArrayList<String> connection_types = SettingsPrinter.getConnectionTypes();
            spinnerArrayAdapterCommunicationType = new ArrayAdapter<String>(this, R.layout.spinner_item,
                    connection_types);
            spinnerArrayAdapterCommunicationType
                    .setDropDownViewResource(R.layout.spinner_item);
            spinner.setAdapter(spinnerArrayAdapterCommunicationType);

            // setup selection
            spinner = (Spinner) findViewById(R.id.spinner_admin_print_printer_model);
            spinner
                    .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> parent,
                                                   View view, int position, long id) {
                            String selectedPrinterModel = parent.getItemAtPosition(position).toString();
                            Spinner printerLabelSpinner = (Spinner) findViewById(R.id.spinner_admin_print_printer_label);
                            switch (selectedPrinterModel) {
                                case "QL_720NW":
                                    break;
                                case "QL_820NWB":
                                    break;
                                default:
                                    break;
                            }
                        }

                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

            // Switching the connection type shows only the inputs and test button for that type:
            // USB shows the permission checkbox, NETWORK the IP field, BLUETOOTH the MAC field and
            // device list.
            spinner = (Spinner) findViewById(R.id.spinner_admin_print_com_type);
            spinner
                    .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> parent,
                                                   View view, int position, long id) {
                            String selectedLabel = parent.getItemAtPosition(position).toString();
                            EditText etIpAddress;
                            EditText etMacAddress;
                            CheckBox chkTestPremission;
                            Button btnTestConnectionUsb;
                            Button btnTestConnectionTcp;
                            Button btnTestConnectionBluetooth;
                            Spinner printerBlueToothDeviceSpinner;

                            etIpAddress = (EditText) findViewById(R.id.et_admin_print_ip_address);
                            etMacAddress = (EditText) findViewById(R.id.et_admin_print_mac_address);
                            chkTestPremission = (CheckBox) findViewById(R.id.chk_admin_print_premission);
                            btnTestConnectionUsb = (Button) findViewById(R.id.btn_admin_print_usb);
                            btnTestConnectionTcp = (Button) findViewById(R.id.btn_admin_print_network);
                            btnTestConnectionBluetooth = (Button) findViewById(R.id.btn_admin_print_bluetooth);
                            printerBlueToothDeviceSpinner = (Spinner) findViewById(R.id.spinner_admin_print_bluetooth_devices);

                            // The string match is case sensitive, so it must match the entries
                            // returned by SettingsPrinter.getConnectionTypes exactly.
                            switch (selectedLabel) {
                                case ("USB"):
                                    // Hide wifi, BlueTooth and set usb
                                    etIpAddress.setVisibility(View.GONE);
                                    etMacAddress.setVisibility(View.GONE);
                                    printerBlueToothDeviceSpinner.setVisibility(View.GONE);
                                    chkTestPremission.setVisibility(View.VISIBLE);
                                    btnTestConnectionUsb.setVisibility(View.VISIBLE);
                                    btnTestConnectionTcp.setVisibility(View.GONE);
                                    btnTestConnectionBluetooth.setVisibility(View.GONE);
                                    break;
                                case ("NETWORK"):
                                    // Network is selected
                                    // Show wifi; hide BlueTooth and usb
                                    etIpAddress.setVisibility(View.VISIBLE);
                                    etMacAddress.setVisibility(View.GONE);
                                    printerBlueToothDeviceSpinner.setVisibility(View.GONE);
                                    chkTestPremission.setVisibility(View.GONE);
                                    btnTestConnectionUsb.setVisibility(View.GONE);
                                    btnTestConnectionTcp.setVisibility(View.VISIBLE);
                                    btnTestConnectionBluetooth.setVisibility(View.GONE);
                                    break;
                                case ("BLUETOOTH"):
                                    // BlueTooth is selected
                                    // Show BlueTooth; hide wifi and usb
                                    etIpAddress.setVisibility(View.GONE);
                                    etMacAddress.setVisibility(View.VISIBLE);
                                    printerBlueToothDeviceSpinner.setVisibility(View.VISIBLE);
                                    chkTestPremission.setVisibility(View.GONE);
                                    btnTestConnectionUsb.setVisibility(View.GONE);
                                    btnTestConnectionTcp.setVisibility(View.GONE);
                                    btnTestConnectionBluetooth.setVisibility(View.VISIBLE);
                                    break;
                                // Any unlisted connection type falls back to the same layout as
                                // USB.
                                default:
                                    // Hide wifi, BlueTooth and set usb
                                    etIpAddress.setVisibility(View.GONE);
                                    etMacAddress.setVisibility(View.GONE);
                                    printerBlueToothDeviceSpinner.setVisibility(View.GONE);
                                    chkTestPremission.setVisibility(View.VISIBLE);
                                    btnTestConnectionUsb.setVisibility(View.VISIBLE);
                                    btnTestConnectionTcp.setVisibility(View.GONE);
                                    btnTestConnectionBluetooth.setVisibility(View.GONE);
                            }
                        }

                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

        }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The shared error text is cleared before the form is reloaded, so a message left by an
        // earlier print thread does not carry over.
        errorMesage = "";
        // loadForm runs on every resume, not only on creation, so values saved elsewhere while
        // this screen was hidden are shown when it returns.
        loadForm(this);
        // The permission check runs after loadForm so the checkbox reflects the actual USB
        // permission rather than any earlier state.
        checkPermissions();


    }

    /**
     * Handles all buttons of the screen through the layout's onClick attribute; the three test
     * buttons share the same print routine and differ only in error display and in the USB
     * permission step.
     */
    public void onButtonClick(View v) {
        // The form is saved before any action, including cancel, so the stored printer settings
        // always match what is on screen when a test print starts or the screen is left.
        saveForm();

        switch (v.getId()) {
            case R.id.btn_admin_print_bluetooth:
                // Printing runs on a new thread because startCommunication and printPdfFile block
                // while talking to the printer; UI work from it goes through runOnUiThread.
                new Thread(new Runnable() {
                    public void run() {
                        File file = null;
                        try {
                            // copy the raw badge example into a temp file
                            File sdPath = context.getCacheDir();
                            // The printer API prints from a file path, so the bundled badge
                            // resource is first copied into a temporary file in the app cache
                            // directory.
                            file = File.createTempFile("badge_example", null, sdPath);

                            InputStream ins = context.getResources()
                                    .openRawResource(R.raw.badge_example);
                            try {
                                // The buffer is sized from available() and filled by a single
                                // read, which relies on the raw resource reporting its full length
                                // at once.
                                int size = ins.available();

                                // Read the entire resource into a local byte buffer.
                                byte[] buffer = new byte[size];
                                ins.read(buffer);

                                // Write the buffer into the temp file.
                                FileOutputStream os = new FileOutputStream (file);
                                try {
                                    os.write(buffer);
                                } finally {
                                    os.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                throw e;
                            } finally {
                                ins.close();
                            }


                            // The printer is built from context only; the same call with a
                            // UsbManager is used in the USB paths.
                            Printer printer = KioskLabelPrinter.getPrinterDefinition(null, context);
                            String pdfBadgeFile = file.getAbsolutePath();
                            // Communication is opened once for the whole document, and every exit
                            // from the loop below calls endCommunication before leaving.
                            printer.startCommunication();

                            int pages = printer.getPDFFilePages(pdfBadgeFile);

                            // Pages are numbered from 1 up to the count reported by
                            // getPDFFilePages; a count of 0 prints nothing and goes straight to
                            // endCommunication.
                            for (int i = 1; i <= pages; i++) {
                                PrinterStatus status = printer.printPdfFile(pdfBadgeFile, i);
                                if (status.errorCode != PrinterInfo.ErrorCode.ERROR_NONE) {
                                    // errorMesage is written here on the worker thread and cleared
                                    // on the UI thread. The toast shows a local copy, so another
                                    // print cannot replace or clear the message before it appears.
                                    errorMesage = status.errorCode.name();
                                    final String errorName = status.errorCode.name();
                                    String finalErrorCode = "";
                                    // For a wrong-label error the configured labelNameIndex is
                                    // added to the toast text, so the admin can compare it with
                                    // the label loaded in the printer.
                                    if (status.errorCode == PrinterInfo.ErrorCode.ERROR_WRONG_LABEL) {
                                        finalErrorCode = " labelNameIndex of " + printer.getPrinterInfo().labelNameIndex;
                                    }

                                    final String finalErrorCodeInfo = finalErrorCode;
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            if (!TextUtils.isEmpty(errorName)) {
                                                Toast.makeText(activity, errorName + finalErrorCodeInfo, Toast.LENGTH_LONG).show();
                                                errorMesage = "";
                                            }
                                        }
                                    });
                                    // The first failing page ends the job; later pages are not
                                    // tried, and the finally block still deletes the temporary
                                    // file after the return.
                                    printer.endCommunication();
                                    return;
                                }
                            }

                            printer.endCommunication();


                        } catch (Exception e) {
                            // Any exception, including the IOException rethrown from the copy
                            // step, ends here and is only written to standard output; no message
                            // reaches the screen.
                            System.out.println(e.getMessage()); //print any error message
                        } finally {
                            // file is null only if createTempFile itself failed, so the temporary
                            // copy is removed in every other case.
                            if (file != null) {
                                file.delete();
                            }
                        }
                    }
                }).start();
                break;
            case R.id.btn_admin_print_network:
                new Thread(new Runnable() {
                    public void run() {
                        File file = null;
                        try {
                            // copy the raw badge example into a temp file
                            File sdPath = context.getCacheDir();
                            file = File.createTempFile("badge_example", null, sdPath);

                            InputStream ins = context.getResources()
                                    .openRawResource(R.raw.badge_example);
                            try {
                                int size = ins.available();

                                // Read the entire resource into a local byte buffer.
                                byte[] buffer = new byte[size];
                                ins.read(buffer);

                                // Write the buffer into the temp file.
                                FileOutputStream os = new FileOutputStream (file);
                                try {
                                    os.write(buffer);
                                } finally {
                                    os.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                throw e;
                            } finally {
                                ins.close();
                            }


                            // Same print routine as the Bluetooth button, except that errors are
                            // shown as a short toast without the label index detail.
                            Printer printer = KioskLabelPrinter.getPrinterDefinition(null, context);
                            String pdfBadgeFile = file.getAbsolutePath();
                            printer.startCommunication();

                            int pages = printer.getPDFFilePages(pdfBadgeFile);

                            for (int i = 1; i <= pages; i++) {
                                PrinterStatus status = printer.printPdfFile(pdfBadgeFile, i);
                                if (status.errorCode != PrinterInfo.ErrorCode.ERROR_NONE) {
                                    errorMesage = status.errorCode.name();
                                    final String errorName = status.errorCode.name();
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            if (!TextUtils.isEmpty(errorName)) {
                                                // The error is shown only if the enum name is
                                                // non-empty, then the shared errorMesage is cleared
                                                // on the UI thread.
                                                Toast.makeText(activity, errorName, Toast.LENGTH_SHORT).show();
                                                errorMesage = "";
                                            }
                                        }
                                    });
                                    printer.endCommunication();
                                    return;
                                }
                            }

                            printer.endCommunication();


                        } catch (Exception e) {
                            System.out.println(e.getMessage()); //print any error message
                        } finally {
                            if (file != null) {
                                file.delete();
                            }
                        }
                    }
                }).start();
                break;
            case R.id.btn_admin_print_usb:
                // Unlike the other two buttons, the USB test first checks that a USB printer is
                // present and that the app may use it, all on the UI thread.
                UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
                Printer printer = KioskLabelPrinter.getPrinterDefinition(usbManager, context);
                if (printer == null) {
                    return;
                }
                // If no printer definition or no matching USB device is found, the click returns
                // silently without printing.
                UsbDevice usbDevice = printer.getUsbDevice(usbManager);
                if (usbDevice == null) {
                    return;
                }
                // The PendingIntent is broadcast with ACTION_USB_PERMISSION once the user answers
                // the system permission dialog.
                PendingIntent mPermissionIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(ACTION_USB_PERMISSION), 0);

                // ask for the usb permission once; the test print is started again once it is granted
                if (!usbManager.hasPermission(usbDevice))
                {
                    // Without permission the click only asks for it and returns; the admin has to
                    // press the button again after granting to print.
                    usbManager.requestPermission(usbDevice, mPermissionIntent);
                    return;
                }

                // Reached only when a USB device is attached and permission is already held.
                new Thread(new Runnable() {
                    public void run() {
                        File file = null;
                        try {
                            // copy the raw badge example into a temp file
                            File sdPath = context.getCacheDir();
                            file = File.createTempFile("badge_example", null, sdPath);

                            InputStream ins = context.getResources()
                                    .openRawResource(R.raw.badge_example);
                            try {
                                int size = ins.available();

                                // Read the entire resource into a local byte buffer.
                                byte[] buffer = new byte[size];
                                ins.read(buffer);

                                // Write the buffer into the temp file.
                                FileOutputStream os = new FileOutputStream (file);
                                try {
                                    os.write(buffer);
                                } finally {
                                    os.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                throw e;
                            } finally {
                                ins.close();
                            }


                            // The thread builds its own printer definition instead of reusing the
                            // one checked above, this time passing null for the UsbManager.
                            Printer printer = KioskLabelPrinter.getPrinterDefinition(null, context);
                            String pdfBadgeFile = file.getAbsolutePath();
                            printer.startCommunication();

                            int pages = printer.getPDFFilePages(pdfBadgeFile);

                            for (int i = 1; i <= pages; i++) {
                                PrinterStatus status = printer.printPdfFile(pdfBadgeFile, i);
                                if (status.errorCode != PrinterInfo.ErrorCode.ERROR_NONE) {
                                    errorMesage = status.errorCode.name();
                                    final String errorName = status.errorCode.name();
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            if (!TextUtils.isEmpty(errorName)) {
                                                Toast.makeText(activity, errorName, Toast.LENGTH_SHORT).show();
                                                errorMesage = "";
                                            }
                                        }
                                    });
                                    printer.endCommunication();
                                    return;
                                }
                            }

                            printer.endCommunication();


                        } catch (Exception e) {
                            System.out.println(e.getMessage()); //print any error message
                        } finally {
                            if (file != null) {
                                file.delete();
                            }
                        }
                    }
                }).start();
                break;
            case R.id.btn_admin_print_cancel: goBack(); break;
        }
    }

    /**
     * Handles both checkboxes through the layout's onClick attribute; each case reads the state
     * after the click.
     */
    public void onCheckboxClicked(View v)
    {
        switch (v.getId()) {
            case R.id.chk_admin_print_premission:
                // Is the view now checked?
                boolean checked = ((CheckBox) v).isChecked();

                // Only ticking the permission checkbox triggers a request; unticking it does
                // nothing else.
                if (checked) {
                    try {
                        // Exceptions from the request are shown to the admin in a dialog instead
                        // of ending the click handler.
                        requestPrinterPermission(this);
                    } catch (Exception e) {
                        startDialogBox(e.getMessage());
                    }
                }
                break;
            case R.id.chk_admin_print_activate: // activate print settings
                // Is the view now checked?
                checked = ((CheckBox) v).isChecked();

                // Both branches pass the new checked state on, so the settings inputs follow the
                // activate checkbox.
                if (checked) {
                    activateUiElements(checked);
                } else {
                    activateUiElements(checked);
                }
                break;
        }
    }

    /**
     * Shows the text produced by Errormessage in the error TextView of the layout rather than in a
     * dialog.
     */
    public void showErrorDialogBox(String errorMessage) {
        Errormessage err = new Errormessage(errorMessage, getApplicationContext());
        error.setText(err.get_errorText());
    }

    /**
     * The cancel button and the activate checkbox are left out, so the admin can always leave the
     * screen or re-enable the settings.
     */
    public void activateUiElements(boolean enable)
    {
        EditText etIpAddress = (EditText) findViewById(R.id.et_admin_print_ip_address);
        EditText etMacAddress = (EditText) findViewById(R.id.et_admin_print_mac_address);
        CheckBox chkTestPremission = (CheckBox) findViewById(R.id.chk_admin_print_premission);
        Spinner comTypeSpinner = (Spinner) findViewById(R.id.spinner_admin_print_com_type);
        Spinner printerLabelSpinner = (Spinner) findViewById(R.id.spinner_admin_print_printer_label);
        Spinner printerModelSpinner = (Spinner) findViewById(R.id.spinner_admin_print_printer_model);
        Spinner printerBlueToothDeviceSpinner = (Spinner) findViewById(R.id.spinner_admin_print_bluetooth_devices);

        Button btnTestConnectionUsb = (Button) findViewById(R.id.btn_admin_print_usb);
        Button btnTestConnectionTcp = (Button) findViewById(R.id.btn_admin_print_network);
        Button btnTestConnectionBluetooth = (Button) findViewById(R.id.btn_admin_print_bluetooth);

        // Spinners get both setEnabled and setClickable so a disabled spinner also stops opening
        // its drop-down.
        etIpAddress.setEnabled(enable);
        etMacAddress.setEnabled(enable);
        chkTestPremission.setEnabled(enable);
        comTypeSpinner.setEnabled(enable);
        comTypeSpinner.setClickable(enable);
        printerLabelSpinner.setEnabled(enable);
        printerLabelSpinner.setClickable(enable);
        printerModelSpinner.setEnabled(enable);
        printerModelSpinner.setClickable(enable);
        printerBlueToothDeviceSpinner.setEnabled(enable);
        printerBlueToothDeviceSpinner.setClickable(enable);
        btnTestConnectionUsb.setEnabled(enable);
        btnTestConnectionTcp.setEnabled(enable);
        btnTestConnectionBluetooth.setEnabled(enable);
    }

    /*
    function to save the form in the local preferences
     */
    private void saveForm()
    {
        // get the values
        CheckBox cbActivatePrinter = (CheckBox) findViewById(R.id.chk_admin_print_activate);
        // Each spinner must have a selected item, because getSelectedItem is converted to a string
        // without a null check.
        boolean active = cbActivatePrinter.isChecked();
        Spinner connectionTypeSpinner = (Spinner) findViewById(R.id.spinner_admin_print_com_type);
        String connectionType = connectionTypeSpinner.getSelectedItem().toString();
        Spinner printerModelSpinner = (Spinner) findViewById(R.id.spinner_admin_print_printer_model);
        String printerModel = printerModelSpinner.getSelectedItem().toString();
        Spinner printerLabelSpinner = (Spinner) findViewById(R.id.spinner_admin_print_printer_label);
        String printerLabel = printerLabelSpinner.getSelectedItem().toString();
        EditText etIpAddress = (EditText) findViewById(R.id.et_admin_print_ip_address);
        String ipAddress = etIpAddress.getText().toString();
        EditText etMacAddress = (EditText) findViewById(R.id.et_admin_print_mac_address);
        String macAddress = etMacAddress.getText().toString();

        // store
        SettingsPrinter sp = new SettingsPrinter(
                active,
                connectionType,
                ipAddress,
                printerModel,
                printerLabel,
                macAddress
        );

        // The settings are passed on together with this activity as context.
        ApplicationSingelton.getInstance().setPrinterSettings(sp, this);
    }

    /*
    function to load the form from the local preferences
     */
    private void loadForm(Context context)
    {
        // get the settings
        SettingsPrinter sp = ApplicationSingelton.getInstance().getPrinterSettings(context);

        // show the values on the UI
        CheckBox cbActivatePrinter = (CheckBox) findViewById(R.id.chk_admin_print_activate);
        // Empty IP or MAC values in the settings leave the text fields as they are instead of
        // blanking them.
        cbActivatePrinter.setChecked(sp.isActive());

        Spinner printerModelSpinner = (Spinner) findViewById(R.id.spinner_admin_print_printer_model);
        // ArrayAdapter.getPosition returns -1 when the stored string is not one of the adapter's
        // entries.
        printerModelSpinner.setSelection(spinnerArrayAdapterPrinterModel.getPosition(sp.getPrinter_model()));

        Spinner printerLabelSpinner = (Spinner) findViewById(R.id.spinner_admin_print_printer_label);
        printerLabelSpinner.setSelection(spinnerArrayAdapterPrinterLabels.getPosition(sp.getPrinter_label()));

        Spinner connectionTypeSpinner = (Spinner) findViewById(R.id.spinner_admin_print_com_type);
        connectionTypeSpinner.setSelection(spinnerArrayAdapterCommunicationType.getPosition(sp.getConnection_type()));

        if (!TextUtils.isEmpty(sp.getIp_address())) {
            EditText etIpAddress = (EditText) findViewById(R.id.et_admin_print_ip_address);
            etIpAddress.setText(sp.getIp_address());
        }

        if (!TextUtils.isEmpty(sp.getMac_address())) {
            EditText etMacAddress = (EditText) findViewById(R.id.et_admin_print_mac_address);
            etMacAddress.setText(sp.getMac_address());
        }

        // Called last so the enabled state of the inputs matches the restored activate checkbox.
        activateUiElements(sp.isActive());

    }

    /*
    go to the previous page.
     */
    private void goBack() {
        // The MANUFACTURER_TESTING flag of LoginActivity decides which test screen this one
        // returns to.
        if (LoginActivity.MANUFACTURER_TESTING) {
            Intent i = new Intent(getApplicationContext(), ManufacturerTesting.class);
            // FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance of the target screen and removes
            // the activities above it from the task.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        } else {
            Intent i = new Intent(getApplicationContext(), DeviceTesting.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    }

    /**
     * Ticks the permission checkbox only when PermissionRequestor reports permission for the
     * printer, and unticks it otherwise.
     */
    public void checkPermissions() {
        CheckBox cbTestPremission = (CheckBox) findViewById(R.id.chk_admin_print_premission);
        try {
            if (PermissionRequestor.hasPrinterPermission(this)) {
                cbTestPremission.setChecked(true);

            } else {
                cbTestPremission.setChecked(false);
            }
        } catch (Exception e) {
            // If the check throws, the stack trace is printed and the checkbox keeps its previous
            // state.
            e.printStackTrace();
        }
    }


    /**
     * Checks in turn for a printer definition, a USB port, an attached device and permission, and
     * stops at the first one that fails; if permission is already held, nothing changes.
     */
    public void requestPrinterPermission(final Context context)
    {
        Log.i("", "CAMERA permission has NOT been granted. Requesting permission.");
        // check if there is a label printer or not and if there are permission

        UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);

        // A missing printer definition unticks the checkbox and explains the problem in a dialog.
        Printer printer = KioskLabelPrinter.getPrinterDefinition(usbManager, context);
        if (printer == null) {
            ((CheckBox) findViewById(R.id.chk_admin_print_premission)).setChecked(false);
            startDialogBox("Cannot find label printer, please check the power and the USB connection");
            return;
        }
        // Permission can only be requested for a printer on the USB port; any other port is
        // handled like a missing printer.
        if (printer.getPrinterInfo().port == PrinterInfo.Port.USB) {
            UsbDevice usbDevice = printer.getUsbDevice(usbManager);
            if (usbDevice == null) {
                // there is no usb device attached
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(activity, "Could not find label printer. Check if it is switched on", Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            }
            // The receiver is registered just before the request, so it is listening when the
            // system broadcasts the answer.
            if (!usbManager.hasPermission(usbDevice)) {
                // Uses its own action string, which the IntentFilter below and mUsbReceiver must
                // match exactly.
                PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, new Intent("com.android.label.printer.USB_PERMISSION"), 0);

                // Register Broadcast Receiver
                context.registerReceiver(mUsbReceiver, new IntentFilter("com.android.label.printer.USB_PERMISSION"));
                // The answer arrives later, asynchronously, through mUsbReceiver; this method
                // returns without waiting for it.
                usbManager.requestPermission(usbDevice, mPermissionIntent);
                return;
            }
        } else {
            ((CheckBox) findViewById(R.id.chk_admin_print_premission)).setChecked(false);
            startDialogBox("Cannot find label printer, please check the power and the USB connection");
            return;
        }
    }
    /**
     * Written by the print threads and cleared on the UI thread in onResume and in the toast
     * runnables.
     */
    String errorMesage = "";

    /**
     * Because it is static, one receiver object serves every instance of this screen; it handles
     * only the label printer permission action.
     */
    private static final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The receiving context is cast to Activity to find the checkbox, which relies on the
            // receiver having been registered with the activity, as requestPrinterPermission does
            // when called with this.
            Activity act = (Activity) context;
            if ("com.android.label.printer.USB_PERMISSION".equals(action)) {
                synchronized (this) {
                    CheckBox cbTestPremission = (CheckBox) act.findViewById(R.id.chk_admin_print_premission);

                    // A missing EXTRA_PERMISSION_GRANTED counts as denied, because the default
                    // value false is used.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        // 1: permission granted
                        Common.mUsbRequest = 1;
                        cbTestPremission.setChecked(true);
                    } else {
                        // 2: permission denied
                        Common.mUsbRequest = 2;
                        cbTestPremission.setChecked(false);
                    }
                }
                // The receiver unregisters itself after one answer, so each permission request
                // registers it again.
                context.unregisterReceiver(this);
            }
        }
    };

    /**
     * Shows a message in a modal alert dialog whose Ok button only closes it.
     */
    public void startDialogBox(String message)
    {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("InfoBox")
                .setMessage(message)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }

                })
                .show();
    }
}
