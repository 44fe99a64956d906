/*
 * Sends a fixed five-byte command to a CardDispenser and checks the reply against three-byte
 * positive and negative heads. The constructor runs initCommandDefinitions to build command and
 * the heads. Either execute overload sends command, and analyseResponse passes a positive reply to
 * analyseSt and anything else to the inherited analyseError. Unlike the card-writing command, this
 * one parses no card type or UID from the reply.
 */
package com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n350.magnetic;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenser;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserFactory;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.CardDispenserCommand;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.exceptions.CardDispenserException;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.usb.CardDispenserUsbConnectionException;

public class WriteMagneticCardMode  extends CardDispenserCommand {
    private Context context;
    private byte[] command;
    private byte[] responsePositiveHead;
    private byte[] responseNegativeHead;
    private CardDispenser dispenser;


    private String cardType;
    private String atqa;
    private String sak;
    private String cardUID;




    /**
     * Nothing in this class assigns cardUID, so this returns null.
     */
    public String getCardUID() {
        return cardUID;
    }



    /**
     * Each call returns a new five-byte array; initCommandDefinitions calls it twice and keeps the
     * second.
     */
    public static byte[] protocolCommand(){

        byte[] bytes  = new byte[5];

        bytes[0] = 0x43;
        bytes[1] = 0x37;
        bytes[2] = 0x30;
        bytes[3] = 0x31;
        bytes[4] = 0x31;

        return bytes;
    }

    public WriteMagneticCardMode(Context context, CardDispenser dispenser) {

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
        responsePositiveHead[1] = 0x37;
        responsePositiveHead[2] = 0x30;

        responseNegativeHead = new byte[3];
        responseNegativeHead[0] = 0x4E;
        responseNegativeHead[1] = 0x37;
        responseNegativeHead[2] = 0x30;
    }

    /**
     * Uses the dispenser argument rather than the stored field, and it is the only overload
     * declared to throw CardDispenserUsbConnectionException.
     */
    public void execute(CardDispenser dispenser) throws CardDispenserUsbConnectionException, CardDispenserException {
        byte[] response = dispenser.executeCommand(this.command);
        analyseResponse(response);
    }


    @Override
    public void execute() throws CardDispenserException {
        Log.d("Card Dispenser", "Write Magnetic Card Mode");
        // cardUID is never set here, so the guard always passes and each call sends command.
        if (TextUtils.isEmpty(cardUID)) {
            byte[] response = dispenser.executeCommand(this.command);
            analyseResponse(response);
        }
    }


    @Override
    public void analyseResponse(byte[] response) throws CardDispenserException {

        if(responseSuccess(response, responsePositiveHead)){

            analyseSt(response);
        }else{

            analyseError(response, responseNegativeHead);
        }
    }

    /**
     * Indices 3 and 4 are read, so a positive reply shorter than five bytes throws
     * ArrayIndexOutOfBoundsException.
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
