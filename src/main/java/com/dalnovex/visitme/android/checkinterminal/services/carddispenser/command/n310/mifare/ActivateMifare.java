/*
 * Asks the reader to activate a card and turns the reply into a card type and a UID. execute sends
 * the fixed command through the CardDispenser, and analyseResponse checks the reply against the
 * positive head. On success, cardData sets cardType from the reply and, for type A or Mifare
 * cards, getUID fills cardUID. cardUID is shared state that execute checks before sending, so once
 * a UID is held the same instance sends nothing more, and a new instance is needed for the next
 * card.
 */
package com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n310.mifare;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenser;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserFactory;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.CardDispenserCommand;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.exceptions.CardDispenserException;

/**
 * Sends the ACTIVATE MIFARE command to the reader module. On a positive response the card type
 * is read from the response and, for Type A or Mifare cards, the card UID is taken from bytes 8 to 11.
 * The command is only sent while no UID has been read yet.
 */
public class ActivateMifare extends CardDispenserCommand
{
    /**
     * Builds a new array on every call, so writing into the command field never changes this
     * template.
     */
    public static byte [] activateMifareCommand(){
        return new byte[] { (byte) 0x43 , (byte) 0x5a , (byte) 0x30, (byte) 0x4d, (byte) 0x41, (byte) 0x42 };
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

    public ActivateMifare(Context context, CardDispenser dispenser)
    {
        // Runs before context and dispenser are set; it only fills the command and head arrays,
        // which need neither of them.
        initCommandDefinitions();
        this.context = context;
        this.dispenser = dispenser;
    }

    @Override
    public void initCommandDefinitions() {
        command = new byte[activateMifareCommand().length];
        command = activateMifareCommand();
        // Initialize positive response header for this command
        responsePositiveHead = new byte[3];
        responsePositiveHead[0] = (byte)0x50; // ASCII: P
        responsePositiveHead[1] = (byte)0x5a; // ASCII: Z
        responsePositiveHead[2] = (byte)0x30; // ASCII: 0

        // Initialize negative response header for this command
        responseNegativeHead = new byte[3];
        responseNegativeHead[0] = (byte)0x4E; // ASCII: N
        responseNegativeHead[1] = (byte)0x5A; // ASCII: Z
        responseNegativeHead[2] = (byte)0x30; // ASCII: 0
    }

    @Override
    public void execute() throws CardDispenserException {
        Log.d("Card Dispenser", "Execute Activate Mifare");
        // TextUtils.isEmpty is true for null as well as "", so the first call on a new instance
        // always sends.
        if (TextUtils.isEmpty(cardUID)) {
            analyseResponse(dispenser.executeCommand(command));
        }
    }

    @Override
    public void analyseResponse(byte[] response) throws CardDispenserException
    {
        // A reply that does not match the positive head goes to the inherited analyseError with
        // the negative head, and cardType and cardUID keep the values they had.
        if (responseSuccess(response, this.responsePositiveHead)) {
            analyseSt(response);
            cardData(response);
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
        // Byte 5 sets cardType before it is compared. Bytes 6 to 11 are read only for type_a or
        // mifare, so those replies must be at least 12 bytes long.
        cardType(response[5]);
        if (cardType.equals("type_a") || cardType.equals("mifare")) {
            getATQA(response[6], response[7]);
            getUID(response);
        }
    }

    private void cardType(byte byt)
    {
        // Any byte other than the three checked gives no_type, which makes cardData skip the UID
        // read.
        if (byt == (byte) 0x41)
            cardType = "type_a";
        else if (byt == (byte)0x42)
            cardType = "type_b";
        else if (byt == (byte)0x4d)
            cardType = "mifare";
        else
            cardType = "no_type";
    }

    private void getATQA(byte b1, byte b2)
    {

    }

    private void getUID(byte[] response)
    {
        CardDispenserFactory.getHex(response);
        String str = "";
        // Each of bytes 8 to 11 is turned to hex and appended, and spaces are removed after the
        // loop; for example 12 34 56 78 gives 12345678.
        for (int i=8; i<=11; i++){
            str += CardDispenserFactory.getHex(response[i]);
        }
        cardUID = str.replaceAll(" ", "");
    }
}
