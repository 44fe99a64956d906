/*
 * Sends a fixed three-byte command to a CardDispenser and routes the reply either to status
 * parsing or to the inherited error handling. The constructor builds command and the three-byte
 * positive and negative heads through initCommandDefinitions. execute then sends command, and
 * analyseResponse checks the reply against the positive head, falling back to analyseError with
 * the negative head. The cardData field that gates the no-argument execute is never assigned here,
 * so that gate passes on each call.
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

public class ClearMagneticBuffer extends CardDispenserCommand {
    /** Context*/
    private Context context;
    /** Command*/
    private byte[] command;
    /** ResponsePositiveHead*/
    private byte[] responsePositiveHead;
    /** ResponseNegativeHead*/
    private byte[] responseNegativeHead;
    /** Card Dispenser*/
    private CardDispenser dispenser;

    /** Card Data*/
    private String cardData;



    /**
     * Public and static, so the bytes can be built without an instance; each call returns a new
     * array.
     */
    public static byte[] protocolCommand(){

        byte[] bytes  = new byte[3];

        bytes[0] = 'C';
        bytes[1] = '6';
        bytes[2] = '6';

        return bytes;
    }


    /**
     * Returns null, since no method of this class assigns cardData.
     */
    public String getCardData() {
        return cardData;
    }

    public ClearMagneticBuffer(Context context, CardDispenser dispenser) {

        initCommandDefinitions();

        this.context = context;
        this.dispenser = dispenser;
    }

    @Override
    public void initCommandDefinitions(){

        this.command = new byte[protocolCommand().length];
        this.command = protocolCommand();

        responsePositiveHead = new byte[3];
        responsePositiveHead[0] = 0x50;
        responsePositiveHead[1] = 0x36;
        responsePositiveHead[2] = 0x36;

        responseNegativeHead = new byte[3];
        responseNegativeHead[0] = 0x4E;
        responseNegativeHead[1] = 0x36;
        responseNegativeHead[2] = 0x36;
    }

    public void execute(CardDispenser dispenser) throws CardDispenserUsbConnectionException, CardDispenserException {
        byte[] response = dispenser.executeCommand(this.command);
        analyseResponse(response);
    }

    @Override
    public void execute() throws CardDispenserException {
        Log.d("Card Dispenser", "Execute Activate Mifare");
        // Because cardData stays null, TextUtils.isEmpty returns true and the command is sent on
        // every call.
        if (TextUtils.isEmpty(cardData)) {
            byte[] response = dispenser.executeCommand(this.command);
            analyseResponse(response);
        }
    }


    @Override
    public void analyseResponse(byte[] response) throws CardDispenserException {

        String value = DalnovexSmartConverter.byteArrayToHexString(response);

        // Any reply that fails the positive-head check, including an unexpected one, goes to
        // analyseError with the negative head; that inherited path can throw
        // CardDispenserException.
        if(responseSuccess(response, responsePositiveHead)){

            analyseSt(response);
        }else{

            analyseError(response, responseNegativeHead);
        }
    }

    /**
     * Reads bytes 3 and 4, so a successful reply needs at least five bytes.
     */
    private void analyseSt(byte[] response){

        byte azw = response[4];
        String azwValue = "";
        azwValue = CardDispenserFactory.getHex(azw);

        byte ast = response[3];
        String astValue = "";
        astValue = CardDispenserFactory.getHex(ast);
    }


}
