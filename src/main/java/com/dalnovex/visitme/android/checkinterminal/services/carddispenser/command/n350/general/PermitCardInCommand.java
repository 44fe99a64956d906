/*
 * Sends the three-byte command from premitCardInCommand and, on a positive reply, turns status
 * byte 5 into seven flags that readyForInsertCard later reads. A field initializer sets the
 * command, and initCommandDefinitions builds the heads, both before the dispenser is stored.
 * execute() uses the stored dispenser, execute(CardDispenser) uses the one passed in, and both run
 * the same analyseResponse. The flags start false. A reply that does not match only logs and
 * leaves the flags as the last positive reply set them.
 */
package com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n350.general;

import android.content.Context;
import android.util.Log;

import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenser;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserFactory;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.CardDispenserCommand;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.usb.CardDispenserUsbConnectionException;

public class PermitCardInCommand extends CardDispenserCommand {

    private byte[] command = premitCardInCommand(); // will be sent to dispenser
    private byte[] responsePositiveHead;
    private byte[] responseNegativeHead;


    public static byte[] premitCardInCommand() {
        return new byte[]{0x43, 0x3A, 0x30};
    }

    private Context context;

    private CardDispenser dispenser;

    public PermitCardInCommand(Context context, CardDispenser dispenser) {
        initCommandDefinitions();

        this.context = context;
        this.dispenser = dispenser;
    }

    @Override
    public void initCommandDefinitions() {
        responsePositiveHead = new byte[3];
        // The head is 0x50 followed by the command's second and third bytes; the negative head
        // swaps 0x50 for 0x4E.
        responsePositiveHead[0] = 0x50;
        responsePositiveHead[1] = 0x3A;
        responsePositiveHead[2] = 0x30;

        responseNegativeHead = new byte[3];
        responseNegativeHead[0] = 0x4E;
        responseNegativeHead[1] = 0x3A;
        responseNegativeHead[2] = 0x30;
    }

    /**
     * Each flag is taken from one position of byte 5 by the inherited statusActive, positions 0 to
     * 6 in declaration order.
     */
    boolean cardWidthSensor = false;
    boolean pd2WithCard = false;
    boolean pd3WithCard = false;
    boolean pd4WithCard = false;
    boolean pi1ShutterClose = false;
    boolean pi2IcContact = false;
    boolean cap = false;



    /**
     * Sends through the given dispenser rather than the stored field, so it works whichever
     * dispenser the constructor received.
     */
    public void execute(CardDispenser dispenser) throws CardDispenserUsbConnectionException {
        byte[] response = dispenser.executeCommand(command);
        // Analyse response
        analyseResponse(response);
    }

    @Override
    public void execute() {
        byte[] response = dispenser.executeCommand(command);
        String str = CardDispenserFactory.getHex(response);
        // Analyse response
        analyseResponse(response);
    }

    @Override
    public void analyseResponse(byte[] response) {
        if (responseSuccess(response, responsePositiveHead)) {
            // analyseSt and analyseSe read bytes 3, 4 and 5, so a matching reply needs at least
            // six bytes or ArrayIndexOutOfBoundsException is thrown.
            analyseSt(response);
            analyseSe(response);
        } else {
            Log.e("", "something wrong");
        }
    }

    private void analyseSt(byte[] response) {
        String str_st1 = CardDispenserFactory.getHex(response[4]);
        String str_st2 = CardDispenserFactory.getHex(response[3]);
    }

    private void analyseSe(byte[] response) {
        byte reactiveStatus = response[5];
        // Every flag is reassigned on each positive reply, so no value carries over from an
        // earlier positive reply.
        cardWidthSensor = statusActive(reactiveStatus, 0);
        pd2WithCard = statusActive(reactiveStatus, 1);
        pd3WithCard = statusActive(reactiveStatus, 2);
        pd4WithCard = statusActive(reactiveStatus, 3);
        pi1ShutterClose = statusActive(reactiveStatus, 4);
        pi2IcContact = statusActive(reactiveStatus, 5);
        cap = statusActive(reactiveStatus, 6);
    }

    /**
     * True before any positive reply, since cardWidthSensor starts false, and afterwards whenever
     * position 0 of byte 5 was inactive in the last positive reply.
     */
    public boolean readyForInsertCard() {
        if (cardWidthSensor) {
            return false;
        }
        return true;
    }
}
