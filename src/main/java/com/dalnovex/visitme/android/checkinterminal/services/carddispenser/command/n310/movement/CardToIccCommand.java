/*
 * Sends the fixed three-byte command from moveCardToIcc and handles both outcomes. A reply
 * matching the positive head has its status bytes read, and then the calling thread pauses for one
 * second. Any other reply goes to the inherited analyseError together with the negative head. Both
 * execute and analyseResponse declare CardDispenserException, so whatever analyseError throws
 * reaches the caller of execute.
 */
package com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n310.movement;

import android.content.Context;

import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenser;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserFactory;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.CardDispenserCommand;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.exceptions.CardDispenserException;

public class CardToIccCommand extends CardDispenserCommand {

    private byte[] command; // will be sent to dispenser
    private byte[] responsePositiveHead;
    private byte[] responseNegativeHead;

    public byte[] moveCardToIcc() { return new byte[] { 0x43, 0x40, 0x30};}

    private Context context;

    private CardDispenser dispenser;

    public CardToIccCommand(Context context, CardDispenser dispenser) {
        initCommandDefinitions();

        this.context = context;
        this.dispenser = dispenser;
    }

    @Override
    public void initCommandDefinitions() {
        command = new byte[moveCardToIcc().length];
        command = moveCardToIcc();

        //0x50 0x40 0x30 0x30 0x31 0x30 0x30
        responsePositiveHead = new byte[3];
        // The head is 0x50 followed by the command's second and third bytes, matching the first
        // three bytes of the sample reply above.
        responsePositiveHead[0] = 0x50;
        responsePositiveHead[1] = 0x40;
        responsePositiveHead[2] = 0x30;

        responseNegativeHead = new byte[3];
        responseNegativeHead[0] = 0x4E;
        responseNegativeHead[1] = 0x40;
        responseNegativeHead[2] = 0x30;
    }

    @Override
    public void execute() throws CardDispenserException {
        byte[] response = dispenser.executeCommand(command);

        // Analyse response
        analyseResponse(response);
    }

    @Override
    public void analyseResponse(byte[] response) throws CardDispenserException {
        if (responseSuccess(response, responsePositiveHead)) {
            analyseSt(response);
            // After Card is moved Sleep for 1 sec
            try {
                // Blocks the thread that called execute, so a successful execute takes at least
                // 1000 ms.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Sets the interrupt flag again, because catching the exception cleared it, so
                // code further up can still see the interruption; the pause ends early and the
                // method returns normally.
                Thread.currentThread().interrupt();
            }
        }else{
            // Whether a reply that is negative or unrecognised throws is decided by analyseError.
            analyseError(response,responseNegativeHead);
        }
    }

    private void analyseSt(byte[] response) {
        String str_st1 = CardDispenserFactory.getHex(response[4]);
        String str_st2 = CardDispenserFactory.getHex(response[3]);
    }
}
