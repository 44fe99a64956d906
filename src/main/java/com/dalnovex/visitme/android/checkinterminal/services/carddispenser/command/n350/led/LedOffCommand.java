/*
 * Sends a fixed three-byte command to a CardDispenser and checks the reply against two-byte
 * response heads. initCommandDefinitions, run from the constructor, sets command from
 * switchLedOffCommand and builds the heads. Both execute overloads send command and pass the reply
 * to analyseResponse. The positive and negative heads differ only in their first byte.
 */
package com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n350.led;

import android.content.Context;

import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenser;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserFactory;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.CardDispenserCommand;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.usb.CardDispenserUsbConnectionException;

public class LedOffCommand extends CardDispenserCommand {
    /** Context */
    private Context context;
    /** Command */
    private byte[] command;
    private byte[] responsePositiveHead;
    private byte[] responseNegativeHead;
    /** Card Dispenser */
    private CardDispenser dispenser;


    /**
     * Static, so the bytes are available without an instance; each call allocates a fresh array.
     */
    public static byte[] switchLedOffCommand() {

        byte[] bytes = new byte[3];
        bytes[0] = 0x43;
        bytes[1] = 0x35;
        bytes[2] = 0x30;
        return bytes;
    }

    public LedOffCommand(Context context, CardDispenser dispenser) {
        initCommandDefinitions();
        this.context = context;
        this.dispenser = dispenser;
    }

    @Override
    public void initCommandDefinitions() {
        command = new byte[switchLedOffCommand().length];
        this.command = switchLedOffCommand();


        responsePositiveHead = new byte[2];
        responsePositiveHead[0] = 0x50;
        responsePositiveHead[1] = 0x35;


        responseNegativeHead = new byte[2];
        responseNegativeHead[0] = 0x4E;
        responseNegativeHead[1] = 0x35;
    }

    public void execute(CardDispenser dispenser) throws CardDispenserUsbConnectionException {
        byte[] response = dispenser.executeCommand(this.command);
        analyseResponse(response);
    }

    @Override
    public void execute() {
        // Uses the dispenser stored by the constructor; if that was null, this line throws
        // NullPointerException.
        byte[] response = dispenser.executeCommand(this.command);
        analyseResponse(response);
    }


    /**
     * A reply that fails the positive-head check is passed over with no error, unlike in the
     * magnetic commands, which send it to analyseError.
     */
    @Override
    public void analyseResponse(byte[] response) {
        if (responseSuccess(response, responsePositiveHead)) {
            analyseSt(response);
        }
    }

    /**
     * Reads bytes 3 and 4 of the reply, so a matching reply shorter than five bytes throws
     * ArrayIndexOutOfBoundsException.
     */
    private void analyseSt(byte[] response) {

        byte azw = response[4];
        String azwValue = "";
        azwValue = CardDispenserFactory.getHex(azw);

        byte ast = response[3];
        String astValue = "";
        astValue = CardDispenserFactory.getHex(ast);
    }
}
