/*
 * Ends the session with the card by sending one fixed command through the CardDispenser. A
 * positive reply is parsed with the same layout as the activation reply: byte 5 gives the card
 * type, and for type A or Mifare cards bytes 8 to 11 give cardUID. Unlike activation, execute
 * sends on every call, whatever cardUID holds. getCardUID returns the UID from the latest positive
 * reply that had one, because a reply of another type leaves the field as it was.
 */
package com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n310.mifare;

import android.content.Context;

import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenser;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserFactory;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.CardDispenserCommand;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.exceptions.CardDispenserException;

/**
 * Sends the DEACTIVATE MIFARE command to the reader module to end the session with the Mifare card.
 */
public class DeactivateMifare extends CardDispenserCommand
{
    /**
     * Builds a new array on every call, so the template stays untouched.
     */
    public static byte [] deactivateMifareCommand(){
        return new byte[] {(byte) 0x43,(byte) 0x5A,(byte) 0x31};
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

    public DeactivateMifare(Context context, CardDispenser dispenser)
    {
        initCommandDefinitions();
        this.context = context;
        this.dispenser = dispenser;
    }

    @Override
    public void initCommandDefinitions() {
        command = new byte[deactivateMifareCommand().length];
        command = deactivateMifareCommand();
        // Initialize positive response header for this command
        responsePositiveHead = new byte[3];
        responsePositiveHead[0] = (byte)0x50; // ASCII: P
        responsePositiveHead[1] = (byte)0x5a; // ASCII: Z
        // Only the third byte differs from the activation heads, so each command checks for its
        // own reply.
        responsePositiveHead[2] = (byte)0x31; // ASCII: 1

        // Initialize negative response header for this command
        responseNegativeHead = new byte[3];
        responseNegativeHead[0] = (byte)0x4E; // ASCII: N
        responseNegativeHead[1] = (byte)0x5A; // ASCII: Z
        responseNegativeHead[2] = (byte)0x31; // ASCII: 1
    }

    @Override
    public void execute() throws CardDispenserException {
        // Nothing guards this send, so repeated calls send the command again each time.
        analyseResponse(dispenser.executeCommand(command));
    }

    @Override
    public void analyseResponse(byte[] response) throws CardDispenserException
    {
        if (responseSuccess(response, this.responsePositiveHead)) {
            analyseSt(response);
            cardData(response);
        }
        else
        {
            // On a negative reply, cardType and cardUID keep their last values.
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
        // cardType is set on every positive reply before it is compared, so the equals calls below
        // never see null.
        cardType(response[5]);
        if (cardType.equals("type_a") || cardType.equals("mifare")) {
            getATQA(response[6], response[7]);
            getUID(response);
        }
    }

    private void cardType(byte byt)
    {
        // Unknown type bytes give no_type, so cardUID is left as it was.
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
        // Appends the hex of bytes 8 to 11 and then strips spaces, so the reply must hold at least
        // 12 bytes; for example 12 34 56 78 gives 12345678.
        for (int i=8; i<=11; i++){
            str += CardDispenserFactory.getHex(response[i]);
        }
        cardUID = str.replaceAll(" ", "");
    }
}
