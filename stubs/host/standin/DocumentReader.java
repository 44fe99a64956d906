/*
 * Device stand-in: the kiosk's passport and document reader on USB (vendor 0x053A, product 0x0B09)
 * as com.daltavel.pktusb drives it: interface 1 is its HID interface (interrupt IN reports of 64
 * bytes, report id first; commands arrive byte by byte as HID output reports by SET_REPORT control
 * transfers), interface 2 its "airline" interface (bulk IN and OUT). It answers the version request
 * (EF 50 EF 10) with its version text between 86 and 96, counts the tones it is told to play
 * (EF 47 31 31 duration), and sends what a person does at it: a card swiped through the magnetic
 * stripe reader (81 tracks 93), a passport's machine readable zone (1C 02 lines 03 1D), a key pressed
 * (82 key 1 92) on the HID interface, a barcode read (1E 02 type code 0D 03 1F) on the airline
 * interface.
 */
package standin;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

public class DocumentReader implements UsbConnectionShadow.Device {
    static final int HID_IN = 0x82, AIRLINE_IN = 0x84, AIRLINE_OUT = 0x05, REPORT = 64;
    static final String VERSION = "(c) document reader stand-in\nFW 1.00\n2026-12-01\nBL 1.0\nID 4000\nSN 000001\nHW 1";

    private final Deque<byte[]> hidReports = new ArrayDeque<>();
    private final Deque<byte[]> airlinePackets = new ArrayDeque<>();
    private final List<Integer> commands = new ArrayList<>();
    private int tones;

    /** The reader on the kiosk's USB, permitted to the app. */
    public static DocumentReader attach(Context context) {
        UsbInterface keyboard = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_HID, 1, 1);
        keyboard.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10)});
        UsbInterface hid = new UsbInterface(1, 0, null, UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(HID_IN, UsbConstants.USB_ENDPOINT_XFER_INT, REPORT, 1),
                new UsbEndpoint(0x03, UsbConstants.USB_ENDPOINT_XFER_INT, REPORT, 1)});
        UsbInterface airline = new UsbInterface(2, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        airline.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(AIRLINE_IN, UsbConstants.USB_ENDPOINT_XFER_BULK, REPORT, 0),
                new UsbEndpoint(AIRLINE_OUT, UsbConstants.USB_ENDPOINT_XFER_BULK, REPORT, 0)});
        UsbDevice usb = UsbDevices.create("/dev/bus/usb/001/009", 0x053A, 0x0B09, "000001", keyboard, hid, airline);
        DocumentReader reader = new DocumentReader();
        UsbConnectionShadow.plug(usb, reader);
        UsbDevices.attach(context, usb, true);
        return reader;
    }

    // ------------------------------------------------------------------ what a person does

    /** A card swiped: its tracks with their sentinels, e.g. "%B1234^DOE/JOHN?". */
    public void swipe(String... tracks) {
        hid(frame(0x81, String.join("", tracks), 0x93));
    }

    /** A passport on the glass: the lines of its machine readable zone. */
    public void presentPassport(String... lines) {
        hid(frame(0x1C, "\u0002" + String.join("\r", lines) + "\u0003", 0x1D));
    }

    /** A POS key pressed. */
    public void pressKey(int key) {
        hid(new byte[] {(byte) 0x82, (byte) key, '1', (byte) 0x92});
    }

    /**
     * A barcode read, with the prefix character the reader is programmed to send for its symbology
     * (ParseData.Barcode.Symbology: '1' to '8' and 'A', e.g. '7' QR Code, '6' PDF417).
     */
    public synchronized void scanBarcode(char codeId, String code) {
        byte[] frame = frame(0x1E, "\u0002" + codeId + code + "\r\u0003", 0x1F);
        for (int i = 0; i < frame.length; i += REPORT) {
            airlinePackets.add(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + REPORT)));
        }
    }

    // ------------------------------------------------------------------ what a run can see

    public synchronized int tones() {
        return tones;
    }

    // ------------------------------------------------------------------ the USB side

    /** What the airline interface is sent is not looked at. */
    @Override
    public void bulkOut(byte[] data) {
    }

    @Override
    public byte[] bulkIn(int length) {
        return in(AIRLINE_IN, length);
    }

    @Override
    public synchronized byte[] in(int endpointAddress, int length) {
        return endpointAddress == HID_IN ? hidReports.poll() : endpointAddress == AIRLINE_IN ? airlinePackets.poll() : null;
    }

    /** HID SET_REPORT (class, interface): one command byte after the report id. */
    @Override
    public synchronized int control(int requestType, int request, int value, int index, byte[] data, int length) {
        if (requestType != 0x21 || request != 0x09 || data == null || length < 2) {
            return -1;
        }
        commands.add(data[1] & 0xFF);
        if (endsWith(0xEF, 0x50, 0xEF, 0x10)) {
            hid(frame(0x86, VERSION, 0x96));
        } else if (commands.size() >= 5 && commands.subList(commands.size() - 5, commands.size() - 1).equals(Arrays.asList(0xEF, 0x47, 0x31, 0x31))) {
            tones++;
        }
        return length;
    }

    private boolean endsWith(Integer... tail) {
        return commands.size() >= tail.length && commands.subList(commands.size() - tail.length, commands.size()).equals(Arrays.asList(tail));
    }

    private static byte[] frame(int head, String text, int tail) {
        byte[] body = text.getBytes(StandardCharsets.ISO_8859_1);
        byte[] frame = new byte[body.length + 2];
        frame[0] = (byte) head;
        System.arraycopy(body, 0, frame, 1, body.length);
        frame[frame.length - 1] = (byte) tail;
        return frame;
    }

    /** Input reports: report id 1, then up to 63 bytes of the frame, zero padded. */
    private synchronized void hid(byte[] frame) {
        for (int i = 0; i < frame.length; i += REPORT - 1) {
            byte[] report = new byte[REPORT];
            report[0] = 1;
            System.arraycopy(frame, i, report, 1, Math.min(REPORT - 1, frame.length - i));
            hidReports.add(report);
        }
    }
}
