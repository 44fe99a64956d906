/*
 * Checks the activated card against a key already loaded in the reader by sending one command
 * through the CardDispenser. Each execute first works out the sector from the block number in the
 * card dispenser settings and writes it into byte 5 of the instance's command. It then sends the
 * command, so a changed setting takes effect on the next call. A positive reply is only checked
 * against its head, and nothing from it is stored.
 */
package com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n310.mifare;

import android.content.Context;
import android.util.Log;

import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.apphelper.DalnovexSmartConverter;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenser;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserFactory;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.CardDispenserCommand;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.exceptions.CardDispenserException;

/**
 * Sends the VALIDATE KEY command, which validates the activated Mifare card with a loaded key.
 */
public class ValidateKeyMifare extends CardDispenserCommand
{
    /**
     * Builds a new array on every call. Execute overwrites byte 5 of the instance copy, and the
     * other bytes are sent as listed.
     */
    public static byte [] protocolCommand(){

        return new byte[]{
                (byte) 0x43 ,
                (byte) 0x5a,
                (byte) 0x33,
                (byte) 0x41,
                (byte) 0x00,
                (byte) 0x01
        };
    }
    /**
     * execute needs this to load the card dispenser settings.
     */
    private Context context;
    private CardDispenser dispenser;
    private byte[] command;
    private String cardType;
    private String sak;
    private String atqa;
    private String cardUID;

    private byte[] responsePositiveHead;
    private byte[] responseNegativeHead;

    public ValidateKeyMifare(Context context, CardDispenser dispenser)
    {
        // Runs before context and dispenser are set; it uses neither of them.
        initCommandDefinitions();
        this.context = context;
        this.dispenser = dispenser;
    }

    @Override
    public void initCommandDefinitions()
    {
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
        Log.d("Card Dispenser", "Validate Key Mifare");
        //Set Sector: the setting that ReadSectorMifare reads names a block, and each sector holds
        // four blocks (see MifareClassic), so block 9 is validated in sector 2
        this.command[5] = (byte) (Integer.valueOf(ApplicationSingelton.getInstance().getCardDispenserSettings(context).getSector()) / 4);
        // Sends on every call, with no check on any field.
        analyseResponse(dispenser.executeCommand(command));
    }

    @Override
    public void analyseResponse(byte[] response) throws CardDispenserException
    {
        String hexString = DalnovexSmartConverter.byteArrayToHexString(response);
        if (responseSuccess(response, this.responsePositiveHead)) {
            analyseSt(response);
        }
        else
        {
            // A reply without the positive head goes to the inherited analyseError together with
            // the negative head.
            analyseError(response, this.responseNegativeHead);
        }
    }

    private void analyseSt(byte[] response) {
        String spc = CardDispenserFactory.getHex(response[4]);
        String spd = CardDispenserFactory.getHex(response[3]);
    }

    private void cardData(byte[] response)
    {
        String spc = CardDispenserFactory.getHex(response[4]);
        String spd = CardDispenserFactory.getHex(response[3]);
        if (cardType.equals("type_a") || cardType.equals("mifare")) {
            getATQA(response[6], response[7]);
            getUID(response);
        }
    }

    private void getATQA(byte b1, byte b2)
    {

    }

    private void getUID(byte[] response)
    {
        CardDispenserFactory.getHex(response);
        String str = "";
        // Appends the hex of bytes 8 to 11 and then strips spaces; for example 12 34 56 78 gives
        // 12345678. The reply must hold at least 12 bytes.
        for (int i=8; i<=11; i++){
            str += CardDispenserFactory.getHex(response[i]);
        }
        cardUID = str.replaceAll(" ", "");
    }
}
