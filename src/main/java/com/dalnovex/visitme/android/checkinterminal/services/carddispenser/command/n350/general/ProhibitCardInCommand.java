/*
 * Sends the three-byte command from prohibitCardInCommand and checks only for a positive reply.
 * Unlike PermitCardInCommand, the command is assigned in initCommandDefinitions rather than by a
 * field initializer, and no sensor flags are kept. Both execute overloads hand the raw reply to
 * analyseResponse, and a reply that does not match the positive head is ignored without logging.
 */
package com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n350.general;

import android.content.Context;

import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenser;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserFactory;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.CardDispenserCommand;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.usb.CardDispenserUsbConnectionException;

public class ProhibitCardInCommand extends CardDispenserCommand {

    private byte[] command; // will be sent to dispenser
    private byte[] responsePositiveHead;
    private byte[] responseNegativeHead;

    public static byte[] prohibitCardInCommand() {
        return new byte[]{0x43, 0x3A, 0x31};
    }

    private Context context;

    private CardDispenser dispenser;
    /**
     * initCommandDefinitions runs first and uses neither context nor dispenser, so assigning them
     * afterwards changes nothing it builds.
     */
    public ProhibitCardInCommand(Context context, CardDispenser dispenser) {
        initCommandDefinitions();

        this.context = context;
        this.dispenser = dispenser;
    }

    @Override
    public void initCommandDefinitions() {
        command = new byte[prohibitCardInCommand().length];
        command = prohibitCardInCommand();

        //0x50 0x3A 0x31 0x30 0x30 0x31 0x30 0x30
        responsePositiveHead = new byte[3];
        // The head is 0x50 followed by the command's second and third bytes; the sample reply
        // above is eight bytes long.
        responsePositiveHead[0] = 0x50;
        responsePositiveHead[1] = 0x3A;
        responsePositiveHead[2] = 0x31;

        responseNegativeHead = new byte[3];
        responseNegativeHead[0] = 0x4E;
        responseNegativeHead[1] = 0x3A;
        responseNegativeHead[2] = 0x31;
    }


    /**
     * Sends through the given dispenser instead of the stored field.
     */
    public void execute(CardDispenser dispenser) throws CardDispenserUsbConnectionException {
        byte[] response = dispenser.executeCommand(command);
        // Analyse response
        analyseResponse(response);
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
            // A matching reply needs at least five bytes; in the eight-byte sample, bytes 3 and 4
            // are both 0x30.
            analyseSt(response);
        }
    }

    private void analyseSt(byte[] response) {
        String str_st1 = CardDispenserFactory.getHex(response[4]);
        String str_st2 = CardDispenserFactory.getHex(response[3]);
    }

}
