/*
 * Host stand-in: the bulk transfers of an attached USB device. Robolectric's own
 * UsbDeviceConnection shadow writes every transfer, reads included, into one pipe; this one hands
 * an OUT transfer to the model of the device that the connection was opened on and fills an IN
 * transfer from what that model has to send. Registered for every run in robolectric.properties.
 */
package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(UsbDeviceConnection.class)
public class UsbConnectionShadow extends ShadowUsbDeviceConnection {

    /** A device's side of its bulk endpoints. */
    public interface Device {
        /** What the host sent. */
        void bulkOut(byte[] data);

        /** At most length bytes for the host, or null when the device has nothing to send. */
        byte[] bulkIn(int length);
    }

    private static final Map<String, Device> devices = new ConcurrentHashMap<>();

    @RealObject
    private UsbDeviceConnection realConnection;

    /** The model that answers transfers on connections to this device. */
    public static void plug(UsbDevice device, Device model) {
        devices.put(device.getDeviceName(), model);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        UsbDevice usbDevice = ReflectionHelpers.getField(realConnection, "mDevice");
        Device device = devices.get(usbDevice.getDeviceName());
        if (device == null) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            device.bulkOut(Arrays.copyOfRange(buffer, offset, offset + length));
            return length;
        }
        byte[] packet = device.bulkIn(length);
        if (packet == null) {
            return -1;
        }
        System.arraycopy(packet, 0, buffer, offset, packet.length);
        return packet.length;
    }
}
