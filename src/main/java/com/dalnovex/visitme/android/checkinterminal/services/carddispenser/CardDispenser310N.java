/*
 * Drives a USB card dispenser from Android by sending framed commands and reading framed replies.
 * executeCommand calls OpenPort on every use (find the device by serial number, take interface 0,
 * pick endpoint 1 for output and 0 for input, then open and claim the connection) and then calls
 * ExeCution, which wraps the payload as 0xF2, a two-byte length, the payload and a two-byte CRC,
 * waits for a 0x06 acknowledgement, reads the reply frame and acknowledges it. The movement, LED,
 * sensor and Mifare operations each build a command object with this dispenser and the context and
 * execute it. readMifareCard keeps the cardAt4P flag between calls, so the insert check is skipped
 * until a read finishes.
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
import android.util.Log;

import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n310.general.PermitCardInCommand;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n310.general.ProhibitCardInCommand;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n310.general.ResetDeviceCommand;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n310.general.SensorStatusCommand;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n310.led.LedGreenCommand;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n310.led.LedOffCommand;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n310.led.LedRedCommand;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n310.mifare.ActivateMifare;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n310.mifare.DeactivateMifare;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n310.mifare.ReadSectorMifare;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n310.mifare.ValidateKeyMifare;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n310.movement.CardEjectToFront;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n310.movement.CardFromStackerCommand;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n310.movement.CardToBinCommand;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n310.movement.CardToIccCommand;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n310.movement.HomeCardCommand;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.exceptions.CardDispenserException;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.usb.CardDispenserUSBHandler;

public class CardDispenser310N implements CardDispenser {
    /**
     * Action of the broadcast PendingIntent that openDevice passes to
     * UsbManager.requestPermission.
     */
    static final String ACTION_USB_PERMISSION_CARD_DISPENSER = "com.android.carddispenser.USB_PERMISSION";
    private CardDispenserSettings settings;
    private Context context;

    /**
     * Field initializers run before this body, so usbSerialNumber starts as "" and is replaced
     * only when the settings give a non-empty serial number.
     */
    public CardDispenser310N(Context context, CardDispenserSettings settings) {
        this.context = context;
        this.settings = settings;

        if (settings != null && !TextUtils.isEmpty(settings.getSerialNumber())) {
            usbSerialNumber = settings.getSerialNumber();
        }
    }

    @Override
    public CardDispenserSettings getSettings() {
        return settings;
    }

    @Override
    public byte[] executeCommand(byte[] data) {
        // Stays null and is returned as null when the port cannot be opened or the exchange
        // returns a non-zero status.
        byte[] response = null;

        CardDispenserFactory.getHex(data);

        // The port is opened again for every command; openDevice closes any earlier connection
        // before it opens a new one.
        int openPortStatus = OpenPort();
        if (openPortStatus == 0) {
            // One-element arrays let ExeCution take the payload length and hand back the received
            // length; the received length in o_size is not passed on, so callers get the whole
            // 300-byte buffer with the payload at the start.
            int[] i_size = new int[1];
            int[] o_size = new int[1];
            response = new byte[300];

            i_size[0] = data.length;

            int executionstatus = ExeCution(i_size, data, o_size, response);
            if (executionstatus == 0) {
                // Both branches return the reply; a first byte of 0x50 only decides whether
                // success or an error is logged.
                if (response[0] == 0x50) {
                    CardDispenserFactory.getHex(response);
                    Log.i("", "success");
                    return response;
                }
                else {
                    CardDispenserFactory.getHex(response);
                    Log.e("", "something wrong");
                    return response;
                }
            }
        }
        return null;
    }

    /**
     * Card dispenser USB
     *
     */
    private static UsbManager myUsbManager = null;
    private UsbDevice myUsbDevice = null;
    private UsbInterface myInterface = null;
    private UsbEndpoint epOut;
    private UsbEndpoint epIn;
    private UsbDeviceConnection myDeviceConnection;
    private String usbSerialNumber = "";
    /**
     * Set once readMifareCard has seen an inserted card and cleared only after a full read, so
     * later polls skip wasCardInserted while a card is being handled.
     */
    private boolean cardAt4P = false;

    /**
     * Needs OpenPort to have set myDeviceConnection, epOut and epIn. For a 3-byte payload,
     * Tx_Length is 8 and the frame is F2 00 03, the three payload bytes, then the CRC high and low
     * bytes. The CRC covers the header and the payload. The payload can be at most 295 bytes, so
     * the frame fits the 300-byte buffer. The result is 0 on success, or a negative code from -1
     * to -7 that marks the step that failed.
     */
    public int ExeCution(int[] i_size, byte[] i_buffer, int[] o_size, byte[] o_buffer) {
        // ***********************************************************
        byte[] iReadBuff = new byte[300];
        byte[] Ack = new byte[300];
        int status;
        int Tx_Length = i_size[0] + 5;
        Ack[0] = (byte) 0xF2;
        // The length is split big-endian; a 260-byte payload gives 0x01 and 0x04.
        Ack[1] = (byte) (i_size[0] / 256);
        Ack[2] = (byte) (i_size[0] % 256);
        for (int i = 0; i < i_size[0]; i++)
            Ack[3 + i] = i_buffer[i];
        status = CardDispenserFactory.GetCRC(Ack, i_size[0] + 3);
        Ack[3 + i_size[0]] = (byte) ((status >> 8) & 0xFF);
        Ack[4 + i_size[0]] = (byte) (status & 0xFF);
        // ***********************************************************
        status = myDeviceConnection.bulkTransfer(epOut, Ack,
                Tx_Length, 5000);
        if (status < 0) {
            return (-1);
        }

        // Reads a single packet of at most the endpoint's maximum size; the device must answer
        // first with 0x06, or the exchange stops with -3.
        status = myDeviceConnection.bulkTransfer(epIn, iReadBuff,
                epIn.getMaxPacketSize(), 10000);
        if (status < 0) {
            return (-2);
        }

        if (iReadBuff[0] == 0x06) {
            // ACK
        } else {
            return (-3);
        }

        // ***********************************************************
        status = myDeviceConnection.bulkTransfer(epIn, iReadBuff,
                epIn.getMaxPacketSize(), 10000);
        if (status < 0) {
            return (-4);
        }

        if (iReadBuff[0] != (byte) 0xF2) {
            return (-5);
        }
        // Length from the two big-endian header bytes: 0x00 0x12 gives 18 bytes of payload, which
        // are copied from index 3 onward.
        int Rx_Tolal = (iReadBuff[1] & 0xFF) * 256 + (iReadBuff[2] & 0xFF);
        // Rejects lengths that would read past iReadBuff (at most 297 after the 3-byte header) or
        // overrun the caller's buffer.
        if (status < 0 || Rx_Tolal > iReadBuff.length - 3 || Rx_Tolal > o_buffer.length) {
            return (-6);
        }

        o_size[0] = Rx_Tolal;
        for (int i = 0; i < Rx_Tolal; i++) {
            o_buffer[i] = iReadBuff[3 + i];
        }

        // Acknowledges the reply with 0x06; two bytes are sent, the second being 0.
        Ack[0] = 6;
        Ack[1] = 0;
        status = myDeviceConnection.bulkTransfer(epOut, Ack,
                2, 5000);
        if (status < 0) {
            return (-7);
        }

        return (0);
    }

    /**
     * Also stores the UsbManager in the static field, which openDevice needs. Returns 0 on
     * success, -1 if no device matches the serial number, -2 or -3 from findInterface, -3 when
     * endpoints cannot be assigned and -4 when the connection cannot be opened or claimed.
     */
    public int OpenPort() {
        // find card dispenser device
        myUsbDevice = CardDispenserUSBHandler.getUsbCardDispenserDevice(myUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE), usbSerialNumber);
        if (null == myUsbDevice) {
            // card dispenser usb not detected
            return -1;
        }

        // internal card dispenser usb interface
        int status = findInterface();
        if (status < 0) {
            return status;
        }

        status = assignEndpoint();
        if (status < 0) {
            return -3;
        }

        status = openDevice();
        if (status < 0) {
            return -4;
        }


        return 0;
    }

    private int findInterface() {
        // **************************************************************************
        // *** Function: 	Find interface from Device which your Application Expected
        // *** Return:
        // ***		0 - Success
        // ***		-2 - Device InterfaceCount Less than 1
        // ***		-3 - myUsbDevice is null
        // **************************************************************************

        if (myUsbDevice != null) {
            // Only the first interface of the device is used.
            if (myUsbDevice.getInterfaceCount() > 0) {
                myInterface = myUsbDevice.getInterface(0);
            } else {
                return (-2);
            }
        } else {
            return (-3);
        }

        return (0);
    }

    /**
     * Assumes the interface keeps its bulk OUT endpoint at index 1 and its bulk IN endpoint at
     * index 0; ExeCution writes to epOut and reads from epIn.
     */
    private int assignEndpoint() {
        // ***************************************************************************
        // *** Function : Assign Device's Endpoint for BULK IN/OUT
        // *** Return:
        // ***		0 - Success
        // ***		-1 - Endpoint missing
        // **************************************************************************

        if (myInterface != null) {
            // Assign endpoint for communication
            if (myInterface.getEndpoint(1) != null) {
                // Assign OutEndpoint
                epOut = myInterface.getEndpoint(1);
            } else {
                return (-1);
            }
            if (myInterface.getEndpoint(0) != null) {
                // Assign InEndpoint
                epIn = myInterface.getEndpoint(0);
            } else {
                return (-1);
            }
        }
        return (0);
    }

    /**
     * Returns 0 when a claimed connection is stored, -1 when permission is missing or openDevice
     * yields null, -2 when the claim fails and -3 when there is no interface.
     */
    private int openDevice() {
        UsbDeviceConnection tmpDevice;
        PendingIntent permissionIntent;
        if (myInterface != null) {
            // **** Create UsbDeviceConnection
            tmpDevice = null;

            permissionIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, new Intent(ACTION_USB_PERMISSION_CARD_DISPENSER), 0);
            // requestPermission is asynchronous, so on a first run hasPermission is usually still
            // false and the call returns -1; once the user grants access, a later command opens
            // the device.
            myUsbManager.requestPermission(myUsbDevice, permissionIntent);

            if (myUsbManager.hasPermission(myUsbDevice)) {
                // The earlier connection is closed only when permission is present; without
                // permission the old connection stays as it was.
                if (myDeviceConnection != null) {
                    myDeviceConnection.close();
                    myDeviceConnection = null;
                }
                tmpDevice = myUsbManager.openDevice(myUsbDevice);
            }

            if (tmpDevice == null) {
                return (-1);
            } else {
                // **** Claim interface
                if (tmpDevice.claimInterface(myInterface, true)) {
                    myDeviceConnection = tmpDevice;
                } else {
                    // Closes the unclaimed connection so it is not left open; myDeviceConnection
                    // keeps its earlier value, which may be null.
                    tmpDevice.close();
                    return (-2);
                }
            }
        } else {
            return (-3);
        }

        return (0);
    }

    /* ---------------------------- */
    /* -------- MOVEMENTS --------- */
    /* ---------------------------- */

    @Override
    public void captureCard() throws CardDispenserException {
        new CardToBinCommand(context, this).execute();
    }

    @Override
    public void ejectCardToFront() throws CardDispenserException {
        new CardEjectToFront(context, this).execute();
    }

    @Override
    public void getCardFromStacker() throws CardDispenserException {
        new CardFromStackerCommand(context, this).execute();
    }

    @Override
    public void moveCardToIcc() throws CardDispenserException {
        new CardToIccCommand(context, this).execute();
    }

    @Override
    public void moveCardToHomePosition() throws CardDispenserException {
        new HomeCardCommand(context, this).execute();
    }

    /**
     * Same framing, return codes and acknowledgement steps as the public ExeCution, but the
     * connection and both endpoints come from the given handler instead of this object's fields.
     */
    private int ExeCution(int[] i_size, byte[] i_buffer, int[] o_size, byte[] o_buffer, CardDispenserUSBHandler cardDispenserUSBHandler) {
        // ***********************************************************
        byte[] iReadBuff = new byte[300];
        byte[] Ack = new byte[300];
        int status;
        int Tx_Length = i_size[0] + 5;
        Ack[0] = (byte) 0xF2;
        Ack[1] = (byte) (i_size[0] / 256);
        Ack[2] = (byte) (i_size[0] % 256);
        for (int i = 0; i < i_size[0]; i++)
            Ack[3 + i] = i_buffer[i];
        status = CardDispenserFactory.GetCRC(Ack, i_size[0] + 3);
        Ack[3 + i_size[0]] = (byte) ((status >> 8) & 0xFF);
        Ack[4 + i_size[0]] = (byte) (status & 0xFF);
        // ***********************************************************
        status = cardDispenserUSBHandler.getMyDeviceConnection().bulkTransfer(cardDispenserUSBHandler.getEpOut(), Ack,
                Tx_Length, 5000);
        if (status < 0) {
            return (-1);
        }

        status = cardDispenserUSBHandler.getMyDeviceConnection().bulkTransfer(cardDispenserUSBHandler.getEpIn(), iReadBuff,
                cardDispenserUSBHandler.getEpIn().getMaxPacketSize(), 10000);
        if (status < 0) {
            return (-2);
        }

        if (iReadBuff[0] == 0x06) {
            // ACK
        } else {
            return (-3);
        }

        // ***********************************************************
        status = cardDispenserUSBHandler.getMyDeviceConnection().bulkTransfer(cardDispenserUSBHandler.getEpIn(), iReadBuff,
                cardDispenserUSBHandler.getEpIn().getMaxPacketSize(), 10000);
        if (status < 0) {
            return (-4);
        }

        if (iReadBuff[0] != (byte) 0xF2) {
            return (-5);
        }
        int Rx_Tolal = (iReadBuff[1] & 0xFF) * 256 + (iReadBuff[2] & 0xFF);
        if (status < 0 || Rx_Tolal > iReadBuff.length - 3 || Rx_Tolal > o_buffer.length) {
            return (-6);
        }

        o_size[0] = Rx_Tolal;
        for (int i = 0; i < Rx_Tolal; i++) {
            o_buffer[i] = iReadBuff[3 + i];
        }

        Ack[0] = 6;
        Ack[1] = 0;
        status = cardDispenserUSBHandler.getMyDeviceConnection().bulkTransfer(cardDispenserUSBHandler.getEpOut(), Ack,
                2, 5000);
        if (status < 0) {
            return (-7);
        }
        return (0);
    }

    /* ---------------------------- */
    /* -------- READ --------- */
    /* ---------------------------- */

    @Override
    public void resetDevice() throws CardDispenserException {
        // Runs in order: reset, forbid insertion, LED off. If one step throws, the later steps do
        // not run and the exception goes to the caller.
        new ResetDeviceCommand(context, this).execute();
        new ProhibitCardInCommand(context, this).execute();
        new LedOffCommand(context, this).execute();
    }

    /**
     * Meant to be polled. It returns null when no card is present (after a 100 ms pause), when the
     * card still is not at the reader after a move and a one-second wait, or when any
     * CardDispenserException occurs, because all of them are caught here. If an exception comes
     * after cardAt4P is set, the flag stays true, so the next call goes straight to the reader
     * check.
     */
    @Override
    public String readMifareCard() throws CardDispenserException {
        try {
            if (cardAt4P || wasCardInserted(context)) {
                cardAt4P = true;
                // If the card is not yet at the reader, it is moved there and checked again after
                // one second. If it is still not in place, null is returned and the next call
                // tries again.
                if (!isCardAtReaderPosition(context)) {
                    Log.d("Card Dispenser", "Move card to reader position");
                    new CardToIccCommand(context, this).execute();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (!isCardAtReaderPosition(context)) {
                        return null;
                    }
                }
                Log.d("Card Dispenser", "read card");
                // read card command
                ActivateMifare activateMifare = new ActivateMifare(context, this);
                activateMifare.execute();

                // Sector and read format come from the application-wide settings, not from the
                // settings passed to the constructor.
                final CardDispenserSettings cardDispenserSettings = ApplicationSingelton.getInstance().getCardDispenserSettings(context);

                String cardSerialNumber;
                boolean isSector0 = cardDispenserSettings.getSector().equals("0");
                // Sector "0" uses the UID returned by activation. Any other sector first validates
                // the key and then takes the value from the sector read.
                if (isSector0) {
                    cardSerialNumber = activateMifare.getCardUID();
                } else {
                    new ValidateKeyMifare(context, this).execute();

                    ReadSectorMifare readSectorMifare = new ReadSectorMifare(context, this);
                    readSectorMifare.execute();
                    cardSerialNumber = readSectorMifare.getCardUID();
                }

                String format = cardDispenserSettings.getReadFormat();

                cardSerialNumber = CardDispenserFactory.convertValueTo(cardSerialNumber, format);

                // The card is deactivated and the flag cleared only after a successful read; the
                // early returns leave both as they are.
                new DeactivateMifare(context, this).execute();
                cardAt4P = false;
                return cardSerialNumber;
            } else {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                return null;
            }
        } catch (CardDispenserException e) {
            return null;
        }
    }

    /* ---------------------------- */
    /* ---------- LED ------------- */
    /* ---------------------------- */

    @Override
    public void ledOn() throws CardDispenserException {
        new LedGreenCommand(context, this).execute();
    }

    @Override
    public void ledOff() throws CardDispenserException {
        new LedOffCommand(context, this).execute();
    }

    @Override
    public void ledRed() throws CardDispenserException {
        new LedRedCommand(context, this).execute();
    }

    /* ---------------------------- */
    /* -------- GENERAL   --------- */
    /* ---------------------------- */

    @Override
    public boolean readyToActivateInserCard(Context context) {
        // Each sensor query runs a new status command. A failed command gives false, so false can
        // mean the condition is not met or the device could not be asked.
        Log.d("Card Dispenser", "Check if readyToActivateInserCard");
        SensorStatusCommand sensorStatusCommand = new SensorStatusCommand(context, this);
        try {
            sensorStatusCommand.execute();
            return sensorStatusCommand.readyForInsertCard();
        } catch (CardDispenserException e) {
        }
        return false;
    }

    @Override
    public boolean wasCardInserted(Context context) {
        Log.d("Card Dispenser", "Check if wasCardInserted");
        SensorStatusCommand sensorStatusCommand = new SensorStatusCommand(context, this);
        try {
            sensorStatusCommand.execute();
            return sensorStatusCommand.wasCardInserted();
        } catch (CardDispenserException e) {
        }
        return false;
    }

    @Override
    public boolean wasCardTaken(Context context) {
        Log.d("Card Dispenser", "Check if wasCardTaken");
        SensorStatusCommand sensorStatusCommand = new SensorStatusCommand(context, this);
        try {
            sensorStatusCommand.execute();
            return sensorStatusCommand.wasCardTaken();
        } catch (CardDispenserException e) {
        }
        return false;
    }

    @Override
    public boolean isCardAtReaderPosition(Context context) {
        Log.d("Card Dispenser", "Check if isCardAtReaderPosition");
        SensorStatusCommand sensorStatusCommand = new SensorStatusCommand(context, this);
        try {
            sensorStatusCommand.execute();
            return sensorStatusCommand.isCardAtReaderPosition();
        } catch (CardDispenserException e) {
        }
        return false;
    }

    @Override
    public void blockInsertCard() throws CardDispenserException {
        // Does something only when the sensors report the device ready; otherwise it returns
        // quietly, and insertion and the LED stay as they were.
        if (readyToActivateInserCard(context)) {
            new ProhibitCardInCommand(context, this).execute();
            new LedOffCommand(context, this).execute();
        }
    }

    @Override
    public void allowInsertCard() throws CardDispenserException {
        // Opens insertion and turns the LED green only when the status check passes; a failed
        // check makes the call do nothing, without an exception.
        if (readyToActivateInserCard(context)) {
            new PermitCardInCommand(context, this).execute();
            new LedGreenCommand(context, this).execute();
        }
    }
    /* ---------------------------- */
    /* ----------- READ ----------- */
    /* ---------------------------- */

    @Override
    public String readMagneticCardTrack1(int length) {
        // Returns null for any length; the three track reads here do not contact the device.
        return null;
    }

    @Override
    public String readMagneticCardTrack2(int length) {
        return null;
    }

    @Override
    public String readMagneticCardTrack3(int length) {
        return null;
    }

    /* ---------------------------- */
    /* ---------- WRITE ----------- */
    /* ---------------------------- */

    @Override
    public String writeMagneticCardTrack1(int direction, String data) {
        // Returns null for any direction and data, and nothing is sent to the device; the same
        // holds for tracks 2 and 3.
        return null;
    }

    @Override
    public String writeMagneticCardTrack2(int direction, String data) {
        return null;
    }

    @Override
    public String writeMagneticCardTrack3(int direction, String data) {
        return null;
    }
}
