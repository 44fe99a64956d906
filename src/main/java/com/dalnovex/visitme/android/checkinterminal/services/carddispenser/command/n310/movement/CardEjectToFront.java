/*
 * Sends the fixed three-byte command from cardEject through the stored dispenser and checks the
 * reply. The constructor builds the command and both reply heads before it stores the dispenser,
 * so initCommandDefinitions must not use the dispenser. execute passes the raw reply to
 * analyseResponse, which inspects only a reply that matches the positive head and otherwise
 * returns without logging or throwing.
 */
package com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n310.movement;

import android.content.Context;

import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenser;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserFactory;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.CardDispenserCommand;

public class CardEjectToFront extends CardDispenserCommand {

    private byte[] command; // will be sent to dispenser
    private byte[] responsePositiveHead;
    private byte[] responseNegativeHead;

    /**
     * Builds a new array on every call, so a caller that changes the returned bytes cannot alter
     * the command stored in the field.
     */
    public static  byte[] cardEject(){
        return new byte[] { 0x43, 0x33, 0x30};
    }

    private Context context;

    private CardDispenser dispenser;

    public CardEjectToFront(Context context, CardDispenser dispenser) {
        initCommandDefinitions();

        this.context = context;
        this.dispenser = dispenser;
    }

    @Override
    public void initCommandDefinitions() {
        command = new byte[cardEject().length];
        command = cardEject();

        //0x50 0x33 0x30 0x30 0x31 0x30 0x30
        responsePositiveHead = new byte[3];
        // The head is 0x50 followed by the command's second and third bytes, as in the sample
        // reply above; the negative head puts 0x4E in place of 0x50.
        responsePositiveHead[0] = 0x50;
        responsePositiveHead[1] = 0x33;
        responsePositiveHead[2] = 0x30;

        responseNegativeHead = new byte[3];
        responseNegativeHead[0] = 0x4E;
        responseNegativeHead[1] = 0x33;
        responseNegativeHead[2] = 0x30;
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
            // Reads bytes 3 and 4, so a matching reply must be at least five bytes long; in the
            // sample reply above they are 0x30 and 0x31.
            analyseSt(response);
        }
    }

    private void analyseSt(byte[] response) {
        String str_st1 = CardDispenserFactory.getHex(response[4]);
        String str_st2 = CardDispenserFactory.getHex(response[3]);
    }
}
