/*
 * Sends a three-byte command to the dispenser and checks the reply against a positive head. On a
 * match it reads the byte at index 5 into seven sensor flags, which readyForInsertCard later
 * reads. The constructor builds the command and heads, execute sends and analyses, and the query
 * means something only after execute has run.
 */
package com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n310.general;

import android.content.Context;
import android.util.Log;

import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenser;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserFactory;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.CardDispenserCommand;

public class PermitCardInCommand extends CardDispenserCommand {

    private Context context;
    private CardDispenser dispenser;

    private byte[] responsePositiveHead;
    private byte[] responseNegativeHead;

    private byte[] command;

    public PermitCardInCommand(Context context, CardDispenser dispenser) {
        // The command is set before initCommandDefinitions, which here builds only the two
        // response heads.
        command = premitCardInCommand();
        initCommandDefinitions();
        this.context = context;
        this.dispenser = dispenser;
    }

    public static byte[] premitCardInCommand() {
        return new byte[]{0x43, 0x3A, 0x30};
    }

    @Override
    public void initCommandDefinitions() {
        responsePositiveHead = new byte[3];
        responsePositiveHead[0] = 0x50;
        responsePositiveHead[1] = 0x3A;
        responsePositiveHead[2] = 0x30;

        responseNegativeHead = new byte[3];
        responseNegativeHead[0] = 0x4E;
        responseNegativeHead[1] = 0x3A;
        responseNegativeHead[2] = 0x30;
    }

    @Override
    public void execute() {
        byte[] response = dispenser.executeCommand(command);

        CardDispenserFactory.getHex(response);

        analyseResponse(response);
    }

    @Override
    public void analyseResponse(byte[] response) {
        if (responseSuccess(response, responsePositiveHead)) {
            // Both readers index into the response, so a matching reply must hold at least six
            // bytes or an ArrayIndexOutOfBoundsException follows.
            analyseSt(response);
            analyseSe(response);
        } else {
            // Failure is only logged: execute returns normally and the flags keep whatever the
            // last successful run left, or false if none succeeded.
            Log.e("", "something wrong");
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
        // Each flag below is statusActive on this byte at positions 0 to 6.
        byte se3 = response[5];
        cardWidthSensor = statusActive(se3, 0);
        pd2WithCard = statusActive(se3, 1);
        pd3WithCard = statusActive(se3, 2);
        pd4WithCard = statusActive(se3, 3);
        pi1ShutterClose = statusActive(se3, 4);
        pi2IcContact = statusActive(se3, 5);
        cap = statusActive(se3, 6);
    }

    public boolean readyForInsertCard() {
        // cardWidthSensor starts false, so this returns true before any successful execute, and
        // false after a reply whose position 0 is active.
        return !cardWidthSensor;
    }
}
