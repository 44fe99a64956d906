package com.dalnovex.visitme.android.checkinterminal.admin;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalnovex.visitme.android.checkinterminal.R;

/**
 * Smart card test: powers the card in a USB smart card reader (CCID) and shows the card's answer
 * to reset. The reader is the one DeviceListActivity hands over (extra "device_name"), else the
 * first one the USB host sees.
 */
public class SmartCardTesting extends Activity {

    public static final String ACTION_USB_PERMISSION_SMART_CARD = "com.android.smart.card.USB_PERMISSION";
    private static final int USB_CLASS_CCID = 0x0B;
    private static final int PC_TO_RDR_ICC_POWER_ON = 0x62;
    private static final int RDR_TO_PC_DATA_BLOCK = 0x80;
    private static final int TIMEOUT = 2000;

    private UsbManager usbManager;
    private UsbDevice reader;
    private int sequence = 0;

    /** The CCID interface of the device, or null when it is no smart card reader. */
    public static UsbInterface getCcidInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == USB_CLASS_CCID) {
                return device.getInterface(i);
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smart_card_testing);
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        String name = getIntent().getStringExtra("device_name");
        reader = null;
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (getCcidInterface(device) != null && (name == null || name.equals(device.getDeviceName()))) {
                reader = device;
                break;
            }
        }
        ((TextView) findViewById(R.id.txtSmartCardReader)).setText(reader == null ? "No smart card reader found"
                : reader.getDeviceName() + " (" + String.format("%04X:%04X", reader.getVendorId(), reader.getProductId()) + ")");
    }

    public void onButtonClick(View v) {
        switch (v.getId()) {
            case R.id.btnSmartCardPowerOn:
                powerOn();
                break;
            case R.id.btnSmartCardBack:
                startActivity(new Intent(getApplicationContext(), DeviceTesting.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
        }
    }

    private void showAnswer(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextView) findViewById(R.id.txtSmartCardAtr)).setText(text);
            }
        });
    }

    /** Sends PC_to_RDR_IccPowerOn and shows the ATR of the RDR_to_PC_DataBlock answer. */
    private void powerOn() {
        if (reader == null) {
            showAnswer("No smart card reader found");
            return;
        }
        if (!usbManager.hasPermission(reader)) {
            usbManager.requestPermission(reader, PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION_SMART_CARD), 0));
            showAnswer("Waiting for the USB permission, then try again");
            return;
        }
        final UsbDevice device = reader;
        new Thread(new Runnable() {
            @Override
            public void run() {
                showAnswer(readAtr(device));
            }
        }).start();
    }

    private String readAtr(UsbDevice device) {
        UsbInterface ccid = getCcidInterface(device);
        UsbEndpoint in = null, out = null;
        for (int i = 0; i < ccid.getEndpointCount(); i++) {
            UsbEndpoint endpoint = ccid.getEndpoint(i);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
            else out = endpoint;
        }
        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection == null || in == null || out == null || !connection.claimInterface(ccid, true)) {
            if (connection != null) connection.close();
            return "The reader could not be opened";
        }
        try {
            byte seq = (byte) sequence++;
            byte[] command = {(byte) PC_TO_RDR_ICC_POWER_ON, 0, 0, 0, 0, 0, seq, 0, 0, 0};
            if (connection.bulkTransfer(out, command, command.length, TIMEOUT) != command.length) {
                return "The reader did not take the command";
            }
            byte[] answer = new byte[Math.max(in.getMaxPacketSize(), 64)];
            int length = connection.bulkTransfer(in, answer, answer.length, TIMEOUT);
            if (length < 10 || (answer[0] & 0xFF) != RDR_TO_PC_DATA_BLOCK || answer[6] != seq) {
                return "No answer from the reader";
            }
            int iccStatus = answer[7] & 0x03, commandStatus = (answer[7] >> 6) & 0x03;
            if (iccStatus == 2) {
                return "No card in the reader";
            }
            if (commandStatus != 0) {
                return String.format("The card did not answer (error %02X)", answer[8] & 0xFF);
            }
            int atrLength = Math.min((answer[1] & 0xFF) | (answer[2] & 0xFF) << 8, length - 10);
            StringBuilder atr = new StringBuilder("ATR:");
            for (int i = 0; i < atrLength; i++) {
                atr.append(String.format(" %02X", answer[10 + i] & 0xFF));
            }
            return atr.toString();
        } finally {
            connection.releaseInterface(ccid);
            connection.close();
        }
    }
}
