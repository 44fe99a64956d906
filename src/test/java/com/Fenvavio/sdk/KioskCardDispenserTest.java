package com.Fenvavio.sdk;

import static org.junit.Assert.assertSame;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.UsbDevices;

@RunWith(RobolectricTestRunner.class)
public class KioskCardDispenserTest {

    @Test
    public void findsTheDispenserAmongTheListedUsbDevices() {
        Context context = RuntimeEnvironment.getApplication();
        UsbDevices.attach(context, UsbDevices.create("/dev/bus/usb/001/002", 1273, 8349, null,
                UsbDevices.bulkInterface(0, 7, 64)), true);
        UsbDevice dispenser = UsbDevices.attach(context, UsbDevices.create("/dev/bus/usb/001/003", 0x23D8, 0x0591, "CRT310",
                UsbDevices.bulkInterface(0, 0xFF, 64)), true);

        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        assertSame(dispenser, KioskCardDispenser.getCardDispenserDefinition().getUsbDevice(usbManager));
    }
}
