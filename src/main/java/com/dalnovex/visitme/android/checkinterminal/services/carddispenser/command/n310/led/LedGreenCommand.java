/*
 * Sends a three-byte command through the dispenser and, if the reply matches the positive head,
 * passes its bytes at index 4 and 3 to getHex. A non-matching reply is dropped silently. The
 * command and heads are set once, by the constructor's call to initCommandDefinitions.
 */
package com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n310.led;

import android.content.Context;

import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenser;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserFactory;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.CardDispenserCommand;

public class LedGreenCommand extends CardDispenserCommand {

    private Context context;
    private CardDispenser dispenser;

    private byte[] responsePositiveHead;
    private byte[] responseNegativeHead;

    private byte[] command;

    /**
     * Instance method, unlike the static builders of the off and permit commands, so it needs a
     * constructed object.
     */
    public byte[] switchLedGreenCommand() {
        return new byte[]{0x43, 0x35, 0x31};
    }

    public LedGreenCommand(Context context, CardDispenser dispenser) {
        initCommandDefinitions();
        this.context = context;
        this.dispenser = dispenser;
    }

    @Override
    public void initCommandDefinitions() {
        command = new byte[3];
        command = switchLedGreenCommand();

        // The heads are two bytes, one shorter than the command, and are identical in all three
        // LED commands.
        responsePositiveHead = new byte[2];
        responsePositiveHead[0] = 0x50;
        responsePositiveHead[1] = 0x35;


        responseNegativeHead = new byte[2];
        responseNegativeHead[0] = 0x4E;
        responseNegativeHead[1] = 0x35;
    }

    @Override
    public void execute() {
        byte[] response = dispenser.executeCommand(command);

        analyseResponse(response);
    }

    @Override
    public void analyseResponse(byte[] response) {
        if (responseSuccess(response, responsePositiveHead)) {
            analyseSt(response);
        }
    }

    private void analyseSt(byte[] response) {
        CardDispenserFactory.getHex(response[4]);
        CardDispenserFactory.getHex(response[3]);
    }
}
