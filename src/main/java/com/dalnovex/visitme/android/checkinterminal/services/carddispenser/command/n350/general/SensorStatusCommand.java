/*
 * Sends a three-byte status command and turns byte 5 of a positive reply into seven flags, which
 * readyForInsertCard, wasCardInserted and isCardAtReaderPosition read. execute() sends through the
 * stored dispenser and execute(CardDispenser) through the one passed in. Both route the raw reply
 * into analyseResponse, which sends a null or non-positive reply, with the negative head, to the
 * inherited analyseError, declared to throw CardDispenserException. Callers should execute before
 * querying, since every flag starts false.
 */
package com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n350.general;

import android.content.Context;

import com.dalnovex.visitme.android.checkinterminal.apphelper.DalnovexSmartConverter;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenser;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserFactory;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.CardDispenserCommand;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.exceptions.CardDispenserException;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.usb.CardDispenserUsbConnectionException;

/**
 * Queries the sensors. After execute(), the flags and the three query methods reflect the last
 * matching reply. Status bytes sit at the same positions as in the other commands: st at 3 and 4,
 * se at 5.
 */
public class SensorStatusCommand extends CardDispenserCommand{

    private byte[] command; // will be sent to dispenser
    private byte[] responsePositiveHead;
    private byte[] responseNegativeHead;

    public SensorStatusCommand(Context context, CardDispenser dispenser) {
        initCommandDefinitions();

        this.context = context;
        this.dispenser = dispenser;
    }

    /**
     * Package-private; while they are still false, readyForInsertCard returns true and the other
     * two queries return false.
     */
    boolean cardWidthSensor = false;
    boolean pd2WithCard = false;
    boolean pd3WithCard = false;
    boolean pd4WithCard = false;
    boolean pi1ShutterClose = false;
    boolean pi2IcContact = false;
    boolean cap = false;

    private Context context;

    private CardDispenser dispenser;

    public byte[] sensorStatusCommand(){return new byte[] { 0x43, 0x31, 0x30};}

    @Override
    public void initCommandDefinitions() {
        command = new byte[sensorStatusCommand().length];
        command = sensorStatusCommand();

        //0x50 0x31 0x30 0x30 0x31 0x30 0x30
        responsePositiveHead = new byte[3];
        // The head is 0x50 followed by the command's second and third bytes, matching the first
        // three bytes of the sample reply above.
        responsePositiveHead[0] = 0x50;
        responsePositiveHead[1] = 0x31;
        responsePositiveHead[2] = 0x30;

        responseNegativeHead = new byte[3];
        responseNegativeHead[0] = 0x4E;
        responseNegativeHead[1] = 0x31;
        responseNegativeHead[2] = 0x30;
    }


    /**
     * Ignores the stored dispenser field; CardDispenserException can come from analyseResponse.
     */
    public void execute(CardDispenser dispenser) throws CardDispenserUsbConnectionException, CardDispenserException {
        byte[] response = dispenser.executeCommand(command);

        // Analyse response
        analyseResponse(response);



    }

    @Override
    public void execute() throws CardDispenserException {
        byte[] response = dispenser.executeCommand(command);

        // Analyse response
        analyseResponse(response);
    }

    @Override
    public void analyseResponse(byte[] response) throws CardDispenserException {
        byte[] responseString = response;
        String testHexString = DalnovexSmartConverter.byteArrayToHexString(responseString);

        // The null check comes first, so a null reply never reaches responseSuccess and goes to
        // analyseError instead; a positive reply needs at least six bytes for the reads of bytes 3
        // to 5.
        if (response != null && responseSuccess(response, responsePositiveHead)) {
            analyseSt(response);
            analyseSe(response);
        }else {
            // On this path the flags are left alone and keep the values from the last positive
            // reply.
            analyseError(response,responseNegativeHead);
        }
    }

    private void analyseSt(byte[] response) {
        String str_st1 = CardDispenserFactory.getHex(response[4]);
        String str_st2 = CardDispenserFactory.getHex(response[3]);
    }

    private void analyseSe(byte[] response) {
        byte reactiveStatus = response[5];
         cardWidthSensor = false;
         pd2WithCard = false;
         pd3WithCard = false;
         pd4WithCard = false;
         pi1ShutterClose = false;
         pi2IcContact = false;
         cap = false;

        // Uses the same position-to-flag mapping as PermitCardInCommand, and also reads the status
        // from byte 5.
        cardWidthSensor = statusActive(reactiveStatus, 0);
        pd2WithCard = statusActive(reactiveStatus, 1);
        pd3WithCard = statusActive(reactiveStatus, 2);
        pd4WithCard = statusActive(reactiveStatus, 3);
        pi1ShutterClose = statusActive(reactiveStatus, 4);
        pi2IcContact = statusActive(reactiveStatus, 5);
        cap = statusActive(reactiveStatus, 6);
    }

    /**
     * True when position 0 of byte 5 was inactive in the last positive reply, or when no positive
     * reply has been analysed yet.
     */
    public boolean readyForInsertCard(){
        if(cardWidthSensor){
            return false;
        }
        return true;
    }

    /**
     * Reflects position 1 of byte 5 from the last positive reply; false until one arrives.
     */
    public boolean wasCardInserted(){
        if(pd2WithCard){
            return true;
        }
        return false;
    }

    /**
     * Reflects position 2 of byte 5 from the last positive reply; false until one arrives.
     */
    public boolean isCardAtReaderPosition(){
        if(pd3WithCard){
            return true;
        }
        return false;
    }
}
