/*
 * Stand-in for the serial port JNI wrapper (android-serialport-api's SerialPort with its native
 * library), which a JVM cannot load. It opens no device file: a device stand-in registered for the
 * port's path (attach) receives what the app writes, and what it sends waits on the line, as in a
 * tty's input buffer, for whichever open port reads it first. A path with no device fails as a
 * missing port does, with an IOException.
 */
package com.dalnovex.visitme.android.checkinterminal.qrcode;

import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SerialPort {

    /** A device at the other end of a serial line. */
    public interface Device {
        /** Bytes the app wrote; the device answers through line.send. */
        void received(byte[] data, Line line);
    }

    /** The line to one device, with the bytes it sent that no port has read yet. */
    public static final class Line {
        private final ArrayDeque<Byte> input = new ArrayDeque<Byte>();

        public synchronized void send(byte[] data) {
            for (byte b : data) {
                input.add(b);
            }
            notifyAll();
        }

        synchronized int read(byte[] b, int off, int len, SerialPort port) throws InterruptedIOException {
            while (input.isEmpty() && !port.closed) {
                try {
                    wait(100);
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            if (port.closed) {
                return -1;
            }
            int n = 0;
            while (n < len && !input.isEmpty()) {
                b[off + n++] = input.poll();
            }
            return n;
        }

        synchronized int available() {
            return input.size();
        }
    }

    private static final Map<String, Device> devices = new ConcurrentHashMap<String, Device>();
    private static final Map<String, Line> lines = new ConcurrentHashMap<String, Line>();

    /** Connects a device stand-in to the path; the line it sends on is returned. */
    public static Line attach(String path, Device device) {
        devices.put(path, device);
        Line line = new Line();
        lines.put(path, line);
        return line;
    }

    public static void detach(String path) {
        devices.remove(path);
        lines.remove(path);
    }

    private final Device device;
    private final Line line;
    private volatile boolean closed;
    private final FileInputStream input = new FileInputStream(new FileDescriptor()) {
        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] b) throws IOException {
            return read(b, 0, b.length);
        }

        /** Blocks until the device has sent something, or the port is closed (-1). */
        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return line.read(b, off, len, SerialPort.this);
        }

        @Override
        public int available() {
            return line.available();
        }

        @Override
        public void close() {
        }
    };
    private final FileOutputStream output = new FileOutputStream(new FileDescriptor()) {
        @Override
        public void write(int b) {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b) {
            write(b, 0, b.length);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            byte[] data = new byte[len];
            System.arraycopy(b, off, data, 0, len);
            device.received(data, line);
        }

        @Override
        public void close() {
        }
    };

    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        // the serial library is there once a port can be made
        ApplicationSingelton.getInstance().setSerialQrCodeLibraryLoaddedSuccessfull(true);
        String path = device.getAbsolutePath();
        this.device = devices.get(path);
        this.line = lines.get(path);
        if (this.device == null || this.line == null) {
            throw new IOException("Cannot open serial port " + path);
        }
    }

    public InputStream getInputStream() {
        return input;
    }

    public OutputStream getOutputStream() {
        return output;
    }

    public void close() {
        closed = true;
    }
}
