/*
 * Stores a sector key in the reader by patching the instance's command array and sending it
 * through the CardDispenser. The three-argument execute writes byte 4, byte 5 and bytes 6 to 11 in
 * place and then sends. The no-arg execute sends the array as it stands, which holds the template
 * bytes or whatever the last three-argument call wrote. A positive reply is only checked against
 * its head, and nothing from it is stored.
 */
package com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n310.mifare;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dalnovex.visitme.android.checkinterminal.apphelper.DalnovexSmartConverter;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenser;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserFactory;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.CardDispenserCommand;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.exceptions.CardDispenserException;

/**
 * Sends the LOAD KEY command, which stores a sector key in the reader module.
 * The command holds the key type (KT, 00 = key A, 01 = key B), the sector and the six key bytes.
 */
public class LoadKeyMifare extends CardDispenserCommand
{
    /**
     * Builds a new array on every call. Byte 4 is the key-type slot, byte 5 the sector slot and
     * bytes 6 to 11 the key slots, all of which the three-argument execute overwrites.
     */
    public static byte [] protocolCommand(){

        return new byte[]{
                (byte) 0x43 ,
                (byte) 0x5a,
                (byte) 0x33,
                (byte) 0x4C,
                (byte) 0x00,
                (byte) 0x06,
                (byte) 0xA1,
                (byte) 0xA1,
                (byte) 0xA1,
                (byte) 0xA1,
                (byte) 0xA1,
                (byte) 0xA1
        };
    }
    private Context context;
    private CardDispenser dispenser;
    private byte[] command;
    private String cardType;
    private String sak;
    private String atqa;
    private String cardUID;

    public String getCardUID()
    {
        return cardUID;
    }

    private byte[] responsePositiveHead;
    private byte[] responseNegativeHead;

    public LoadKeyMifare(Context context, CardDispenser dispenser)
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

    /**
     * ktValue and keyValue must not be null. sectorValue must be decimal text, because
     * Integer.valueOf throws NumberFormatException on anything else. keyValue is hex text with two
     * characters for each byte.
     */
    public void execute(String ktValue, String sectorValue, String keyValue) throws CardDispenserException {
        Log.d("Card Dispenser", "Execute Activate Mifare");

        //Set key type (KT): 00 for key A, 01 otherwise
        this.command[4] = DalnovexSmartConverter.hexStringToByte("00");
        // The test ignores case, so "a" also selects 00. Any other text, not only "B", selects 01.
        if (!ktValue.toUpperCase().equals("A")) {
            this.command[4] = DalnovexSmartConverter.hexStringToByte("01");
        }

        //Set Sector
        this.command[5] = DalnovexSmartConverter.hexStringToByte(DalnovexSmartConverter.interStringToHex(Integer.valueOf(sectorValue)));

        //Set Card Key
        int i =0;
        // j starts at 6, the first key byte, and each pass turns two hex characters into one byte;
        // for example "112233445566" writes 11 22 33 44 55 66 into bytes 6 to 11.
        int j =6;
        // keyValue needs an even length of at most 12. An odd length makes substring run past the
        // end, more than 12 characters write past byte 11, and a shorter key leaves the later
        // bytes as they were.
        while(i < keyValue.length()) {
            this.command[j] = DalnovexSmartConverter.hexStringToByte(keyValue.substring(i, i + 2));
            i = i+2;
            j++;
        }
        String hexString = CardDispenserFactory.getHex(this.command);

        // The patched bytes stay in this.command after the send, so a later no-arg execute reuses
        // them.
        analyseResponse(dispenser.executeCommand(this.command));
    }

    @Override
    public void execute() throws CardDispenserException {
        Log.d("Card Dispenser", "Load Key Mifare");
        // Sends only while cardUID is null or empty.
        if (TextUtils.isEmpty(cardUID)) {
            analyseResponse(dispenser.executeCommand(command));
        }
    }

    @Override
    public void analyseResponse(byte[] response) throws CardDispenserException
    {
        String hexString = DalnovexSmartConverter.byteArrayToHexString(response);
        // On success only the head is checked; nothing from the reply is kept.
        if (responseSuccess(response, this.responsePositiveHead)) {
            analyseSt(response);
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
        // Appends the hex of bytes 8 to 11 and strips spaces, so the reply must hold at least 12
        // bytes.
        for (int i=8; i<=11; i++){
            str += CardDispenserFactory.getHex(response[i]);
        }
        cardUID = str.replaceAll(" ", "");
    }
}
