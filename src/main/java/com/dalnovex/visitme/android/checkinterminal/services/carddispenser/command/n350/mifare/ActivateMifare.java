/*
 * Sends one fixed command through a CardDispenser and reads a card identifier out of the reply. A
 * reply that starts with the positive head has one byte mapped to a type name. For type A or
 * mifare cards, four bytes are turned into cardUID, which getCardUID returns. Once cardUID is
 * non-empty, later execute calls send nothing, so an instance reads a UID at most once. Any other
 * reply goes to analyseError together with the negative head.
 */
package com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n350.mifare;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dalnovex.visitme.android.checkinterminal.apphelper.DalnovexSmartConverter;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenser;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserFactory;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.CardDispenserCommand;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.exceptions.CardDispenserException;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.usb.CardDispenserUsbConnectionException;

public class ActivateMifare extends CardDispenserCommand {

    private Context context;
    private CardDispenser dispenser;

    private byte[] command;
    private byte[] responsePositiveHead;
    private byte[] responseNegativeHead;

    private String cardType ;
    /**
     * Null until a positive type A or mifare reply is parsed. Both execute methods test it with
     * TextUtils.isEmpty, which treats null and "" alike as empty.
     */
    private String cardUID;
    private String atqa;
    private String sak;

    public String getCardUID() {
        return cardUID;
    }

    public static byte[] activateMifareCommand() {
       return new byte[] { 0x43, 0x5a, 0x30, 0x4d, 0x41, 0x42 };
    }

    public ActivateMifare(Context context, CardDispenser dispenser) {
        initCommandDefinitions();
        this.context = context;
        this.dispenser = dispenser;
    }

    @Override
    public void initCommandDefinitions() {
        command = new byte[activateMifareCommand().length];
        command = activateMifareCommand();

        // The two heads differ only in their first byte. Their last two bytes equal the command's
        // second and third bytes, which ties a reply to this command.
        responsePositiveHead = new byte[3];
        responsePositiveHead[0] = (byte) 0x50;
        responsePositiveHead[1] = (byte) 0x5a;
        responsePositiveHead[2] = (byte) 0x30;

        responseNegativeHead = new byte[3];
        responseNegativeHead[0] = (byte) 0x4e;
        responseNegativeHead[1] = (byte) 0x5a;
        responseNegativeHead[2] = (byte) 0x30;
    }

    /**
     * Sends through the dispenser argument instead of the one stored by the constructor, behind
     * the same empty-UID guard.
     */
    public void execute(CardDispenser dispenser) throws CardDispenserUsbConnectionException, CardDispenserException {
        if(TextUtils.isEmpty(cardUID))
            analyseResponse(dispenser.executeCommand(command));
    }

    @Override
    public void execute() throws CardDispenserException {
        Log.d("Card Dispenser","Execute Activate Mifare");
        if(TextUtils.isEmpty(cardUID))
            analyseResponse(dispenser.executeCommand(command));
    }

    @Override
    public void analyseResponse(byte[] response) throws CardDispenserException {
        DalnovexSmartConverter.byteArrayToHexString(response);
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

        cardType(response[6]);
        // A type_b or no_type card leaves cardUID untouched, so an earlier UID survives and a null
        // one stays null.
        if(cardType.equals("type_a") || cardType.equals("mifare")){
            getATQA(response[6],response[7]);
            getUID(response);
        }
    }

    /**
     * Compares the byte with the characters 'A', 'B' and 'M'. Any other value, zero included,
     * gives "no_type", so cardType is never null after this call.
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

        // Reads indices 9 through 12, which is four bytes, so the reply must hold at least 13
        // bytes or an ArrayIndexOutOfBoundsException is thrown. The getHex strings are joined in
        // order, then every space is removed.
        for(int i = 9; i <= 12; i++){
            uid = uid + CardDispenserFactory.getHex(response[i]);
        }
        cardUID = uid.replaceAll(" ", "");
    }
}
