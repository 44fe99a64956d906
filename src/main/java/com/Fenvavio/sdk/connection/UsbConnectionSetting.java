/*
 * Holds the device and printer spec used by UsbConnection.open(); the UsbManager is static, shared
 * by all settings, and must be set before open().
 */
package com.Fenvavio.sdk.connection;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.brother.ptouch.sdk.PrinterSpec;

public class UsbConnectionSetting {
    public UsbDevice mDevice;
    /**
     * Its mUsdId is the product id open() requires the device to have.
     */
    public final PrinterSpec mSpec;

    private static UsbManager mUsbManager = null;

    public UsbConnectionSetting(PrinterSpec spec) {
        mSpec = spec;
    }

    public static UsbManager getUsbManager() {
        return mUsbManager;
    }

    public static void setUsbManager(UsbManager usbManager ) {
        mUsbManager  = usbManager;
    }
}
