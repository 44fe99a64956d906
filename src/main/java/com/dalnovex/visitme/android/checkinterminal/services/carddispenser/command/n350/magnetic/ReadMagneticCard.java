/*
 * Issues a fixed three-byte magnetic read to a CardDispenser and turns everything after the
 * five-byte reply header into the hex string cardData. The constructor runs initCommandDefinitions
 * to build command and the positive and negative three-byte heads. execute sends command, and
 * analyseResponse routes a positive reply to analyseSt and cardData and any other reply to the
 * inherited analyseError. The stored cardData also serves as the done flag for the no-argument
 * execute.
 */
package com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n350.magnetic;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dalnovex.visitme.android.checkinterminal.apphelper.DalnovexSmartConverter;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenser;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserFactory;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.CardDispenserCommand;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.exceptions.CardDispenserException;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.usb.CardDispenserUsbConnectionException;

public class ReadMagneticCard extends CardDispenserCommand {
    private Context context;
    private byte[] command;
    private byte[] responsePositiveHead;
    private byte[] responseNegativeHead;
    private CardDispenser dispenser;


    private String cardData;

    /**
     * Null before any successful read, and empty if the last positive reply carried no bytes after
     * the header.
     */
    public String getCardData() {
        return cardData;
    }

    /**
     * Public and static, returning a new array on each call, so callers can read the bytes without
     * building a command object.
     */
    public static byte[] protocolCommand() {

        byte[] bytes = new byte[3];

        bytes[0] = 'C';
        bytes[1] = '6';
        bytes[2] = '2';

        return bytes;
    }

    public ReadMagneticCard(Context context, CardDispenser dispenser) {
        initCommandDefinitions();
        this.context = context;
        this.dispenser = dispenser;
    }

    @Override
    public void initCommandDefinitions() {
        this.command = new byte[protocolCommand().length];
        this.command = protocolCommand();

        responsePositiveHead = new byte[3];
        responsePositiveHead[0] = 0x50;
        responsePositiveHead[1] = 0x36;
        responsePositiveHead[2] = 0x32;

        responseNegativeHead = new byte[3];
        responseNegativeHead[0] = 0x4E;
        responseNegativeHead[1] = 0x36;
        responseNegativeHead[2] = 0x32;
    }

    /**
     * Sends through the dispenser passed in and ignores cardData, so a repeated call replaces the
     * stored value.
     */
    public void execute(CardDispenser dispenser) throws CardDispenserUsbConnectionException, CardDispenserException {
        byte[] response = dispenser.executeCommand(this.command);
        analyseResponse(response);
    }

    @Override
    public void execute() throws CardDispenserException {
        Log.d("Card Dispenser", "Read Magenetic Card");
        // After one successful read that carried data, later calls skip the dispenser entirely;
        // reading again through this path needs a new instance.
        if (TextUtils.isEmpty(cardData)) {
            byte[] response = dispenser.executeCommand(this.command);
            analyseResponse(response);
        }
    }


    @Override
    public void analyseResponse(byte[] response) throws CardDispenserException {
        String value = DalnovexSmartConverter.byteArrayToHexString(response);

        // Status bytes are parsed before the data bytes, and both steps need a reply of at least
        // five bytes.
        if (responseSuccess(response, responsePositiveHead)) {
            analyseSt(response);
            cardData(response);
        } else {
            analyseError(response, responseNegativeHead);
        }
    }

    private void analyseSt(byte[] response) {

        byte azw = response[4];
        String azwValue = "";
        azwValue = CardDispenserFactory.getHex(azw);

        byte ast = response[3];
        String astValue = "";
        astValue = CardDispenserFactory.getHex(ast);
    }

    private void cardData(byte[] response) {

        byte azw = response[4];
        String azwValue = "";
        azwValue = CardDispenserFactory.getHex(azw);

        byte ast = response[3];
        String astValue = "";
        astValue = CardDispenserFactory.getHex(ast);

        getUID(response);
    }

    private void getUID(byte[] response) {
        String printer = CardDispenserFactory.getHex(response);

        // card data follows the 5-byte response header
        int x = 5;
        String uid = "", hexaValue = "";
        // Example: a 7-byte reply gives two passes, for indices 5 and 6, and uid is their two hex
        // strings joined in that order.
        for (int i = x; i < response.length; i++) {
            hexaValue = CardDispenserFactory.getHex(response[i]);
            uid += hexaValue;
        }
        cardData = uid.replaceAll(" ", "");
    }


}
