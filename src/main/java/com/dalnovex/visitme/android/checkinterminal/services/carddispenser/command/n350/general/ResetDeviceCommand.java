/*
 * Sends a fixed 14-byte command from resetReader and checks the reply. The no-argument execute
 * uses the stored dispenser and goes through analyseResponse, which passes a positive reply to
 * analyseSt and logs anything else at error level. The overload that takes a dispenser looks only
 * at the first reply byte and never calls analyseResponse.
 */
package com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n350.general;

import android.content.Context;
import android.util.Log;

import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenser;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserFactory;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.CardDispenserCommand;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.usb.CardDispenserUsbConnectionException;

public class ResetDeviceCommand extends CardDispenserCommand {

    /**
     * Set by a field initializer before the constructor body runs, which is why
     * initCommandDefinitions leaves the command alone.
     */
    private byte[] command = resetReader(); // will be sent to dispenser
    private byte[] responsePositiveHead;
    private byte[] responseNegativeHead;


    public static byte[] resetReader() {
        return new byte[]{0x43, 0x30, 0x30, 0x33, 0x32, 0x34, 0x30,0x30,0x30,0x30,0x30,0x30,0x30,0x31};
    }

    private Context context;

    private CardDispenser dispenser;

    public ResetDeviceCommand(Context context, CardDispenser dispenser) {
        initCommandDefinitions();

        this.context = context;
        this.dispenser = dispenser;
    }

    @Override
    public void initCommandDefinitions() {
        //0x50 0x30 0x30 0x30 0x30 0x30 0x30 0x30
        responsePositiveHead = new byte[3];
        // The head is 0x50 followed by the command's second and third bytes, both 0x30; the sample
        // reply above is eight bytes long.
        responsePositiveHead[0] = 0x50;
        responsePositiveHead[1] = 0x30;
        responsePositiveHead[2] = 0x30;

        responseNegativeHead = new byte[3];
        responseNegativeHead[0] = 0x4E;
        responseNegativeHead[1] = 0x30;
        responseNegativeHead[2] = 0x30;
    }


    public void execute(CardDispenser dispenser) throws CardDispenserUsbConnectionException {
        byte[] response = dispenser.executeCommand(command);

        // Only byte 0 is compared with 0x50, without the head's other two bytes; both branches
        // print one empty line to standard output, and an empty reply throws
        // ArrayIndexOutOfBoundsException.
        if (response[0]== 0x50) {
            System.out.println();
        } else {
            System.out.println();
        }
    }

    @Override
    public void execute() {
        byte[] response = dispenser.executeCommand(command);
        String str = CardDispenserFactory.getHex(response);
        // Analyse response
        analyseResponse(response);
    }

    @Override
    public void analyseResponse(byte[] response) {
        if (responseSuccess(response, responsePositiveHead)) {
            // analyseSt reads bytes 3 and 4, so a matching reply needs at least five bytes.
            analyseSt(response);
        } else {
            // Nothing is thrown, so execute returns normally whether the reset reply was positive
            // or not.
            Log.e("", "something wrong");
        }
    }

    private void analyseSt(byte[] response) {
        String str_st1 = CardDispenserFactory.getHex(response[4]);
        String str_st2 = CardDispenserFactory.getHex(response[3]);
    }

    private void analyseSe(byte[] response) {
        byte reactiveStatus = response[5];
    }
}
