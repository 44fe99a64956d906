/*
 * Sends the fixed four-byte command from moveCardToBin through the stored dispenser and checks the
 * reply. initCommandDefinitions runs in the constructor before the dispenser is assigned and does
 * not use it. execute passes the raw reply to analyseResponse, which goes on only for a reply
 * matching the positive head and silently returns for anything else.
 */
package com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n310.movement;

import android.content.Context;

import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenser;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserFactory;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.CardDispenserCommand;

public class CardToBinCommand extends CardDispenserCommand {

    private byte[] command; // will be sent to dispenser
    private byte[] responsePositiveHead;
    private byte[] responseNegativeHead;

    public byte[] moveCardToBin(){return new byte[] { 0x43, 0x33, 0x31,0x31};}

    private Context context;

    private CardDispenser dispenser;

    public CardToBinCommand(Context context, CardDispenser dispenser) {
        initCommandDefinitions();

        this.context = context;
        this.dispenser = dispenser;
    }

    @Override
    public void initCommandDefinitions() {
        command = new byte[moveCardToBin().length];
        command = moveCardToBin();

        //0x50 0x33 0x31 0x30 0x30 0x30 0x30
        responsePositiveHead = new byte[3];
        // The head is 0x50 followed by the command's second and third bytes; the negative head
        // swaps 0x50 for 0x4E.
        responsePositiveHead[0] = 0x50;
        responsePositiveHead[1] = 0x33;
        responsePositiveHead[2] = 0x31;

        responseNegativeHead = new byte[3];
        responseNegativeHead[0] = 0x4E;
        responseNegativeHead[1] = 0x33;
        responseNegativeHead[2] = 0x31;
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
            // A matching reply needs at least five bytes for the reads of bytes 3 and 4; in the
            // sample reply above both are 0x30.
            analyseSt(response);
        }
    }

    private void analyseSt(byte[] response) {
        String str_st1 = CardDispenserFactory.getHex(response[4]);
        String str_st2 = CardDispenserFactory.getHex(response[3]);
    }
}
