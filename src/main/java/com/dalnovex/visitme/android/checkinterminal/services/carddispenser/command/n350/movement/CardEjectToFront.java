/*
 * Sends a fixed three-byte command to the dispenser and checks the reply against a positive head.
 * Both execute methods analyse the reply. analyseResponse has no else branch, so a reply without
 * the positive head returns quietly and no exception comes from this class.
 */
package com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n350.movement;

import android.content.Context;

import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenser;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserFactory;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.CardDispenserCommand;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.usb.CardDispenserUsbConnectionException;

public class CardEjectToFront extends CardDispenserCommand {

    private Context context;
    private CardDispenser dispenser;

    private byte[] command;
    private byte[] responsePositiveHead;
    private byte[] responseNegativeHead;

    public static byte[] cardEject() {
        return new byte[] { 0x43, 0x33, 0x30 };
    }

    public CardEjectToFront(Context context, CardDispenser dispenser) {
        initCommandDefinitions();
        this.context = context;
        this.dispenser = dispenser;
    }

    @Override
    public void initCommandDefinitions() {
        command = new byte[cardEject().length];
        command = cardEject();

        // The first byte separates positive from negative; the last two bytes repeat the command's
        // second and third bytes.
        responsePositiveHead = new byte[3];
        responsePositiveHead[0] = (byte) 0x50;
        responsePositiveHead[1] = (byte) 0x33;
        responsePositiveHead[2] = (byte) 0x30;

        responseNegativeHead = new byte[3];
        responseNegativeHead[0] = (byte) 0x4e;
        responseNegativeHead[1] = (byte) 0x33;
        responseNegativeHead[2] = (byte) 0x30;
    }

    /**
     * Sends through the dispenser passed in rather than the one given to the constructor.
     */
    public void execute(CardDispenser dispenser) throws CardDispenserUsbConnectionException {
        analyseResponse(dispenser.executeCommand(command));
    }

    @Override
    public void execute() {
        analyseResponse(dispenser.executeCommand(command));
    }

    /**
     * Only the positive head is tested, so a negative or malformed reply ends here with no error.
     */
    @Override
    public void analyseResponse(byte[] response) {
        if(responseSuccess(response, responsePositiveHead)) {
            //analyseStatus
            analyseSt(response);
        }
    }

    private void analyseSt(byte[] response) {
        CardDispenserFactory.getHex(response[4]);
        CardDispenserFactory.getHex(response[3]);
    }

}
