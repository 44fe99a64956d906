/*
 * Device stand-in: a USB smart card reader (CCID class 0x0B) with a slot for a contact card. It
 * answers the CCID bulk messages the app sends: PC_to_RDR_IccPowerOn (62) with RDR_to_PC_DataBlock
 * (80) carrying the inserted card's answer to reset, or, with the slot empty, the status "no card
 * present" and error ICC_MUTE (FE); other messages get "command not supported" (00).
 */
package standin;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.util.ArrayDeque;
import java.util.Deque;

public class SmartCardReader implements UsbConnectionShadow.Device {
    private final Deque<byte[]> toHost = new ArrayDeque<>();
    private byte[] atr;

    /** A reader on the kiosk's USB with the given ids and name, its slot empty. */
    public static SmartCardReader attach(Context context, String deviceName, int vendorId, int productId) {
        UsbDevice usb = UsbDevices.create(deviceName, vendorId, productId, null, UsbDevices.bulkInterface(0, 0x0B, 64));
        SmartCardReader reader = new SmartCardReader();
        UsbConnectionShadow.plug(usb, reader);
        UsbDevices.attach(context, usb, true);
        return reader;
    }

    /** A card in the slot; it answers a reset with this ATR. */
    public synchronized void insert(byte[] answerToReset) {
        atr = answerToReset.clone();
    }

    public synchronized void remove() {
        atr = null;
    }

    @Override
    public synchronized void bulkOut(byte[] message) {
        if (message.length < 10) {
            return;
        }
        byte slot = message[5], sequence = message[6];
        if ((message[0] & 0xFF) != 0x62) {
            toHost.add(dataBlock(slot, sequence, 0x40, 0x00, new byte[0]));
        } else if (atr == null) {
            toHost.add(dataBlock(slot, sequence, 0x42, 0xFE, new byte[0]));
        } else {
            toHost.add(dataBlock(slot, sequence, 0x00, 0x00, atr));
        }
    }

    @Override
    public synchronized byte[] bulkIn(int length) {
        return toHost.poll();
    }

    /** RDR_to_PC_DataBlock: 80, length (4 bytes, little endian), slot, sequence, status, error, chain, data. */
    private static byte[] dataBlock(byte slot, byte sequence, int status, int error, byte[] data) {
        byte[] block = new byte[10 + data.length];
        block[0] = (byte) 0x80;
        block[1] = (byte) data.length;
        block[2] = (byte) (data.length >> 8);
        block[5] = slot;
        block[6] = sequence;
        block[7] = (byte) status;
        block[8] = (byte) error;
        System.arraycopy(data, 0, block, 10, data.length);
        return block;
    }
}
