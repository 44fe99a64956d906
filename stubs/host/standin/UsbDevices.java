/*
 * Host stand-in: USB devices for Robolectric's UsbManager. Robolectric has no UsbDevice shadow, so
 * the devices are built with the framework's own (hidden) builders and listed through
 * ShadowUsbManager, as an attached device is listed on the kiosk.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

public final class UsbDevices {

    private UsbDevices() {
    }

    /** An interface with a bulk IN endpoint (index 0) and a bulk OUT endpoint (index 1). */
    public static UsbInterface bulkInterface(int id, int interfaceClass, int maxPacketSize) {
        UsbInterface usbInterface = new UsbInterface(id, 0, null, interfaceClass, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(UsbConstants.USB_DIR_IN | (id * 2 + 1), UsbConstants.USB_ENDPOINT_XFER_BULK, maxPacketSize, 0),
                new UsbEndpoint(UsbConstants.USB_DIR_OUT | (id * 2 + 2), UsbConstants.USB_ENDPOINT_XFER_BULK, maxPacketSize, 0)});
        return usbInterface;
    }

    public static UsbDevice create(String name, int vendorId, int productId, final String serialNumber, UsbInterface... interfaces) {
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 50);
        configuration.setInterfaces(interfaces);
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[] {configuration}, serialNumber, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serialNumber;
                    }
                });
    }

    /** Lists the device on the UsbManager, with or without the app's permission to open it. */
    public static UsbDevice attach(Context context, UsbDevice device, boolean permitted) {
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permitted);
        return device;
    }
}
