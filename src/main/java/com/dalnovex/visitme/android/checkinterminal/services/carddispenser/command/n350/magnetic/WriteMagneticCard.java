/*
 * Sends a write command made of a three-byte prefix and a payload converted from a string by
 * DalnovexSmartConverter, then reads a card type and UID from a positive reply.
 * initCommandDefinitions, called by the constructor, builds command with a fixed payload. The
 * three-argument execute builds a fresh command from its destinationCardUID argument and leaves
 * the stored one as it is. analyseResponse sends a positive reply through analyseSt and cardData,
 * which set cardType and, for type_a or mifare, cardUID; any other reply goes to analyseError.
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

public class WriteMagneticCard extends CardDispenserCommand {
    private Context context;
    private byte[] command;
    private byte[] responsePositiveHead;
    private byte[] responseNegativeHead;
    private CardDispenser dispenser;


    /**
     * Set by cardType from reply byte 5; it stays null until a positive reply has been parsed.
     */
    private String cardType;
    private String atqa;
    private String sak;
    /**
     * Filled only by getUID, which cardData calls only for type_a or mifare replies.
     */
    private String cardUID;


    public String getCardUID() {
        return cardUID;
    }


    public static byte[] protocolCommand() {
        byte[] bytes = new byte[3];
        bytes[0] = 0x43;
        bytes[1] = 0x37;
        bytes[2] = 0x32;
        return bytes;
    }

    public WriteMagneticCard(Context context, CardDispenser dispenser) {

        initCommandDefinitions();

        this.context = context;
        this.dispenser = dispenser;
    }

    @Override
    public void initCommandDefinitions() {

        // The payload is fixed when the object is built. Its byte count is whatever
        // DalnovexSmartConverter.stringToByteArray returns.
        byte[] destinationCardUID = DalnovexSmartConverter.stringToByteArray("223344");

        this.command = new byte[protocolCommand().length + destinationCardUID.length];

        // The prefix occupies indices 0 to 2 and the payload follows from index 3, so with an
        // n-byte payload command is 3 + n bytes long.
        for (int i = 0; i < protocolCommand().length; i++) {
            this.command[i] = protocolCommand()[i];
        }

        for (int i = 0; i < destinationCardUID.length; i++) {
            this.command[protocolCommand().length + i] = destinationCardUID[i];
        }


        responsePositiveHead = new byte[3];
        responsePositiveHead[0] = 0x50;
        responsePositiveHead[1] = 0x37;
        responsePositiveHead[2] = 0x32;

        responseNegativeHead = new byte[3];
        responseNegativeHead[0] = 0x4E;
        responseNegativeHead[1] = 0x37;
        responseNegativeHead[2] = 0x32;
    }

    /**
     * Sends the protocol prefix followed by the given destinationCardUID payload.
     */
    public void execute(CardDispenser dispenser, int beepDuration, String destinationCardUID) throws CardDispenserUsbConnectionException, CardDispenserException {

        byte[] payload = DalnovexSmartConverter.stringToByteArray(destinationCardUID);
        byte[] prefix = protocolCommand();
        // Example: if the argument converts to four bytes, writeCommand is seven bytes long, with
        // the prefix in indices 0 to 2 and the payload in 3 to 6.
        byte[] writeCommand = new byte[prefix.length + payload.length];
        System.arraycopy(prefix, 0, writeCommand, 0, prefix.length);
        System.arraycopy(payload, 0, writeCommand, prefix.length, payload.length);

        // this.command keeps its value from construction, so a later no-argument execute still
        // sends the fixed payload.
        byte[] response = dispenser.executeCommand(writeCommand);
        analyseResponse(response);
    }


    @Override
    public void execute() throws CardDispenserException {
        Log.d("Card Dispenser", "Write Magnetic Card");
        // Once a type_a or mifare reply has set cardUID, further calls send nothing; other card
        // types leave it null, so the next call sends again.
        if (TextUtils.isEmpty(cardUID)) {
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

    private void cardData(byte[] response) {

        byte azw = response[4];
        String azwValue = "";
        azwValue = CardDispenserFactory.getHex(azw);

        byte ast = response[3];
        String astValue = "";
        astValue = CardDispenserFactory.getHex(ast);

        byte type = response[5];
        cardType(type);

        // cardType is always set just above, so equals never meets a null here; for type_b or
        // no_type, neither bytes 6 and 7 nor the UID are read.
        if(cardType.equals("type_a") || cardType.equals("mifare")){

            byte atqaSAK1 = response[6];
            byte atqaSAK2 = response[7];
            getATQA(atqaSAK1, atqaSAK2);

            getUID(response);
        }
    }

    private void cardType(byte type){


            // Example: byte 0x4D gives mifare and byte 0x42 gives type_b; every byte not listed
            // yields no_type.
            if (type == 0x41) {
                cardType = "type_a";
            } else if (type == 0x42) {
                cardType = "type_b";
            } else if (type == 0x4D) {
                cardType = "mifare";
            } else {
                cardType = "no_type";
            }
    }

    private void getATQA(byte atqaSak1, byte atqaSak2){

    }

    private void getUID(byte[] response){

        String printer = CardDispenserFactory.getHex(response);

        // UID is read from response bytes 8 to 11
        int x = 8, uidLength = 8;
        String uid="", hexaValue = "";
        // With x = 8 and uidLength = 8 the upper bound is 8 + 4 - 1 = 11, so exactly four bytes,
        // at indices 8 to 11, are read; a reply shorter than twelve bytes throws
        // ArrayIndexOutOfBoundsException.
        for (int i = x; i <= 8 + (uidLength/2)-1; i++) {
                hexaValue = CardDispenserFactory.getHex(response[i]);
                uid+=hexaValue;
        }
        cardUID = uid.replaceAll(" ", "");
    }



}
