/*
 * Stand-in for the serial port JNI wrapper (android-serialport-api's SerialPort with its native
 * library), which a JVM cannot load. It opens no device file: a device stand-in registered for the
 * port's path (attach) receives what the app writes, and what it sends comes out of the port's
 * input stream. A path with no device fails as a missing port does, with an IOException.
 */
package com.dalnovex.visitme.android.checkinterminal.qrcode;

import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SerialPort {

    /** A device at the other end of a serial line. */
    public interface Device {
        /** Bytes the app wrote; the device answers through line.send. */
        void received(byte[] data, Line line);
    }

    /** The line to one device: every port open on its path hears what the device sends. */
    public static final class Line {
        private final List<SerialPort> ports = new CopyOnWriteArrayList<SerialPort>();

        public void send(byte[] data) {
            for (SerialPort port : ports) {
                port.input.offer(data);
            }
        }
    }

    private static final Map<String, Device> devices = new ConcurrentHashMap<String, Device>();
    private static final Map<String, Line> lines = new ConcurrentHashMap<String, Line>();

    static {
        // the serial library is there once this class is
        ApplicationSingelton.getInstance().setSerialQrCodeLibraryLoaddedSuccessfull(true);
    }

    public static void attach(String path, Device device) {
        devices.put(path, device);
        lines.putIfAbsent(path, new Line());
    }

    public static void detach(String path) {
        devices.remove(path);
        Line line = lines.remove(path);
        if (line != null) {
            for (SerialPort port : line.ports) {
                port.close();
            }
        }
    }

    private final Device device;
    private final Line line;
    private final PortInputStream input = new PortInputStream();
    private final PortOutputStream output = new PortOutputStream();

    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        String path = device.getAbsolutePath();
        this.device = devices.get(path);
        this.line = lines.get(path);
        if (this.device == null || this.line == null) {
            throw new IOException("Cannot open serial port " + path);
        }
        line.ports.add(this);
    }

    public InputStream getInputStream() {
        return input;
    }

    public OutputStream getOutputStream() {
        return output;
    }

    public void close() {
        line.ports.remove(this);
        input.close();
    }

    /** What the device sent; read blocks until bytes come or the port is closed. */
    private static final class PortInputStream extends FileInputStream {
        private final ArrayDeque<Byte> queue = new ArrayDeque<Byte>();
        private boolean closed;

        PortInputStream() {
            super(new FileDescriptor());
        }

        synchronized void offer(byte[] data) {
            for (byte b : data) {
                queue.add(b);
            }
            notifyAll();
        }

        @Override
        public synchronized int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] b) throws IOException {
            return read(b, 0, b.length);
        }

        @Override
        public synchronized int read(byte[] b, int off, int len) throws IOException {
            while (queue.isEmpty() && !closed) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new java.io.InterruptedIOException();
                }
            }
            if (queue.isEmpty()) {
                return -1;
            }
            int n = 0;
            while (n < len && !queue.isEmpty()) {
                b[off + n++] = queue.poll();
            }
            return n;
        }

        @Override
        public synchronized int available() {
            return queue.size();
        }

        @Override
        public synchronized long skip(long n) {
            long skipped = 0;
            while (skipped < n && !queue.isEmpty()) {
                queue.poll();
                skipped++;
            }
            return skipped;
        }

        @Override
        public synchronized void close() {
            closed = true;
            notifyAll();
        }
    }

    /** What the app writes goes to the device. */
    private final class PortOutputStream extends FileOutputStream {
        PortOutputStream() {
            super(new FileDescriptor());
        }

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
    }
}
