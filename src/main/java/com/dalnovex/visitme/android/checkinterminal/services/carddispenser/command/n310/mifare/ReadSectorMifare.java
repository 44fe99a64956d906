package com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n310.mifare;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.apphelper.DalnovexSmartConverter;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenser;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserFactory;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.CardDispenserCommand;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.exceptions.CardDispenserException;

/**
 * Reads a block of the sector configured in the card dispenser settings.
 * The LOAD KEY command has to be used before. When the status byte is 00, the positive bytes
 * 6 to 21 of the response are stored as a hex string in cardUID.
 */
public class ReadSectorMifare extends CardDispenserCommand
{
    public static byte [] protocolCommand(){

        return new byte[]{
                (byte) 0x43 ,
                (byte) 0x5a,
                (byte) 0x33,
                (byte) 0x52,
                (byte) 0x04
        };
    }
    private Context context;
    private CardDispenser dispenser;
    private byte[] command;
    private String cardType;
    private String sak;
    private String atqa;
    private String cardUID = "";

    public String getCardUID()
    {
        return cardUID;
    }

    private byte[] responsePositiveHead;
    private byte[] responseNegativeHead;

    public ReadSectorMifare(Context context, CardDispenser dispenser)
    {
        initCommandDefinitions();
        this.context = context;
        this.dispenser = dispenser;
    }

    @Override
    public void initCommandDefinitions() {
        command = new byte[protocolCommand().length];
        command = protocolCommand();
        // Initialize positive response header for this command
        responsePositiveHead = new byte[3];
        responsePositiveHead[0] = (byte)0x50; // ASCII: P
        responsePositiveHead[1] = (byte)0x5a; // ASCII: Z
        responsePositiveHead[2] = (byte)0x33; // ASCII: 3

        // Initialize negative response header for this command
        responseNegativeHead = new byte[3];
        responseNegativeHead[0] = (byte)0x4E; // ASCII: N
        responseNegativeHead[1] = (byte)0x5A; // ASCII: Z
        responseNegativeHead[2] = (byte)0x33; // ASCII: 3
    }

    @Override
    public void execute() throws CardDispenserException {
        Log.d("Card Dispenser", "Read Sector Mifare");

        //Set Sector
        String sectors = Integer.toHexString(Integer.valueOf(ApplicationSingelton.getInstance().getCardDispenserSettings(context).getSector()));
        // Byte.parseByte with radix 16 accepts only values up to 7F. Sector 12 gives "c" and byte
        // 0x0C. Sectors of 128 or more, or negative ones, throw NumberFormatException.
        this.command[4] = Byte.parseByte(sectors, 16);
        // cardUID starts as "" and keeps the block data once read, so later calls only rewrite the
        // sector byte and send nothing.
        if (TextUtils.isEmpty(cardUID)) {
            analyseResponse(dispenser.executeCommand(command));
        }
    }

    @Override
    public void analyseResponse(byte[] response) throws CardDispenserException
    {
        String hexString = DalnovexSmartConverter.byteArrayToHexString(response);
        if (responseSuccess(response, this.responsePositiveHead)) {
            analyseSt(response);
            // Byte 5 is the status. Any value other than 00 leaves cardUID empty, and the next
            // execute sends the command again.
            if (CardDispenserFactory.getHex(response[5]).trim().equals("00")) {
                getBlockData(response);
            }
        }
        else
        {
            analyseError(response, this.responseNegativeHead);
        }
    }

    private void analyseSt(byte[] response) {
        String spc = CardDispenserFactory.getHex(response[4]);
        String spd = CardDispenserFactory.getHex(response[3]);
    }

    private void getBlockData(byte[] response)
    {
        CardDispenserFactory.getHex(response);
        String str = "";
        // Bytes 6 to 21 are the 16 data bytes, so the response must be at least 22 bytes long.
        // Only 0x00 bytes, the padding after text, are dropped. For example, 41 00 E9 gives "41E9".
        for (int i=6; i<=21; i++){
            if (response[i] != 0) {
                str += CardDispenserFactory.getHex(response[i]);
            }
        }

        cardUID = str.replaceAll(" ", "");
    }

    private void getATQA(byte b1, byte b2)
    {

    }
}
