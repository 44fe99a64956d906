/*
 * Contract for dispenser commands: execute runs the command, and analyseResponse interprets the
 * raw response bytes. Either may throw CardDispenserException.
 */
package com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command;

import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.exceptions.CardDispenserException;

public interface MyCommand {
    public void execute() throws CardDispenserException;

    public void analyseResponse(byte[] data) throws CardDispenserException;
}
