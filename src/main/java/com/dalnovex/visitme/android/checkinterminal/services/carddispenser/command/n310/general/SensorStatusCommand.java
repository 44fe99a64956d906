/*
 * Queries the dispenser's sensors with a three-byte command and turns the byte at index 5 of a
 * matching reply into seven boolean fields, which the query methods below read. Any other reply,
 * or no reply, goes to analyseError and then raises CardDispenserException, so unlike the permit
 * command the caller learns of failure. The fields persist between execute calls, so a query after
 * a failed execute returns the values of the last successful one, or answers based on all-false
 * flags if none succeeded.
 */
package com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n310.general;

import android.content.Context;

import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenser;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserFactory;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.CardDispenserCommand;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.exceptions.CardDispenserException;

public class SensorStatusCommand extends CardDispenserCommand {

    private Context context;
    private CardDispenser dispenser;

    private byte[] responsePositiveHead;
    private byte[] responseNegativeHead;

    private byte[] command;

    /**
     * Not static, so it is called on the instance being built from initCommandDefinitions.
     */
    public byte[] sensorStatusCommand() {
        return new byte[]{0x43, 0x31, 0x31};
    }

    public SensorStatusCommand(Context context, CardDispenser dispenser) {
        initCommandDefinitions();
        this.context = context;
        this.dispenser = dispenser;

    }

    @Override
    public void initCommandDefinitions() {
        command = new byte[3];
        command = sensorStatusCommand();

        responsePositiveHead = new byte[3];
        responsePositiveHead[0] = 0x50;
        responsePositiveHead[1] = 0x31;
        responsePositiveHead[2] = 0x31;

        responseNegativeHead = new byte[3];
        responseNegativeHead[0] = 0x4E;
        responseNegativeHead[1] = 0x4B;
        responseNegativeHead[2] = 0x31;
    }

    @Override
    public void execute() throws CardDispenserException {
        byte[] response = dispenser.executeCommand(command);
        analyseResponse(response);
    }


    @Override
    public void analyseResponse(byte[] response) throws CardDispenserException {
        // The null case is handled here so that responseSuccess is never given null; analyseError
        // still receives it.
        if (response != null) {
            if (responseSuccess(response, responsePositiveHead)) {
                analyseSt(response);
                // analyseSe reads index 5, so a matching reply must hold at least six bytes.
                analyseSe(response);

            } else {
                analyseError(response, responseNegativeHead);
                throw new CardDispenserException("Something wrong during request");
            }
        } else {
            analyseError(response, responseNegativeHead);
            throw new CardDispenserException("Something wrong during request");
        }
    }

    private void analyseSt(byte[] response) {
        CardDispenserFactory.getHex(response[4]);
        CardDispenserFactory.getHex(response[3]);
    }

    boolean cardWidthSensor = false;
    boolean pd2WithCard = false;
    boolean pd3WithCard = false;
    boolean pd4WithCard = false;
    boolean pi1ShutterClose = false;
    boolean pi2IcContact = false;
    boolean cap = false;


    private void analyseSe(byte[] response) {
        byte se3 = response[5];

        //reset status
        cardWidthSensor = false;
        pd2WithCard = false;
        pd3WithCard = false;
        pd4WithCard = false;
        pi1ShutterClose = false;
        pi2IcContact = false;
        cap = false;
        //set Status
        cardWidthSensor = statusActive(se3, 0);
        pd2WithCard = statusActive(se3, 1);
        pd3WithCard = statusActive(se3, 2);
        pd4WithCard = statusActive(se3, 3);
        pi1ShutterClose = statusActive(se3, 4);
        pi2IcContact = statusActive(se3, 5);
        cap = statusActive(se3, 6);
    }

    /**
     * Prüfen ob eine Karte (zurück) in den Schacht gefallen ist
     */
    public boolean readyForInsertCard() {
        // cardWidthSensor starts false, so this returns true before the first successful execute.
        return !cardWidthSensor;
    }

    public boolean wasCardInserted() {
        // True only when position 3 of the byte at index 5 of the last successful reply was active
        // according to statusActive.
        if (this.pd4WithCard) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Prüfen ob eine Karte aus dem Schacht entnommen wurde
     */
    public boolean wasCardTaken() {
        // Gives the same answer as readyForInsertCard, as both negate cardWidthSensor.
        return !cardWidthSensor;
    }

    /**
     * Prüfen ob Karte in Lese position bereit ist
     */
    public boolean isCardAtReaderPosition() {
       // Reflects position 2 of the last successful reply's byte at index 5.
       return this.pd3WithCard;
    }
}
