/*
 * Answers yes/no questions about the card dispenser's sensors. Each method builds a new
 * SensorStatusCommand for the given dispenser, executes it, and reads one flag from it. No state
 * is kept between calls, so every call queries the device again, and exceptions from execute reach
 * the caller.
 */
package com.dalnovex.visitme.android.checkinterminal.services.carddispenser;

import android.content.Context;
import android.util.Log;

import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n310.general.SensorStatusCommand;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.exceptions.CardDispenserException;

public class DeviceStatusChecker {

    /**
     * Two checks in a row run two separate status commands, so the two answers may reflect
     * different moments.
     */
    public static boolean wasCardInserted(Context context, CardDispenser cardDispenser) throws CardDispenserException {
        boolean result = false;
        Log.d("Card Dispenser", "Check if wasCardInserted");
        SensorStatusCommand sensorStatusCommand = new SensorStatusCommand(context, cardDispenser);
        sensorStatusCommand.execute();
        result = sensorStatusCommand.wasCardInserted();
        return result;
    }

    public static boolean isCardAtReaderPosition(Context context, CardDispenser cardDispenser) throws CardDispenserException {
        boolean result = false;
        Log.d("Card Dispenser", "Check if isCardAtReaderPosition");
        SensorStatusCommand sensorStatusCommand = new SensorStatusCommand(context, cardDispenser);
        sensorStatusCommand.execute();
        result = sensorStatusCommand.isCardAtReaderPosition();
        return result;
    }
}
