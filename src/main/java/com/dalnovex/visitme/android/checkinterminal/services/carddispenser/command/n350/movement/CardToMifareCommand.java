/*
 * Sends a fixed three-byte command. On a positive reply, it holds the calling thread for one
 * second. The no-argument execute uses the stored dispenser and analyses the reply. The overload
 * that takes a dispenser only sends, so it skips both the pause and analyseError. Replies without
 * the positive head go to analyseError with the negative head.
 */
package com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n350.movement;

import android.content.Context;

import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenser;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserFactory;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.CardDispenserCommand;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.exceptions.CardDispenserException;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.usb.CardDispenserUsbConnectionException;

public class CardToMifareCommand extends CardDispenserCommand {

    private Context context;
    private CardDispenser dispenser;

    private byte[] command;
    private byte[] responsePositiveHead;
    private byte[] responseNegativeHead;

    public byte[] moveCardToIcc() {
        return new byte[] { 0x43, 0x40, 0x38 };
    }

    public CardToMifareCommand(Context context, CardDispenser dispenser) {
        initCommandDefinitions();
        this.context = context;
        this.dispenser = dispenser;
    }

    @Override
    public void initCommandDefinitions() {
        command = new byte[3];
        command = moveCardToIcc();

        // Only the first byte differs between the heads; the other two repeat the command's second
        // and third bytes.
        responsePositiveHead = new byte[3];
        responsePositiveHead[0] = (byte) 0x50;
        responsePositiveHead[1] = (byte) 0x40;
        responsePositiveHead[2] = (byte) 0x38;

        responseNegativeHead = new byte[3];
        responseNegativeHead[0] = (byte) 0x4e;
        responseNegativeHead[1] = (byte) 0x40;
        responseNegativeHead[2] = (byte) 0x38;
    }

    public void execute(CardDispenser dispenser) throws CardDispenserUsbConnectionException {
        // Sends without reading the reply, so this path never pauses and never calls analyseError.
        dispenser.executeCommand(command);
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
            // The one-second pause follows only a positive reply and blocks the thread that called
            // execute, including a UI thread if called from there.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // An interrupt cuts the pause short and is printed. The interrupted flag is
                // restored and no exception reaches the caller.
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }
        else{
            // Any reply that does not start with the positive head, whether negative or malformed,
            // is handed over here.
            analyseError(response, responseNegativeHead);
        }
    }

    private void analyseSt(byte[] response) {
        CardDispenserFactory.getHex(response[4]);
        CardDispenserFactory.getHex(response[3]);
    }

}
