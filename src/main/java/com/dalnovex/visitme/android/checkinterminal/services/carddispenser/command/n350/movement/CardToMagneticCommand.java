/*
 * Sends a fixed three-byte command. The execute method that takes a dispenser passes the reply to
 * analyseResponse. The no-argument execute sends through the stored dispenser and ignores the
 * reply. analyseResponse acts only on a positive reply and has no branch for any other reply.
 */
package com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n350.movement;

import android.content.Context;

import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenser;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserFactory;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.CardDispenserCommand;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.usb.CardDispenserUsbConnectionException;

public class CardToMagneticCommand extends CardDispenserCommand {

    private Context context;
    private CardDispenser dispenser;

    private byte[] command;
    private byte[] responsePositiveHead;
    private byte[] responseNegativeHead;

    public byte[] moveCardTomagnetic() {
        return new byte[] { 0x43, 0x36, 0x30 };
    }

    public CardToMagneticCommand(Context context, CardDispenser dispenser) {
        initCommandDefinitions();
        this.context = context;
        this.dispenser = dispenser;
    }

    @Override
    public void initCommandDefinitions() {
        command = new byte[moveCardTomagnetic().length];
        command = moveCardTomagnetic();

        // The heads differ only in their first byte, and their last two bytes match the command's
        // second and third bytes.
        responsePositiveHead = new byte[3];
        responsePositiveHead[0] = (byte) 0x50;
        responsePositiveHead[1] = (byte) 0x36;
        responsePositiveHead[2] = (byte) 0x30;

        responseNegativeHead = new byte[3];
        responseNegativeHead[0] = (byte) 0x4e;
        responseNegativeHead[1] = (byte) 0x36;
        responseNegativeHead[2] = (byte) 0x30;
    }

    /**
     * Uses the dispenser argument rather than the stored one and is the only path here that
     * analyses the reply.
     */
    public void execute(CardDispenser dispenser) throws CardDispenserUsbConnectionException {
        analyseResponse(dispenser.executeCommand(command));
    }

    @Override
    public void execute() {
        // The reply is thrown away, so analyseResponse does not run when this overload is called.
        dispenser.executeCommand(command);
    }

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
