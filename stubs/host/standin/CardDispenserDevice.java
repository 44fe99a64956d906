/*
 * Device stand-in: the kiosk's USB card dispenser (vendor 0x23D8, product 0x0591) with its Mifare
 * card reader. It takes the app's frames (F2 lenH lenL payload crcH crcL, CRC-16/XMODEM over the
 * rest), answers a frame with ACK 06 (NAK 15 when its CRC is wrong) and then the reply frame
 * (P or N, the command's two bytes, two status bytes, data) and takes the host's 06 00. Behind it
 * a small model: the stacker of cards, the card in the transport (inside, at the reader, at the
 * gate), the bin, the cards taken, the front slot permitted or not, the LED and the keys loaded
 * into the reader. Status bits: 0 card at the gate, 2 card at the reader, 3 card inside.
 */
package standin;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CardDispenserDevice implements UsbConnectionShadow.Device {
    public static final int VENDOR_ID = 0x23D8, PRODUCT_ID = 0x0591;
    static final byte STX = (byte) 0xF2, ACK = 0x06, NAK = 0x15;

    public enum Position { NONE, INSIDE, READER, GATE }

    /** A Mifare card: its UID (4 bytes, hex), its 64 blocks of 16 bytes, key A of every sector. */
    public static class Card {
        public final String uid;
        final byte[][] blocks = new byte[64][16];
        final byte[] keyA = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};

        public Card(String uid) {
            this.uid = uid;
        }

        /** Writes text into a block, as an encoder does. */
        public Card write(int block, String text) {
            byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(bytes, 0, blocks[block], 0, Math.min(16, bytes.length));
            return this;
        }
    }

    private final Deque<Card> stacker = new ArrayDeque<>();
    private final List<Card> bin = new ArrayList<>();
    private final List<Card> taken = new ArrayList<>();
    private final List<String> commands = new ArrayList<>();
    private final Map<String, byte[]> loadedKeys = new HashMap<>();
    private final Deque<byte[]> toHost = new ArrayDeque<>();
    private final ByteArrayOutputStream fromHost = new ByteArrayOutputStream();
    private Card card;
    private Position position = Position.NONE;
    private boolean insertPermitted, authenticated, noisy;
    private char led = '0';
    private int naks, hostAcks;

    /** A dispenser on the kiosk's USB, its stacker loaded with these cards. */
    public static CardDispenserDevice attach(Context context, boolean permitted, Card... cards) {
        UsbDevice usb = UsbDevices.create("/dev/bus/usb/001/002", VENDOR_ID, PRODUCT_ID, null, UsbDevices.bulkInterface(0, 0xFF, 64));
        CardDispenserDevice device = new CardDispenserDevice();
        device.stacker.addAll(Arrays.asList(cards));
        UsbConnectionShadow.plug(usb, device);
        UsbDevices.attach(context, usb, permitted);
        return device;
    }

    // ------------------------------------------------------------------ what a person does

    /** A card pushed into the front slot: drawn in only while the slot is permitted and free. */
    public synchronized boolean insert(Card inserted) {
        if (!insertPermitted || position != Position.NONE) {
            return false;
        }
        card = inserted;
        position = Position.INSIDE;
        return true;
    }

    /** The card at the gate taken out; null when there is none. */
    public synchronized Card take() {
        if (position != Position.GATE) {
            return null;
        }
        Card out = card;
        taken.add(out);
        card = null;
        position = Position.NONE;
        return out;
    }

    /** The next frame from the host arrives with a byte changed on the line. */
    public synchronized void disturbLine() {
        noisy = true;
    }

    // ------------------------------------------------------------------ what a run can see

    public synchronized int stackerCount() {
        return stacker.size();
    }

    public synchronized Position position() {
        return position;
    }

    public synchronized Card card() {
        return card;
    }

    public synchronized List<Card> bin() {
        return new ArrayList<>(bin);
    }

    public synchronized List<Card> taken() {
        return new ArrayList<>(taken);
    }

    /** Every command payload received, as text, e.g. "C11", "C221". */
    public synchronized List<String> commands() {
        return new ArrayList<>(commands);
    }

    public synchronized boolean isInsertPermitted() {
        return insertPermitted;
    }

    /** '0' off, '1' green, '2' red, '3' orange. */
    public synchronized char led() {
        return led;
    }

    /** The key loaded for a key type ('A' 00 or 'B' 01) and sector, in hex; null when none. */
    public synchronized String loadedKey(int keyType, int sector) {
        byte[] key = loadedKeys.get(keyType + ":" + sector);
        return key == null ? null : hex(key, 0, key.length);
    }

    public synchronized int naks() {
        return naks;
    }

    public synchronized int hostAcks() {
        return hostAcks;
    }

    // ------------------------------------------------------------------ the USB line

    @Override
    public synchronized void bulkOut(byte[] data) {
        if (noisy && data.length > 3) {
            data[3] ^= 0x01;
            noisy = false;
        }
        fromHost.write(data, 0, data.length);
        byte[] in = fromHost.toByteArray();
        int start = 0;
        while (start < in.length) {
            if (in[start] == ACK && start + 1 < in.length && in[start + 1] == 0) {
                hostAcks++;
                start += 2;
                continue;
            }
            if (in[start] != STX) {
                start++;                                  // neither a frame nor the host's ACK
                continue;
            }
            if (in.length - start < 5) {
                break;
            }
            int length = (in[start + 1] & 0xFF) << 8 | (in[start + 2] & 0xFF);
            if (in.length - start < length + 5) {
                break;                                    // the rest comes with the next transfer
            }
            int crc = crc(in, start, length + 3);
            if (crc != ((in[start + length + 3] & 0xFF) << 8 | (in[start + length + 4] & 0xFF))) {
                naks++;
                toHost.add(new byte[] {NAK});
            } else {
                toHost.add(new byte[] {ACK});
                toHost.add(frame(execute(Arrays.copyOfRange(in, start + 3, start + 3 + length))));
            }
            start += length + 5;
        }
        fromHost.reset();
        fromHost.write(in, start, in.length - start);
    }

    @Override
    public synchronized byte[] bulkIn(int length) {
        byte[] packet = toHost.poll();
        if (packet != null && packet.length > length) {
            toHost.addFirst(Arrays.copyOfRange(packet, length, packet.length));
            packet = Arrays.copyOf(packet, length);
        }
        return packet;
    }

    /** CRC-16/XMODEM: polynomial 0x1021, start 0, no reflection. */
    static int crc(byte[] data, int offset, int length) {
        int crc = 0;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    static byte[] frame(byte[] payload) {
        byte[] frame = new byte[payload.length + 5];
        frame[0] = STX;
        frame[1] = (byte) (payload.length >> 8);
        frame[2] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 3, payload.length);
        int crc = crc(frame, 0, payload.length + 3);
        frame[payload.length + 3] = (byte) (crc >> 8);
        frame[payload.length + 4] = (byte) crc;
        return frame;
    }

    // ------------------------------------------------------------------ the dispenser

    private byte[] execute(byte[] command) {
        commands.add(text(command));
        if (command.length < 3 || command[0] != 'C') {
            return answer(false, command, "04");
        }
        char code = (char) command[1], parameter = (char) command[2];
        switch (code) {
            case '0':                                      // initialise: RESET hands the card out, HOME takes it in
                if (card != null) {
                    position = parameter == '2' ? Position.INSIDE : Position.GATE;
                }
                authenticated = false;
                return answer(true, command, null);
            case '1':                                      // sensor status
                return answer(true, command, null, sensors());
            case ':':                                      // front slot permitted (0) or prohibited (1)
                insertPermitted = parameter == '0';
                return answer(true, command, null, sensors());
            case '5':                                      // LED
                led = parameter;
                return answer(true, command, null);
            case '2':                                      // a card from the stacker
                if (stacker.isEmpty()) {
                    return answer(false, command, "A0");
                }
                if (card != null) {
                    return answer(false, command, "02");
                }
                card = stacker.poll();
                position = Position.INSIDE;
                return answer(true, command, null);
            case '3':                                      // to the gate (0) or into the bin (1)
                if (card == null) {
                    return answer(false, command, "02");
                }
                if (parameter == '0') {
                    position = Position.GATE;
                } else {
                    bin.add(card);
                    card = null;
                    position = Position.NONE;
                }
                return answer(true, command, null);
            case '@':                                      // to the IC/RF reader, from the gate too
                if (card == null) {
                    return answer(false, command, "02");
                }
                position = Position.READER;
                return answer(true, command, null);
            case 'Z':
                return mifare(command);
            default:
                return answer(false, command, "02");
        }
    }

    private byte[] mifare(byte[] command) {
        boolean atReader = position == Position.READER;
        switch ((char) command[2]) {
            case '0':                                      // activate: type, ATQA, UID
                if (!atReader) {
                    return answer(false, command, "64");
                }
                byte[] uid = bytes(card.uid);
                return answer(true, command, null, 'M', 0x04, 0x00, uid[0], uid[1], uid[2], uid[3]);
            case '1':                                      // deactivate
                authenticated = false;
                return answer(true, command, null);
            case '3':
                if (command.length > 11 && command[3] == 'L') {  // load a key into the reader
                    loadedKeys.put(command[4] + ":" + command[5], Arrays.copyOfRange(command, 6, 12));
                    return answer(true, command, null);
                }
                if (command.length > 5 && command[3] == 'A') {   // authenticate a sector with its loaded key
                    byte[] key = loadedKeys.get(command[4] + ":" + command[5]);
                    authenticated = atReader && key != null && Arrays.equals(key, card.keyA);
                    return authenticated ? answer(true, command, null) : answer(false, command, "64");
                }
                if (command.length > 4 && command[3] == 'R') {   // read a block
                    if (!authenticated || command[4] < 0 || command[4] > 63) {
                        return answer(false, command, "64");
                    }
                    byte[] block = card.blocks[command[4]];
                    byte[] data = new byte[17];
                    System.arraycopy(block, 0, data, 1, 16);
                    int[] values = new int[data.length];
                    for (int i = 0; i < data.length; i++) {
                        values[i] = data[i];
                    }
                    return answer(true, command, null, values);
                }
                return answer(false, command, "04");
            default:
                return answer(false, command, "04");
        }
    }

    private int sensors() {
        switch (position) {
            case GATE:
                return 0x01;
            case INSIDE:
                return 0x08;
            case READER:
                return 0x0C;
            default:
                return 0x00;
        }
    }

    /** P or N, the command's two bytes, the card's position ("00" none, "01" gate, "02" inside) or the error, data. */
    private byte[] answer(boolean positive, byte[] command, String error, int... data) {
        String status = positive ? (position == Position.NONE ? "00" : position == Position.GATE ? "01" : "02") : error;
        byte[] reply = new byte[5 + data.length];
        reply[0] = (byte) (positive ? 'P' : 'N');
        reply[1] = command[1];
        reply[2] = command[2];
        reply[3] = (byte) status.charAt(0);
        reply[4] = (byte) status.charAt(1);
        for (int i = 0; i < data.length; i++) {
            reply[5 + i] = (byte) data[i];
        }
        return reply;
    }

    private static String text(byte[] command) {
        StringBuilder text = new StringBuilder();
        for (byte b : command) {
            text.append(b >= 0x20 && b < 0x7F ? String.valueOf((char) b) : String.format("<%02X>", b & 0xFF));
        }
        return text.toString();
    }

    private static String hex(byte[] bytes, int offset, int length) {
        StringBuilder hex = new StringBuilder();
        for (int i = offset; i < offset + length; i++) {
            hex.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return hex.toString();
    }

    private static byte[] bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
