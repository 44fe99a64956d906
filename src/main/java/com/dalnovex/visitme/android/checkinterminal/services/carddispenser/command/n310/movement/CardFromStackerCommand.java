/*
 * Sends the fixed four-byte command from cardFromStackerBox through the stored dispenser and
 * checks the reply. The command and heads are built in the constructor before the dispenser is
 * stored, then execute hands the raw reply to analyseResponse. A reply that does not match the
 * positive head is dropped without a log entry or an exception.
 */
package com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n310.movement;

import android.content.Context;

import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenser;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserFactory;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.CardDispenserCommand;

public class CardFromStackerCommand extends CardDispenserCommand {

    private byte[] command; // will be sent to dispenser
    private byte[] responsePositiveHead;
    private byte[] responseNegativeHead;

    public byte[] cardFromStackerBox(){return new byte[] { 0x43, 0x32, 0x32,0x31 };}

    private Context context;

    private CardDispenser dispenser;

    public CardFromStackerCommand(Context context, CardDispenser dispenser) {
        initCommandDefinitions();

        this.context = context;
        this.dispenser = dispenser;
    }

    @Override
    public void initCommandDefinitions() {
        command = new byte[cardFromStackerBox().length];
        command = cardFromStackerBox();

        //0x50 0x32 0x32 0x30 0x31 0x30 0x30
        responsePositiveHead = new byte[3];
        // The head echoes only the command's second and third bytes, not its fourth (0x31); in the
        // sample reply above the byte at that position is 0x30.
        responsePositiveHead[0] = 0x50;
        responsePositiveHead[1] = 0x32;
        responsePositiveHead[2] = 0x32;

        responseNegativeHead = new byte[3];
        responseNegativeHead[0] = 0x4E;
        responseNegativeHead[1] = 0x32;
        responseNegativeHead[2] = 0x32;
    }

    @Override
    public void execute() {
        byte[] response = dispenser.executeCommand(command);

        // Analyse response
        analyseResponse(response);
    }

    @Override
    public void analyseResponse(byte[] response) {
        if (responseSuccess(response, responsePositiveHead)) {
            // analyseSt indexes bytes 3 and 4, so a matching reply shorter than five bytes throws
            // ArrayIndexOutOfBoundsException.
            analyseSt(response);
        }
    }

    private void analyseSt(byte[] response) {
        String str_st1 = CardDispenserFactory.getHex(response[4]);
        String str_st2 = CardDispenserFactory.getHex(response[3]);
    }
}
