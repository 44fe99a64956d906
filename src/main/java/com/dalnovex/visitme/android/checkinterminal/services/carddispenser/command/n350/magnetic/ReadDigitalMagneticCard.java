/*
 * Sends a fixed three-byte read command to a CardDispenser and keeps the data bytes of a
 * successful reply as a hex string in cardData. initCommandDefinitions, run from the constructor,
 * sets command and the three-byte heads. execute sends command, and analyseResponse either hands
 * the reply to analyseSt and cardData or sends it to analyseError. Once cardData is non-empty, the
 * no-argument execute does nothing, so one instance reads at most one card through that path.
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

public class ReadDigitalMagneticCard extends CardDispenserCommand {
    private Context context;
    private byte[] command;
    private byte[] responsePositiveHead;
    private byte[] responseNegativeHead;
    private CardDispenser dispenser;


    private String cardData;

    public String getCardData() {
        return cardData;
    }

    /**
     * Each call returns a new three-byte array; initCommandDefinitions calls it twice.
     */
    private static byte[] protocolCommand() {

        byte[] bytes = new byte[3];

        bytes[0] = 'C';
        bytes[1] = 'D';
        bytes[2] = '3';

        return bytes;
    }

    public ReadDigitalMagneticCard(Context context, CardDispenser dispenser) {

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
        responsePositiveHead[1] = 0x44;
        responsePositiveHead[2] = 0x33;

        responseNegativeHead = new byte[3];
        responseNegativeHead[0] = 0x4E;
        responseNegativeHead[1] = 0x44;
        responseNegativeHead[2] = 0x33;
    }

    /**
     * Sends through the dispenser given whatever cardData holds, so a repeated call overwrites an
     * earlier result.
     */
    public void execute(CardDispenser dispenser) throws CardDispenserUsbConnectionException, CardDispenserException {
        byte[] response = dispenser.executeCommand(this.command);
        analyseResponse(response);
    }

    @Override
    public void execute() throws CardDispenserException {
        Log.d("Card Dispenser", "Execute Activate Mifare");
        // A null or empty cardData means no data has been stored yet; a positive reply with no
        // bytes after the header leaves it empty, so the next call sends again.
        if (TextUtils.isEmpty(cardData)) {
            byte[] response = dispenser.executeCommand(this.command);
            analyseResponse(response);
        }
    }


    @Override
    public void analyseResponse(byte[] response) throws CardDispenserException {

        String value = DalnovexSmartConverter.byteArrayToHexString(response);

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

    /**
     * Repeats the status-byte reads of analyseSt, then lets getUID store the data bytes.
     */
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
        // For an 8-byte reply the loop covers indices 5, 6 and 7 and joins their three hex strings
        // in order; a reply of five bytes or fewer leaves uid empty.
        for (int i = x; i < response.length; i++) {
            hexaValue = CardDispenserFactory.getHex(response[i]);
            uid += hexaValue;
        }
        // Spaces in the joined text are dropped before it is stored.
        cardData = uid.replaceAll(" ", "");
    }


}
