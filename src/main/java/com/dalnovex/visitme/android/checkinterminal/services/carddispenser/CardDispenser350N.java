/*
 * Sends one command frame at a time to a USB card dispenser and returns its reply. executeCommand
 * drops any open connection and calls OpenPort, which finds the device by serial number, takes
 * interface 0 with endpoints 1 (out) and 0 (in), and claims it. ExeCution then frames the payload
 * with a 0xF2 start byte, a two-byte big-endian length and a CRC-16 from GetCRC and calc_crc. It
 * expects an ACK packet and then a reply frame, and answers with its own ACK. Connection,
 * interface and endpoints are instance fields set by OpenPort and read by ExeCution, so ExeCution
 * must run after a successful OpenPort.
 */
package com.dalnovex.visitme.android.checkinterminal.services.carddispenser;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;

import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.exceptions.CardDispenserException;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.usb.CardDispenserUSBHandler;

import java.nio.ByteBuffer;

public class CardDispenser350N implements CardDispenser {

    /**
     * Stays null unless the settings carry a non-empty serial number; this value is what OpenPort
     * hands to the USB lookup.
     */
    private String usbSerialNumber;
    private UsbDevice myUsbDevice;
    /**
     * Static, so every instance shares one manager; each OpenPort call overwrites it.
     */
    private static UsbManager myUsbManager = null;
    private UsbInterface myInterface;
    /**
     * Non-null only while interface 0 is claimed; executeCommand releases and closes it before
     * each new open.
     */
    private UsbDeviceConnection myDeviceConnection;
    private UsbEndpoint epOut;
    private UsbEndpoint epIn;

    private CardDispenserSettings settings;
    private Context context;

    /**
     * Action of the broadcast PendingIntent that openDevice passes with its permission request.
     */
    static final String ACTION_USB_PERMISSION_CARD_DISPENSER = "com.android.carddispenser.USB_PERMISSION";

    public CardDispenser350N(Context context, CardDispenserSettings settings) {
        this.myUsbDevice = null;

        this.context = context;
        this.settings = settings;
        if (settings != null && !TextUtils.isEmpty(settings.getSerialNumber())) {
            this.usbSerialNumber = settings.getSerialNumber();
        }
    }

    @Override
    public CardDispenserSettings getSettings() {
        return settings;
    }

    @Override
    public void allowInsertCard() throws CardDispenserException {

    }

    @Override
    public void blockInsertCard() throws CardDispenserException {

    }

    @Override
    public void captureCard() throws CardDispenserException {

    }

    @Override
    public void ejectCardToFront() throws CardDispenserException {

    }

    @Override
    public void getCardFromStacker() throws CardDispenserException {

    }

    @Override
    public void moveCardToIcc() throws CardDispenserException {

    }

    @Override
    public void moveCardToHomePosition() throws CardDispenserException {

    }

    @Override
    public byte[] executeCommand(byte[] data) {

        // The reply payload lands at the start of this 300-byte array and the caller receives the
        // whole array; the reply length that ExeCution writes into recvLen[0] is not returned with
        // it.
        byte[] recieve = new byte[300];
        // ExeCution reads or writes only element 0 of each length array.
        int[] sendLen = new int[]{data.length, 0};
        byte[] sendData = data;
        int[] recvLen = new int[]{0, 0};

        // Any connection left from an earlier call is released and closed first, so OpenPort
        // always claims the interface anew.
        if (this.myDeviceConnection != null) {
            this.myDeviceConnection.releaseInterface(this.myInterface);
            this.myDeviceConnection.close();
            this.myDeviceConnection = null;
        }
        // Any non-zero OpenPort code becomes a null result: device missing, no interface, no
        // endpoints, no permission, or a failed claim. The same happens for any non-zero ExeCution
        // code below.
        if (this.OpenPort() != 0) {
            return null;
        }

        int nRet = this.ExeCution(sendLen, sendData, recvLen, recieve);

        if (nRet != 0) {
            return null;
        }

        return recieve;
    }

    @Override
    public void resetDevice() throws CardDispenserException {

    }

    @Override
    public boolean wasCardInserted(Context context) throws CardDispenserException {
        return false;
    }

    @Override
    public boolean wasCardTaken(Context context) throws CardDispenserException {
        return false;
    }

    @Override
    public boolean readyToActivateInserCard(Context context) throws CardDispenserException {
        return false;
    }

    @Override
    public boolean isCardAtReaderPosition(Context context) throws CardDispenserException {
        return false;
    }

    @Override
    public String readMagneticCardTrack1(int track1) {
        return null;
    }

    @Override
    public String readMagneticCardTrack2(int track2) {
        return null;
    }

    @Override
    public String readMagneticCardTrack3(int track3) {
        return null;
    }

    @Override
    public String readMifareCard() throws CardDispenserException {
        return null;
    }

    @Override
    public String writeMagneticCardTrack1(int track1, String data) {
        return null;
    }

    @Override
    public String writeMagneticCardTrack2(int track2, String data) {
        return null;
    }

    @Override
    public String writeMagneticCardTrack3(int track3, String data) {
        return null;
    }

    @Override
    public void ledOn() throws CardDispenserException {

    }

    @Override
    public void ledOff() throws CardDispenserException {

    }

    @Override
    public void ledRed() throws CardDispenserException {

    }

    /**
     * Runs one request/reply exchange and returns 0 or a negative step code from -1 to -7.
     * Payloads longer than 295 bytes overflow the 300-byte send buffer, and put throws
     * BufferOverflowException.
     */
    public int ExeCution(int nSendLen[], byte[] sendData, int nRecvLen[], byte[] recvData) {
        int i;
        int nRet;

        byte[] recvBuffer = new byte[300];
        int sendBufferLen = 300;
        int nCount;

        ByteBuffer sendBuffer = ByteBuffer.allocate(sendBufferLen);

        // frame: STX, length (2 bytes), payload, CRC (2 bytes)
        sendBuffer.put((byte) 0xF2);
        // Length goes high byte first: a 300-byte payload gives 0x01 then 0x2C.
        sendBuffer.put((byte) (nSendLen[0] / 256));
        sendBuffer.put((byte) (nSendLen[0] % 256));
        for (i = 0; i < nSendLen[0]; i++) {
            sendBuffer.put(sendData[i]);
        }

        // The CRC covers the start byte, both length bytes and the payload, that is nSendLen[0] +
        // 3 bytes. It is appended high byte first, and the masks keep only the low 16 bits of the
        // unmasked calc_crc value.
        nRet = GetCRC(sendBuffer.array(), nSendLen[0] + 3);
        sendBuffer.put((byte) ((nRet >> 8) & 0xFF));
        sendBuffer.put((byte) (nRet & 0xFF));

        // Sends the whole frame, payload plus 5 framing bytes, in one bulk write that waits up to
        // 5 s.
        nRet = this.myDeviceConnection.bulkTransfer(epOut, sendBuffer.array(), nSendLen[0] + 5, 5000);
        if (nRet < 0) {
            return -1; // write fail
        }


        // The first read must start with the ACK byte 0x06; each read takes at most one max-size
        // packet and waits up to 10 s.
        nRet = this.myDeviceConnection.bulkTransfer(epIn, recvBuffer, epIn.getMaxPacketSize(), 10000);
        if (nRet < 0) {
            return -2;
        }
        if (recvBuffer[0] != 0x06) {
            return -3; // not ACK
        }
        // The second read puts the reply frame into the same buffer, overwriting the ACK packet.
        nRet = this.myDeviceConnection.bulkTransfer(epIn, recvBuffer, epIn.getMaxPacketSize(), 10000);
        if (nRet < 0) {
            return -4; // read fail 2
        }

        if (recvBuffer[0] != (byte) 0xF2) {
            return -5; // STX fail
        }

        // The reply length is big-endian in bytes 1 and 2: 0x00, 0x05 means 5 payload bytes at
        // offsets 3 to 7.
        nCount = (recvBuffer[1] & 0xFF) * 256 + (recvBuffer[2] & 0xFF);

        // Rejects a length larger than the bytes actually read minus the 3 header bytes, or larger
        // than the caller's buffer.
        if (nCount + 3 > nRet || nCount > recvData.length) {
            return -6; // length fail
        }

        nRecvLen[0] = nCount;

        for (i = 0; i < nCount; i++) {
            recvData[i] = recvBuffer[i + 3];
        }

        sendBuffer.clear();

        // Acknowledges the reply with the two bytes 0x06 0x00, reusing the cleared send buffer.
        sendBuffer.put((byte) 0x06);

        sendBuffer.put((byte) 0x00);

        nRet = this.myDeviceConnection.bulkTransfer(epOut, sendBuffer.array(), 2, 5000);
        if (nRet < 0) {
            return -7;
        }

        return 0;
    }

    /**
     * Runs calc_crc over the first len bytes, starting from 0. Bytes are sign-extended when
     * widened, but (byte) 0x80 yields the same low 16 bits as 0x80 because calc_crc only tests bit
     * 15.
     */
    public int GetCRC(byte[] stream, int len) {
        int i;
        byte data;
        int crc;

        crc = 0;

        for (i = 0; i < len; i++) {
            data = stream[i];
            crc = calc_crc(crc, data);

        }
        return crc;
    }

    /**
     * Returns 0 when connected, -1 when no matching device is found, -2 when the device has no
     * interface, -3 when endpoints cannot be assigned, and -4 when opening or claiming fails.
     */
    public int OpenPort() {

        int nRet;

        myUsbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);

        myUsbDevice = CardDispenserUSBHandler.getUsbCardDispenserDevice(myUsbManager, usbSerialNumber);
        if (myUsbDevice == null) {
            return -1;
        }

        if ((nRet = findInterface()) < 0) {
            return nRet;
        }
        if (assignEndpoint() < 0) {
            return -3;
        }
        if (openDevice() < 0) {
            return -4;
        }
        return 0;
    }

    private int findInterface() {
        if (myUsbDevice != null) {
            if (myUsbDevice.getInterfaceCount() > 0) {
                // Always takes the first interface, whatever its class.
                myInterface = myUsbDevice.getInterface(0);
            } else {
                return -2; // could not find iface
            }
        } else {
            return -3; // could not find device
        }
        return 0;
    }

    private int assignEndpoint() {
        if (myInterface != null) {
            // Endpoints are picked by index, not by direction: index 1 is used for writes and
            // index 0 for reads.
            if (myInterface.getEndpoint(1) != null) {
                epOut = myInterface.getEndpoint(1);
            } else {
                return -1; // could not find endpointout
            }
            if (myInterface.getEndpoint(0) != null) {
                epIn = myInterface.getEndpoint(0);
            } else {
                return -1; // could not find endpointin
            }
        }
        return 0;
    }

    private int openDevice() {
        if (myInterface != null) {
            UsbDeviceConnection connection = null;
            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(this.context.getApplicationContext(), 0, new Intent(ACTION_USB_PERMISSION_CARD_DISPENSER), 0);
            // Permission requests complete asynchronously through the broadcast, so hasPermission
            // can still be false on a first call. Then no connection is opened and -1 is returned;
            // a later call, after permission is granted, can succeed.
            myUsbManager.requestPermission(myUsbDevice, mPermissionIntent);
            if (myUsbManager.hasPermission(myUsbDevice)) {
                connection = myUsbManager.openDevice(myUsbDevice);

            }
            if (connection == null) {
                return -1; // could not connect to device
            }
            // force=true detaches any kernel driver bound to the interface; on failure the
            // connection is closed before returning so it is not left open.
            if (connection.claimInterface(myInterface, true)) {
                myDeviceConnection = connection;
            } else {
                connection.close();
                return -2; // could not claim interface
            }
        } else {
            return -3; // no interface
        }
        return 0;
    }


    /**
     * One MSB-first CRC-16 step with polynomial 0x1021. The byte is moved to bits 8-15, and each
     * of 8 rounds shifts crc left, xoring 0x1021 when bit 15 of data and crc differ. The result is
     * never masked, so higher bits pile up: calc_crc(0, 0x80) returns 0x89188, of which 0x9188 is
     * used.
     */
    public int calc_crc(int crc, int data_) {
        int i;
        int data;

        data = (int) data_;
        data <<= 8;
        for (i = 8; i > 0; i--) {
            if (((data ^ crc) & 0x8000) > 0) {
                crc = ((crc << 1) ^ 0x1021);
            } else {
                crc <<= 1;
            }
            data <<= 1;
        }
        return crc;
    }
}
