/*
 * Sends a three-byte command through the dispenser and, when the reply matches the positive head,
 * passes its bytes at index 4 and 3 to getHex. Any other reply is ignored without a log or
 * exception. No state is kept beyond the command and the two heads built at construction.
 */
package com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n310.general;

import android.content.Context;

import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenser;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserFactory;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.CardDispenserCommand;

public class ProhibitCardInCommand extends CardDispenserCommand {

    private Context context;
    private CardDispenser dispenser;

    private byte[] responsePositiveHead;
    private byte[] responseNegativeHead;

    private byte[] command;

    /**
     * Static, so the command bytes can be had without an instance; each call returns a new array.
     */
    public static byte[] prohibitCardInCommand(){
        return new byte[]{0x43, 0x3A, 0x31};
    }

    public ProhibitCardInCommand(Context context, CardDispenser dispenser) {
        // Unlike the permit command, the command bytes are built inside initCommandDefinitions, so
        // calling it again rebuilds them too.
        initCommandDefinitions();
        this.context = context;
        this.dispenser = dispenser;
    }

    @Override
    public void initCommandDefinitions() {
        command = new byte[prohibitCardInCommand().length];
        command = prohibitCardInCommand();

        responsePositiveHead = new byte[3];
        responsePositiveHead[0] = 0x50;
        responsePositiveHead[1] = 0x3A;
        responsePositiveHead[2] = 0x31;

        responseNegativeHead = new byte[3];
        responseNegativeHead[0] = 0x4E;
        responseNegativeHead[1] = 0x3A;
        responseNegativeHead[2] = 0x31;
    }

    @Override
    public void execute() {
        byte[] response = dispenser.executeCommand(command);

        analyseResponse(response);
    }

    @Override
    public void analyseResponse(byte[] response) {
        // A matching reply needs at least five bytes, since analyseSt reads index 4.
        if (responseSuccess(response, responsePositiveHead)) {
            analyseSt(response);
        }
    }

    private void analyseSt(byte[] response) {
        CardDispenserFactory.getHex(response[4]);
        CardDispenserFactory.getHex(response[3]);
    }
}
