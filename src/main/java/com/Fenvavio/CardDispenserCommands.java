/*
 * Drives a USB card dispenser by turning command names into short ASCII payloads, wrapping each in
 * a frame with a length and a CRC, and exchanging it over bulk endpoints. executeCommand is the
 * entry point that the higher-level sequences use. It calls OpenPort to find the device by vendor
 * and product ID, take interface 0, pick the endpoints, request permission and claim the
 * interface. It then calls ExeCution for the send, ACK, response and ACK exchange, and finally
 * releases and closes the connection. The manager, device, interface, endpoints and connection are
 * shared fields, so ExeCution works only between a successful OpenPort and the close that follows
 * it.
 */
package com.Fenvavio;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.HashMap;

/**
 * This class performs card dispense operations over USB.
 */
public class CardDispenserCommands {

    // Vendor ID and Product ID of the card dispenser
    private final int VendorID = 9176;
    private final int ProductID = 1425;
    private UsbInterface myInterface;
    private UsbDevice myUsbDevice;
    private UsbManager myUsbManager;
    /**
     * Non-null only between a successful openDevice and the close in executeCommand; ExeCution
     * uses it without a null check.
     */
    private UsbDeviceConnection myDeviceConnection;
    /**
     * assignEndpoint sets epIn from endpoint 0 and epOut from endpoint 1 of interface 0.
     */
    private UsbEndpoint epIn;
    private UsbEndpoint epOut;
    int CpuCardType;
    private Context context;

    public CardDispenserCommands(Context context) {
        this.context = context;
    }

    /**
     * Activates the outside reading of cards: resets the reader, switches the green LED on
     * and enables card insertion.
     */
    public void activateOutsideReading() {
        // Each step goes through executeCommand, so every command opens and closes its own USB
        // connection, in this order.
        executeCommand("reset_reader");
        executeCommand("led_off");
        executeCommand("led_green_on");
        executeCommand("enable_card_in");
    }

    /**
     * Takes a card from the stack and ejects it to the front of the machine.
     */
    public void giveCardToTheFront() {
        // After the reset and the LED steps, the card is taken with the rear-box payload and then
        // ejected, each in a separate open-send-close cycle.
        executeCommand("reset_reader");
        executeCommand("led_off");
        executeCommand("led_green_flash_on");
        executeCommand("get_card_from_stack_1");
        executeCommand("eject_card_to_front");
    }


    public void initCommunication()
    {
    }

    public byte[] resetReader() {
        // Sent as ASCII bytes; ExeCution adds the 0xF2 header, two length bytes and two CRC bytes,
        // so this 16-byte command goes out as a 21-byte frame.
        byte[] CmdResetReader = {'C', '0', '0', '3', '2', '4', '1', '0', '2', '0', '0', '0', '0', '0', '0', '0'};
        return CmdResetReader;
    }

    private byte[] getSensorStatus() {
        byte[] CmdDevStatus2 = {'C', '1', '1'};
        return CmdDevStatus2;
    }

    public byte[] switchLedOff() {
        byte[] CmdLedOff = {'C', '5', '0'};
        return CmdLedOff;
    }

    public byte[] switchLedGreenFlashOn() {
        // The same three leading characters as switchLedGreenOn, followed by two raw bytes with
        // value 1 rather than the character '1'.
        byte[] CmdLedGreenFlashOn = {'C', '5', '1', 1, 1};
        return CmdLedGreenFlashOn;
    }

    public byte[] switchLedGreenOn() {
        byte[] CmdLedGreenOn = {'C', '5', '1'};
        return CmdLedGreenOn;
    }

    public byte[] switchLedRedOn() {
        byte[] CmdLedRedOn = {'C', '5', '2'};
        return CmdLedRedOn;
    }

    public byte[] switchLedOrangeOn() {
        byte[] CmdLedOrangeOn = {'C', '5', '3'};
        return CmdLedOrangeOn;
    }

    public byte[] getCardFromRearBox() {
        byte[] CmdGetCardFromRearBox = {'C', '2', '2', '1'};
        return CmdGetCardFromRearBox;
    }

    public byte[] getCardFromFront() {
        byte[] CmdGetCardFromFront = {'C', '2', '2', '1'};
        return CmdGetCardFromFront;
    }

    public byte[] cardEject() {
        byte[] CmdCardEject = {'C', '3', '0'};
        return CmdCardEject;
    }

    public byte[] enableCardIn() {
        // The third byte selects enable ('0') or disable ('1'), as disableCardIn shows.
        byte[] CmdEnableCardIn = {'C', ':', '0'};
        return CmdEnableCardIn;
    }

    public byte[] disableCardIn() {
        byte[] CmdDisableCardIn = {'C', ':', '1'};
        return CmdDisableCardIn;
    }

    public byte[] readMagneticTrack1() {
        // The third character is the track digit; the payloads for tracks 2 and 3 differ only
        // there.
        byte[] CmdReadMagneticTrack1 = {'C', '6', '1'};
        return CmdReadMagneticTrack1;
    }

    public byte[] readMagneticTrack2() {
        byte[] CmdReadMagneticTrack2 = {'C', '6', '2'};
        return CmdReadMagneticTrack2;
    }

    public byte[] readMagneticTrack3() {
        byte[] CmdReadMagneticTrack3 = {'C', '6', '3'};
        return CmdReadMagneticTrack3;
    }

    public boolean cardInserted() {
        byte[] buffer = executeCommand("device_status_2");
        // Returns false only when executeCommand gives null; any delivered reply yields true,
        // whatever its content.
        if (buffer == null) {
            return false;
        }
        Crt.getHex(buffer);
        if (buffer[0] == 'P') {
            Log.i("", "success");

            // Byte 5 of the reply payload is read as a bit field; as a Java byte it is
            // sign-extended, so values 0x80 and above become negative ints.
            int iStatus = buffer[5];

            // Tests bits 0 to 8 in turn; for example, iStatus 0x05 has only bits 0 and 2 set.
            statusActive(iStatus, 0);
            statusActive(iStatus, 1);
            statusActive(iStatus, 2);
            statusActive(iStatus, 3);
            statusActive(iStatus, 4);
            statusActive(iStatus, 5);
            statusActive(iStatus, 6);
            statusActive(iStatus, 7);
            statusActive(iStatus, 8);
        }
        return true;
    }


    /**
     * Opens the port on every call. Returns the 300-byte reply buffer, with the response starting
     * at index 0, or null if the port cannot be opened or on any transfer error.
     */
    public byte[] executeCommand(String commandName)
    {
        int ret;
        byte[] sendCommand = null;

        // The port is reopened on every call, so each command repeats enumeration, the permission
        // request and the interface claim.
        if (OpenPort() != 0) {
            return null;
        }

        byte[] buffer = new byte[300];

        // Single-element arrays serve as out-parameters: ExeCution writes the received payload
        // length into recvLen[0].
        int[] recvLen = new int[2];
        recvLen[0] = 0;

        if (commandName.equals("get_card_from_stack_1")) {
            sendCommand = getCardFromRearBox();
        } else if (commandName.equals("eject_card_to_front")) {
            sendCommand = cardEject();
        } else if (commandName.equals("led_green_on")) {
            sendCommand = switchLedGreenOn();
        } else if (commandName.equals("led_green_flash_on")) {
            sendCommand = switchLedGreenFlashOn();
        } else if (commandName.equals("led_off")) {
            sendCommand = switchLedOff();
        } else if (commandName.equals("reset_reader")) {
            sendCommand = resetReader();
        } else if (commandName.equals("enable_card_in")) {
            sendCommand = enableCardIn();
        } else if (commandName.equals("disable_card_in")) {
            sendCommand = disableCardIn();
        } else if (commandName.equals("device_status_2")) {
            sendCommand = getSensorStatus();
        }

        int[] sendLen = new int[2];
        // ExeCution reads only index 0 as the payload length.
        sendLen[0] = sendCommand.length;
        sendLen[1] = 0;

        ret = ExeCution(sendLen, sendCommand, recvLen, buffer);
        // Released and closed whatever ExeCution returned, so the next command has to go through
        // OpenPort again.
        myDeviceConnection.releaseInterface(myInterface);
        myDeviceConnection.close();
        myDeviceConnection = null;
        // A return of 0 counts as delivered even when byte 0 is not 'P'; the buffer is returned in
        // both cases, so callers must check byte 0 themselves.
        if (ret == 0) {
            if (buffer[0] == 'P') {
                Crt.getHex(buffer);
                Log.i("", "success");
            } else {
                Log.e("", "something wrong");
            }
            return buffer;
        }else{
            return null;
        }
    }

    /**
     * Runs one framed exchange and returns 0, or a negative code for the step that failed: -1
     * send, -2 ACK read, -3 missing ACK byte, -4 response read, -5 bad start byte, -6 oversized
     * length, -7 final ACK.
     */
    public int ExeCution(int[] SendLen, byte[] SendCommand, int[] RecvLen, byte[] RecvResponse) {
        int ret;
        int iCrc;

        byte[] sTxSendCommand = new byte[300];
        byte[] RecvBuf = new byte[300];

        // Frame layout is 0xF2, length high byte, length low byte, payload, CRC high byte, CRC low
        // byte. For the 3-byte "C50" payload that makes 8 bytes, with the CRC covering the first
        // 6.
        sTxSendCommand[0] = (byte) 0xF2;
        sTxSendCommand[1] = (byte) (SendLen[0] / 256);
        sTxSendCommand[2] = (byte) (SendLen[0] % 256);
        int i;
        for (i = 0; i < SendLen[0]; i++) {
            sTxSendCommand[i + 3] = SendCommand[i];
        }
        iCrc = GetCRC(sTxSendCommand, SendLen[0] + 3);

        sTxSendCommand[SendLen[0] + 3] = (byte) ((iCrc >> 8) & 0xFF);
        sTxSendCommand[SendLen[0] + 4] = (byte) (iCrc & 0xFF);

        ret = this.myDeviceConnection.bulkTransfer(epOut, sTxSendCommand, SendLen[0] + 5, 5000);
        if (ret < 0) {
            return -1;
        }

        // The device first answers with a packet whose first byte must be 0x06 (ACK); a second
        // read then carries the framed response.
        ret = this.myDeviceConnection.bulkTransfer(epIn, RecvBuf, epIn.getMaxPacketSize(), 10000);
        if (ret < 0) {
            return -2;
        }

        if (RecvBuf[0] != 0x06) {
            return -3;
        }

        // Only one packet of at most the endpoint's max packet size is read for the response.
        ret = this.myDeviceConnection.bulkTransfer(epIn, RecvBuf, epIn.getMaxPacketSize(), 10000);
        if (ret < 0) {
            return -4;
        }

        if (RecvBuf[0] != (byte) 0xF2) {
            return -5;
        }

        // Big-endian 16-bit length; the 0xFF masks stop negative bytes from going negative. For
        // example, 0x01 0x2C gives 300, which exceeds the 297 bytes that follow the header and
        // yields -6.
        int iRecvLen = (RecvBuf[1] & 0xFF) * 256 + (RecvBuf[2] & 0xFF);

        if (iRecvLen > RecvBuf.length - 3 || iRecvLen > RecvResponse.length) {
            return -6;
        }

        RecvLen[0] = iRecvLen;
        // Copies only the payload, skipping the three header bytes; the trailing CRC bytes stay in
        // RecvBuf.
        for (i = 0; i < iRecvLen; i++) {
            RecvResponse[i] = RecvBuf[i + 3];
        }

        //send ack
        sTxSendCommand[0] = 0x06;
        // Reuses the transmit buffer to send the two bytes 0x06 and 0x00; if this fails (-7),
        // RecvResponse has already been filled.
        sTxSendCommand[1] = 0;
        ret = this.myDeviceConnection.bulkTransfer(epOut, sTxSendCommand, 2, 5000);
        if (ret < 0) {
            return -7;
        }

        return 0;

    }



    /**
     * Folds the first len bytes through calc_crc, starting from 0; ExeCution passes payload length
     * + 3 so the header is included.
     */
    public int GetCRC(byte[] data, int len) {
        int iCrc, j;

        iCrc = 0;
        for (j = 0; j < len; j++) {
            iCrc = calc_crc(iCrc, data[j]);
        }
        return (iCrc);
    }


    /**
     * Returns 0 when ready; -1 for no USB manager or no matching device, -2 or -3 passed straight
     * from findInterface, -3 from assignEndpoint, and -4 when permission, opening or claiming
     * fails, so -3 can mean either the interface or the endpoints.
     */
    public int OpenPort() {

        int ret = 0;

        myUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        ret = enumerateDevice();
        if (ret < 0) {
            return -1;
        }

        ret = findInterface();
        if (ret < 0) {
            return ret;
        }

        ret = assignEndpoint();
        if (ret < 0) {
            return -3;
        }

        ret = openDevice();
        if (ret < 0) {
            return -4;
        }

        return 0;
    }


    private int enumerateDevice() {
        if (myUsbManager == null) {
            return -1;
        }

        HashMap<String, UsbDevice> deviceList = myUsbManager.getDeviceList();

        // Takes the first device whose vendor and product IDs both match; returns -2 when devices
        // exist but none match and -3 when none are attached. A device found by an earlier call
        // stays in myUsbDevice after a later search fails.
        if (!deviceList.isEmpty()) {
            StringBuffer sb = new StringBuffer();
            for (UsbDevice device : deviceList.values()) {
                sb.append(device.toString());
                sb.append("\n");
                if ((device.getVendorId() == VendorID) && (device.getProductId() == ProductID)) {
                    myUsbDevice = device;
                    return 0;
                }
            }
            return -2;
        }else {
            return -3;
        }
    }

    private int findInterface() {
        if (myUsbDevice != null) {
            if (myUsbDevice.getInterfaceCount() > 0) {
                // Always uses interface 0 of the matched device.
                myInterface = myUsbDevice.getInterface(0);
            } else {
                return -2;
            }
        } else {
            return -3;
        }
        return 0;
    }


    private int assignEndpoint() {
        if (myInterface != null) {
            // Endpoint 1 becomes OUT and endpoint 0 becomes IN; when myInterface is null nothing
            // is assigned and 0 is still returned.
            if (myInterface.getEndpoint(1) == null) {
                return -1;
            }
            epOut = myInterface.getEndpoint(1);
            if (myInterface.getEndpoint(0) == null) {
                return -1;
            }
            epIn = myInterface.getEndpoint(0);
        }
        return 0;
    }


    private int openDevice() {
        if (myInterface != null) {
            UsbDeviceConnection connection = null;
            // Permission is requested on every open and checked right afterwards; while it is not
            // granted, the connection stays null and -1 results.
            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, new Intent("Request Card Dispenser Permission"), 0);
            myUsbManager.requestPermission(myUsbDevice, mPermissionIntent);
            if (myUsbManager.hasPermission(myUsbDevice)) {
                connection = myUsbManager.openDevice(myUsbDevice);
            }

            if (connection != null) {
                // Claims with force set to true, which detaches any kernel driver; on failure the
                // connection is closed before returning -2.
                if (connection.claimInterface(myInterface, true)) {
                    myDeviceConnection = connection;
                } else {
                    connection.close();
                    return -2;
                }
            } else {
                return -1;
            }

        } else {
            return -3;
        }
        return 0;
    }


    // Checks whether bit number exp is set in iStatus
    public boolean statusActive(int iStatus, double exp) {
        // 2 raised to exp as an int; exp 3 gives 8, so iStatus 0x0A (binary 1010) gives true.
        int value = (int) Math.pow(2.0, exp);
        return (iStatus & value) == value;
    }

    /**
     * Bitwise CRC with polynomial 0x1021, most significant bit first and starting from the crc
     * passed in. The data byte is shifted into bits 8 to 15, and in each of eight rounds bit 15 of
     * crc and data is compared; when they differ, crc is shifted and XORed with the polynomial.
     * Bits above 15 only build up above that bit and never affect the lower ones, and ExeCution
     * keeps only bits 0 to 15.
     */
    public int calc_crc(int crc, int data) {
        int i;
        data <<= 8;
        for (i = 8; i > 0; i--) {
            if (((crc ^ data) & 0x8000) > 0) {
                crc = (crc << 1) ^ 0x1021;
            } else {
                crc <<= 1;
            }
            data <<= 1;
        }
        return (crc);
    }
}
