/*
 * Sends a fixed three-byte command through a CardDispenser and parses the reply. A reply starting
 * with the positive head has its byte at index 5 mapped to a type name. For type A or mifare
 * cards, four bytes become cardUID, which getCardUID returns. There is no empty-UID guard, so each
 * execute call sends the command again and may overwrite cardUID. Any other reply goes to
 * analyseError with the negative head.
 */
package com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n350.mifare;

import android.content.Context;

import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenser;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserFactory;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.CardDispenserCommand;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.exceptions.CardDispenserException;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.usb.CardDispenserUsbConnectionException;

public class DeactivateMifare extends CardDispenserCommand {

    private Context context;
    private CardDispenser dispenser;

    private byte[] command;
    private byte[] responsePositiveHead;
    private byte[] responseNegativeHead;

    private String cardType ;
    private String cardUID;
    private String atqa;
    private String sak;

    public String getCardUID() {
        return cardUID;
    }

    public static byte[] deactivateMifareCommand() {
        return new byte[] { 0x43, 0x5a, 0x31 };
    }

    public DeactivateMifare(Context context, CardDispenser dispenser) {
        initCommandDefinitions();
        this.context = context;
        this.dispenser = dispenser;
    }

    @Override
    public void initCommandDefinitions() {
        command = new byte[deactivateMifareCommand().length];
        command = deactivateMifareCommand();

        // The heads differ only in their first byte; their last two bytes match the command's
        // second and third bytes.
        responsePositiveHead = new byte[3];
        responsePositiveHead[0] = (byte) 0x50;
        responsePositiveHead[1] = (byte) 0x5a;
        responsePositiveHead[2] = (byte) 0x31;

        responseNegativeHead = new byte[3];
        responseNegativeHead[0] = (byte) 0x4e;
        responseNegativeHead[1] = (byte) 0x5a;
        responseNegativeHead[2] = (byte) 0x31;
    }

    /**
     * Uses the dispenser argument, not the stored one, and analyses the reply the same way.
     */
    public void execute(CardDispenser dispenser) throws CardDispenserUsbConnectionException, CardDispenserException {
        analyseResponse(dispenser.executeCommand(command));
    }

    @Override
    public void execute() throws CardDispenserException {
        analyseResponse(dispenser.executeCommand(command));
    }

    @Override
    public void analyseResponse(byte[] response) throws CardDispenserException {
        if(responseSuccess(response, responsePositiveHead)) {
            //analyseStatus
            analyseSt(response);
            //analyseFunction
            cardData(response);
        }
        else{
            analyseError(response, responseNegativeHead);
        }
    }

    private void analyseSt(byte[] response) {
        CardDispenserFactory.getHex(response[4]);
        CardDispenserFactory.getHex(response[3]);
    }

    private void cardData(byte[] response) {
        CardDispenserFactory.getHex(response[4]);
        CardDispenserFactory.getHex(response[3]);

        cardType(response[5]);
        // For type_b or no_type the UID is left as it was, so a value from an earlier call is
        // kept.
        if(cardType.equals("type_a") || cardType.equals("mifare")){
            getATQA(response[6],response[7]);
            getUID(response);
        }
    }

    /**
     * Any byte other than 'A', 'B' or 'M' maps to "no_type", so the equals checks in cardData
     * never see null.
     */
    private void cardType(byte b) {
        if(b == 'A')
            cardType = "type_a";
        else if (b == 'B')
            cardType = "type_b";
        else if (b == 'M')
            cardType = "mifare";
        else
            cardType = "no_type";
    }

    private void getATQA(byte b1, byte b2) {
    }

    private void getUID(byte[] response) {
        CardDispenserFactory.getHex(response);

        String uid = "";

        // Indices 8 to 11 give four bytes, so the reply must be at least 12 bytes long or an
        // ArrayIndexOutOfBoundsException is thrown. Spaces from the getHex strings are stripped
        // after joining.
        for(int i = 8; i <= 11; i++){
            uid = uid + CardDispenserFactory.getHex(response[i]);
        }
        cardUID = uid.replaceAll(" ", "");
    }
}
