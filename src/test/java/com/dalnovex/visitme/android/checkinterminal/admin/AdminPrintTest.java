package com.dalnovex.visitme.android.checkinterminal.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.brother.ptouch.sdk.Printer;
import com.brother.ptouch.sdk.PrinterInfo;
import com.dalnovex.visitme.android.checkinterminal.Kiosk;
import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.apphelper.AppPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;

import standin.UsbDevices;

@RunWith(RobolectricTestRunner.class)
public class AdminPrintTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @SuppressWarnings("unchecked")
    private static void select(AdminPrintActivity admin, int spinner, String value) {
        Spinner view = admin.findViewById(spinner);
        view.setSelection(((ArrayAdapter<String>) view.getAdapter()).getPosition(value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Printer.Page testPrint(AdminPrintActivity admin, int button) throws Exception {
        int before = Printer.PRINTED.size();
        Kiosk.press(admin, button);
        Kiosk.waitFor("the test page", () -> Printer.PRINTED.size() > before);
        return Printer.PRINTED.get(before);
    }

    @Test
    public void printerIsSetUpAndTestedOnEachConnection() throws Exception {
        Kiosk.start();
        Printer.PRINTED.clear();
        UsbDevice usbPrinter = UsbDevices.attach(context, UsbDevices.create("/dev/bus/usb/001/005", 1273, 8260, "QL720",
                UsbDevices.bulkInterface(0, 7, 64)), false);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setBondedDevices(Collections.singleton(bluetooth.getRemoteDevice("00:11:22:33:44:55")));
        AdminPrintActivity admin = Robolectric.buildActivity(AdminPrintActivity.class).setup().get();

        Kiosk.press(admin, R.id.chk_admin_print_activate);
        select(admin, R.id.spinner_admin_print_printer_model, "QL_720NW");
        select(admin, R.id.spinner_admin_print_printer_label, "W62");
        select(admin, R.id.spinner_admin_print_com_type, "USB");

        // the USB test asks for the permission once and returns; granted, it prints
        Kiosk.press(admin, R.id.btn_admin_print_usb);
        assertTrue(Printer.PRINTED.isEmpty());
        Kiosk.press(admin, R.id.chk_admin_print_premission);
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usbPrinter, true);
        Intent granted = new Intent("com.android.label.printer.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction(granted.getAction())) {
                receiver.broadcastReceiver.onReceive(admin, granted);     // the system's dialog, answered with OK
            }
        }
        assertTrue(((CheckBox) admin.findViewById(R.id.chk_admin_print_premission)).isChecked());
        Printer.Page usb = testPrint(admin, R.id.btn_admin_print_usb);
        assertEquals(PrinterInfo.Port.USB, usb.port);
        assertEquals(PrinterInfo.Model.QL_720NW, usb.model);

        try (ServerSocket networkPrinter = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            System.setProperty("printer.port", String.valueOf(networkPrinter.getLocalPort()));
            select(admin, R.id.spinner_admin_print_com_type, "NETWORK");
            ((EditText) admin.findViewById(R.id.et_admin_print_ip_address)).setText("127.0.0.1");
            assertEquals("127.0.0.1", testPrint(admin, R.id.btn_admin_print_network).address);
        } finally {
            System.clearProperty("printer.port");
        }

        select(admin, R.id.spinner_admin_print_com_type, "BLUETOOTH");
        ((EditText) admin.findViewById(R.id.et_admin_print_mac_address)).setText("00:11:22:33:44:55");
        assertEquals("00:11:22:33:44:55", testPrint(admin, R.id.btn_admin_print_bluetooth).address);

        Kiosk.press(admin, R.id.btn_admin_print_cancel);
        JSONObject saved = new JSONObject(new AppPreferences(context).getStringPrefs("KEY_PRINTER_SETTINGS"));
        assertTrue(saved.toString(), saved.getBoolean("active"));
        assertTrue(saved.toString(), saved.toString().contains("BLUETOOTH") && saved.toString().contains("W62") && saved.toString().contains("QL_720NW"));
    }
}
