/*
 * Sends a sixteen-byte command to the dispenser, passes the raw reply to getHex and checks it
 * against a three-byte positive head. On a match it hands the bytes at index 4 and 3 to getHex,
 * otherwise it logs an error and returns normally. Callers cannot learn the outcome from this
 * class, since it keeps no result state.
 */
package com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n310.general;

import android.content.Context;
import android.util.Log;

import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenser;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserFactory;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.CardDispenserCommand;

public class ResetDeviceCommand extends CardDispenserCommand {

    private Context context;
    private CardDispenser dispenser;

    private byte[] responsePositiveHead;
    private byte[] responseNegativeHead;

    private byte[] command;

    public ResetDeviceCommand(Context context, CardDispenser dispenser) {
        // The command is set before initCommandDefinitions, which only builds the heads.
        command = resetReader();
        initCommandDefinitions();
        this.context = context;
        this.dispenser = dispenser;
    }

    public static byte[] resetReader() {
        return new byte[]{0x43, 0x30, 0x30, 0x33, 0x32, 0x34, 0x31, 0x30, 0x32, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30};
    }

    @Override
    public void initCommandDefinitions() {
        responsePositiveHead = new byte[3];
        responsePositiveHead[0] = 0x50;
        responsePositiveHead[1] = 0x30;
        responsePositiveHead[2] = 0x30;

        responseNegativeHead = new byte[3];
        responseNegativeHead[0] = 0x4E;
        responseNegativeHead[1] = 0x30;
        responseNegativeHead[2] = 0x30;
    }

    @Override
    public void execute() {
        byte[] response = dispenser.executeCommand(command);

        // If the dispenser returns null, what happens next depends on getHex and responseSuccess,
        // not on this class.
        CardDispenserFactory.getHex(response);

        analyseResponse(response);
    }

    @Override
    public void analyseResponse(byte[] response) {
        // A matching reply must have at least five bytes, because analyseSt reads index 4.
        if (responseSuccess(response, responsePositiveHead)) {
            analyseSt(response);
        } else {
            Log.e("", "something wrong");
        }
    }

    private void analyseSt(byte[] response) {
        CardDispenserFactory.getHex(response[4]);
        CardDispenserFactory.getHex(response[3]);
    }

    private void analyseSe(byte[] response) {
        byte se = response[5];
    }
}
