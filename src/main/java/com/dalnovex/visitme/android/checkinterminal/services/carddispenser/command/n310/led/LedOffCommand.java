/*
 * Sends a three-byte command to the dispenser and checks the reply against a two-byte positive
 * head. On a match the bytes at index 4 and 3 go to getHex, and any other reply is ignored without
 * an error. The command and heads are fixed when the constructor calls initCommandDefinitions.
 */
package com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n310.led;

import android.content.Context;

import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenser;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserFactory;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.CardDispenserCommand;

public class LedOffCommand extends CardDispenserCommand {

    private Context context;
    private CardDispenser dispenser;

    private byte[] responsePositiveHead;
    private byte[] responseNegativeHead;

    private byte[] command;

    /**
     * Static, so it can be used without an instance; each call returns a new array.
     */
    public static byte[] switchLedOffCommand() {
        return new byte[]{0x43, 0x35, 0x30};
    }

    public LedOffCommand(Context context, CardDispenser dispenser) {
        initCommandDefinitions();
        this.context = context;
        this.dispenser = dispenser;
    }

    @Override
    public void initCommandDefinitions() {
        command = new byte[switchLedOffCommand().length];
        command = switchLedOffCommand();

        responsePositiveHead = new byte[2];
        responsePositiveHead[0] = 0x50;
        responsePositiveHead[1] = 0x35;


        responseNegativeHead = new byte[2];
        responseNegativeHead[0] = 0x4E;
        responseNegativeHead[1] = 0x35;
    }

    @Override
    public void execute() {
        // execute returns nothing and throws nothing here, so the caller gets no sign of whether
        // the reply matched.
        byte[] response = dispenser.executeCommand(command);

        analyseResponse(response);
    }

    @Override
    public void analyseResponse(byte[] response) {
        // A matching reply needs at least five bytes, because analyseSt reads index 4.
        if (responseSuccess(response, responsePositiveHead)) {
            analyseSt(response);
        }
    }

    private void analyseSt(byte[] response) {
        CardDispenserFactory.getHex(response[4]);
        CardDispenserFactory.getHex(response[3]);
    }
}
