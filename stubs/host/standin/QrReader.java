/*
 * Device stand-in: the kiosk's serial QR code reader at /dev/ttyS4. It takes the app's command
 * frames (55 AA cmd lenLo lenHi data xor), keeps the light, buzzer and code-reading state they set,
 * answers each (55 AA cmd status lenLo lenHi data xor, status 00 done, 01 checksum wrong) and,
 * while code reading is on, sends a presented code as a reading result (cmd 30).
 */
package standin;

import com.dalnovex.visitme.android.checkinterminal.qrcode.SerialPort;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class QrReader implements SerialPort.Device {
    public static final String PATH = "/dev/ttyS4";
    static final int LIGHT = 0x24, BUZZER = 0x25, CODE_READING = 0x21, RESULT = 0x30;

    private final SerialPort.Line line;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private boolean light, buzzer, reading;
    private String presented;
    private int splitAt;
    private int badFrames;

    private QrReader() {
        line = SerialPort.attach(PATH, this);
    }

    /** Connects a reader to the kiosk's port. */
    public static QrReader attach() {
        return new QrReader();
    }

    public synchronized boolean isLightOn() {
        return light;
    }

    public synchronized boolean isBuzzerOn() {
        return buzzer;
    }

    public synchronized boolean isReading() {
        return reading;
    }

    /** Frames whose checksum did not match. */
    public synchronized int badFrames() {
        return badFrames;
    }

    /** A code held under the reader: sent at once while reading is on, else when it is switched on. */
    public void scan(String code) {
        scan(code, 0);
    }

    /** The same, the result arriving in two pieces split after that many bytes (0: in one). */
    public synchronized void scan(String code, int splitAt) {
        this.presented = code;
        this.splitAt = splitAt;
        if (reading) {
            sendPresented();
        }
    }

    @Override
    public synchronized void received(byte[] data, SerialPort.Line unused) {
        pending.write(data, 0, data.length);
        byte[] buffer = pending.toByteArray();
        int start = 0;
        while (buffer.length - start >= 6) {
            if ((buffer[start] & 0xFF) != 0x55 || (buffer[start + 1] & 0xFF) != 0xAA) {
                start++;                              // not a frame head: skip
                continue;
            }
            int length = (buffer[start + 3] & 0xFF) | (buffer[start + 4] & 0xFF) << 8;
            int end = start + 5 + length + 1;
            if (end > buffer.length) {
                break;                                // the rest comes with the next write
            }
            byte[] frame = Arrays.copyOfRange(buffer, start, end);
            command(frame, length);
            start = end;
        }
        pending.reset();
        pending.write(buffer, start, buffer.length - start);
    }

    private void command(byte[] frame, int length) {
        int cmd = frame[2] & 0xFF;
        byte[] data = Arrays.copyOfRange(frame, 5, 5 + length);
        if (xor(frame, frame.length - 1) != frame[frame.length - 1]) {
            badFrames++;
            line.send(frame(cmd, 0x01, new byte[0]));
            return;
        }
        boolean on = data.length > 0 && data[0] != 0;
        switch (cmd) {
            case LIGHT:
                light = on;
                break;
            case BUZZER:
                buzzer = on;
                break;
            case CODE_READING:
                reading = on;
                break;
            default:
                break;
        }
        line.send(frame(cmd, 0x00, data));
        if (cmd == CODE_READING && reading && presented != null) {
            sendPresented();
        }
    }

    private void sendPresented() {
        byte[] result = frame(RESULT, 0x00, presented.getBytes(StandardCharsets.US_ASCII));
        presented = null;
        if (splitAt > 0 && splitAt < result.length) {
            line.send(Arrays.copyOfRange(result, 0, splitAt));
            line.send(Arrays.copyOfRange(result, splitAt, result.length));
        } else {
            line.send(result);
        }
    }

    /** An answer frame: 55 AA cmd status lenLo lenHi data xor. */
    static byte[] frame(int cmd, int status, byte[] data) {
        byte[] frame = new byte[7 + data.length];
        frame[0] = 0x55;
        frame[1] = (byte) 0xAA;
        frame[2] = (byte) cmd;
        frame[3] = (byte) status;
        frame[4] = (byte) (data.length & 0xFF);
        frame[5] = (byte) (data.length >> 8);
        System.arraycopy(data, 0, frame, 6, data.length);
        frame[frame.length - 1] = xor(frame, frame.length - 1);
        return frame;
    }

    private static byte xor(byte[] bytes, int length) {
        byte x = 0;
        for (int i = 0; i < length; i++) {
            x ^= bytes[i];
        }
        return x;
    }
}
