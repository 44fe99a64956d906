/*
 * Host stand-in: the transfers of an attached USB device. Robolectric's own UsbDeviceConnection
 * shadow writes every transfer, reads included, into one pipe; this one hands what the app sends
 * (bulk and interrupt OUT transfers, control transfers) to the model of the device that the
 * connection was opened on, and fills IN transfers and queued UsbRequests (UsbRequestShadow) from
 * what that model has to send. Registered for every run in robolectric.properties.
 */
package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeoutException;

@Implements(UsbDeviceConnection.class)
public class UsbConnectionShadow extends ShadowUsbDeviceConnection {

    /** A device's side of its endpoints. */
    public interface Device {
        /** What the host sent. */
        void bulkOut(byte[] data);

        /** At most length bytes for the host, or null when the device has nothing to send. */
        byte[] bulkIn(int length);

        /** What the host sent to one endpoint (the address with its direction bit). */
        default void out(int endpointAddress, byte[] data) {
            bulkOut(data);
        }

        /** At most length bytes from one endpoint for the host, or null. */
        default byte[] in(int endpointAddress, int length) {
            return bulkIn(length);
        }

        /** A control transfer; the bytes handled, or a negative value when the device stalls. */
        default int control(int requestType, int request, int value, int index, byte[] data, int length) {
            return -1;
        }
    }

    private static final Map<String, Device> devices = new ConcurrentHashMap<>();

    @RealObject
    private UsbDeviceConnection realConnection;
    final List<UsbRequestShadow> queued = new CopyOnWriteArrayList<>();
    final Queue<UsbRequest> done = new ConcurrentLinkedQueue<>();

    /** The model that answers transfers on connections to this device. */
    public static void plug(UsbDevice device, Device model) {
        devices.put(device.getDeviceName(), model);
    }

    private Device device() {
        UsbDevice usbDevice = ReflectionHelpers.getField(realConnection, "mDevice");
        return devices.get(usbDevice.getDeviceName());
    }

    /** Releasing an interface, claimed or not, frees it. */
    @Implementation
    @Override
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        Device device = device();
        if (device == null) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            device.out(endpoint.getAddress(), Arrays.copyOfRange(buffer, offset, offset + length));
            return length;
        }
        byte[] packet = device.in(endpoint.getAddress(), length);
        if (packet == null) {
            pause(timeout);                                // nothing came within the timeout
            return -1;
        }
        System.arraycopy(packet, 0, buffer, offset, packet.length);
        return packet.length;
    }

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        Device device = device();
        return device == null ? -1 : device.control(requestType, request, value, index, buffer, length);
    }

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
        byte[] data = buffer == null ? null : Arrays.copyOfRange(buffer, offset, offset + length);
        int result = controlTransfer(requestType, request, value, index, data, length, timeout);
        if (data != null && (requestType & UsbConstants.USB_DIR_IN) != 0) {
            System.arraycopy(data, 0, buffer, offset, length);
        }
        return result;
    }

    /** The next queued request the device has completed: OUT ones at once, IN ones when it sends. */
    @Implementation
    @Override
    protected UsbRequest requestWait() {
        while (true) {
            UsbRequest request = completed();
            if (request != null) {
                return request;
            }
            if (queued.isEmpty() && done.isEmpty()) {
                return null;
            }
            pause(5);
        }
    }

    @Implementation
    @Override
    protected UsbRequest requestWait(long timeout) throws TimeoutException {
        long end = System.currentTimeMillis() + timeout;
        while (System.currentTimeMillis() < end) {
            UsbRequest request = completed();
            if (request != null) {
                return request;
            }
            pause(5);
        }
        throw new TimeoutException();
    }

    /** An OUT request's bytes, handed to the device. */
    void send(UsbEndpoint endpoint, byte[] data) {
        Device device = device();
        if (device != null) {
            device.out(endpoint.getAddress(), data);
        }
    }

    private UsbRequest completed() {
        UsbRequest out = done.poll();
        if (out != null) {
            return out;
        }
        Device device = device();
        for (UsbRequestShadow request : queued) {
            if (device != null && request.complete(device)) {
                queued.remove(request);
                return request.real();
            }
        }
        return null;
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(Math.max(1, Math.min(millis, 50)));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
