/*
 * Both execute methods send the same command and pass the reply to analyseResponse, which branches
 * on whether it starts with the positive head. The constructor calls initCommandDefinitions before
 * it stores context and dispenser. That method reads neither, so the order does no harm.
 */
package com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n350.movement;

import android.content.Context;

import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenser;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserFactory;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.CardDispenserCommand;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.exceptions.CardDispenserException;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.usb.CardDispenserUsbConnectionException;

/**
 * Sends the four-byte stacker command. A negative reply raises a CardDispenserException.
 */
public class CardFromStackerCommand extends CardDispenserCommand {

    private Context context;
    private CardDispenser dispenser;

    private byte[] command;
    private byte[] responsePositiveHead;
    private byte[] responseNegativeHead;

    /**
     * An instance method, unlike the static builders in the eject and mifare commands. It returns
     * a new array on each call, and command keeps the one built in initCommandDefinitions.
     */
    public byte[] cardFromStackerBox() {
        return new byte[] { 0x43, 0x32, 0x32, 0x31 };
    }

    public CardFromStackerCommand(Context context, CardDispenser dispenser) {
        initCommandDefinitions();
        this.context = context;
        this.dispenser = dispenser;
    }

    @Override
    public void initCommandDefinitions() {
        command = new byte[cardFromStackerBox().length];
        command = cardFromStackerBox();

        // The heads carry only the command's second and third bytes after the leading byte, so the
        // command's fourth byte is never matched against the reply.
        responsePositiveHead = new byte[3];
        responsePositiveHead[0] = (byte) 0x50;
        responsePositiveHead[1] = (byte) 0x32;
        responsePositiveHead[2] = (byte) 0x32;

        responseNegativeHead = new byte[3];
        responseNegativeHead[0] = (byte) 0x4e;
        responseNegativeHead[1] = (byte) 0x32;
        responseNegativeHead[2] = (byte) 0x32;
    }

    /**
     * Uses the given dispenser and passes the reply to analyseResponse.
     */
    public void execute(CardDispenser dispenser) throws CardDispenserUsbConnectionException, CardDispenserException {
        analyseResponse(dispenser.executeCommand(command));
    }

    @Override
    public void execute() throws CardDispenserException {
        // The reply is passed to analyseResponse, so the outcome of the move is checked on this path.
        analyseResponse(dispenser.executeCommand(command));
    }

    @Override
    public void analyseResponse(byte[] response) throws CardDispenserException {
        // A negative reply raises an error through analyseError.
        if(responseSuccess(response, responsePositiveHead)) {
            //analyseStatus
            analyseSt(response);
        } else {
            // responseSuccess is tested first, so a reply that matches neither head also lands
            // here.
            analyseError(response, responseNegativeHead);
        }
    }

    private void analyseSt(byte[] response) {
        CardDispenserFactory.getHex(response[4]);
        CardDispenserFactory.getHex(response[3]);
    }

}
