/*
 * Sends a fixed 16-byte command from resetReader and checks the reply against three-byte heads.
 * The command comes from a field initializer, which runs before the constructor body, so
 * initCommandDefinitions only builds the heads. A positive reply goes to analyseSt, and any other
 * reply is logged at error level with an empty tag.
 */
package com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n310.movement;

import android.content.Context;
import android.util.Log;

import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenser;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserFactory;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.CardDispenserCommand;

public class HomeCardCommand extends CardDispenserCommand {

    private byte[] command = resetReader(); // will be sent to dispenser
    private byte[] responsePositiveHead;
    private byte[] responseNegativeHead;

    public static byte[] resetReader() {
        // The trailing comma after the last 0x30 adds no element, so the array holds 16 bytes.
        return new byte[]{0x43, 0x30, 0x32, 0x33, 0x32, 0x34, 0x31, 0x30, 0x32, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30,};
    }

    private Context context;

    private CardDispenser dispenser;

    public HomeCardCommand(Context context, CardDispenser dispenser) {
        initCommandDefinitions();

        this.context = context;
        this.dispenser = dispenser;
    }

    @Override
    public void initCommandDefinitions() {
        //0x50 0x30 0x32 0x30 0x30 0x30 0x30
        responsePositiveHead = new byte[3];
        // The head is 0x50 followed by the command's second and third bytes; the sample reply
        // above has seven bytes, against the command's sixteen.
        responsePositiveHead[0] = 0x50;
        responsePositiveHead[1] = 0x30;
        responsePositiveHead[2] = 0x32;

        responseNegativeHead = new byte[3];
        responseNegativeHead[0] = 0x4E;
        responseNegativeHead[1] = 0x30;
        responseNegativeHead[2] = 0x32;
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
            // Negative and unrecognised replies both end here; nothing is thrown, so execute
            // returns normally and its caller cannot tell this path from success.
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
