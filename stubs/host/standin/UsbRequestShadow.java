/*
 * Host stand-in: asynchronous USB requests (UsbRequest) on a connection of UsbConnectionShadow. A
 * queued OUT request hands its bytes to the device's model; a queued IN request is filled when the
 * model has bytes for its endpoint. UsbDeviceConnection.requestWait returns them as they complete.
 * Registered for every run in robolectric.properties.
 */
package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;

@Implements(UsbRequest.class)
public class UsbRequestShadow {
    @RealObject
    private UsbRequest realRequest;
    private UsbConnectionShadow connection;
    private UsbEndpoint endpoint;
    private ByteBuffer buffer;
    private int length;

    @Implementation
    protected boolean initialize(UsbDeviceConnection usbConnection, UsbEndpoint usbEndpoint) {
        connection = Shadow.extract(usbConnection);
        endpoint = usbEndpoint;
        return true;
    }

    @Implementation
    protected boolean queue(ByteBuffer data, int count) {
        if (connection == null) {
            return false;
        }
        buffer = data;
        length = count;
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            byte[] out = new byte[Math.min(length, buffer.remaining())];
            buffer.get(out);
            connection.send(endpoint, out);               // handed to the device at once
            connection.done.add(realRequest);
        } else {
            connection.queued.add(this);
        }
        return true;
    }

    @Implementation
    protected boolean queue(ByteBuffer data) {
        return queue(data, data.remaining());
    }

    @Implementation
    protected boolean cancel() {
        if (connection != null) {
            connection.queued.remove(this);
        }
        return true;
    }

    @Implementation
    protected void close() {
        cancel();
        connection = null;
    }

    UsbRequest real() {
        return realRequest;
    }

    /** Whether the device has filled this IN request now. */
    boolean complete(UsbConnectionShadow.Device device) {
        byte[] in = device.in(endpoint.getAddress(), length);
        if (in == null) {
            return false;
        }
        buffer.clear();
        buffer.put(in, 0, Math.min(in.length, buffer.remaining()));
        return true;
    }
}
