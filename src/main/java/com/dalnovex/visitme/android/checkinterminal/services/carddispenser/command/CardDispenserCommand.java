/*
 * Shared base for dispenser commands, with helpers that subclasses use on raw response bytes.
 * statusActive tests single bits of a status value, and responseSuccess compares a response prefix
 * with an expected byte pattern. analyseError matches an error prefix, turns two code characters
 * into readable text through getErrorMessage, and throws CardDispenserException. Subclasses supply
 * their byte patterns via initCommandDefinitions.
 */
package com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command;

import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserFactory;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.exceptions.CardDispenserException;

public abstract class CardDispenserCommand implements MyCommand {

    public abstract void initCommandDefinitions();

    /**
     * Tests whether bit number statusBit is set. For example, status 5 with statusBit 2 gives a
     * mask of 4, and 5 & 4 equals 4, so the result is true. With statusBit 1 the mask is 2, and 5
     * & 2 is 0, so the result is false.
     */
    public boolean statusActive(int status, double statusBit) {
        return (status & (int) Math.pow(2, statusBit)) == (int) Math.pow(2, statusBit);
    }

    /**
     * Returns true only when each byte of SUCCESS_CHECK equals the byte at the same index of data.
     * An empty pattern therefore yields true. data must be at least as long as SUCCESS_CHECK, or
     * the index throws.
     */
    public boolean responseSuccess(byte[] data, byte[] SUCCESS_CHECK) {
        if (data == null || SUCCESS_CHECK == null) return false;
        boolean success = true;
        for (int i = 0; i < SUCCESS_CHECK.length; i++) {
            if (data[i] != SUCCESS_CHECK[i]) {
                success = false;
            }
        }
        return success;
    }

    /**
     * Returns false when data is shorter than ERROR_CHECK or any prefix byte differs. On a full
     * match, the bytes at indexes 3 and 4 are read as the error code characters, so a matching
     * response needs at least five bytes.
     */
    public boolean analyseError(byte[] data, byte[] ERROR_CHECK) throws CardDispenserException {
        boolean errorMessageShown = true;
        String resultMessage = "";
        for (int i = 0; i < ERROR_CHECK.length; i++) {
            if (data != null && data.length > i) {
                resultMessage += CardDispenserFactory.getHex(data[i]);
                if (data[i] != ERROR_CHECK[i]) {
                    errorMessageShown = false;
                }
            } else {
                errorMessageShown = false;
            }
        }
        if (errorMessageShown) {
            char c1 = (char) data[3];
            char c2 = (char) data[4];
            String errorMessage = getErrorMessage(c1, c2);
            // Only this exact prefix text returns true without throwing. Every other full match
            // throws, carrying both the message and the hex prefix.
            if (!resultMessage.trim().equals("4E 40 30")) { //ez nem error, csak info
                throw new CardDispenserException(errorMessage + " command : " + resultMessage);
            }
        } else {
            return false;
        }
        return true;
    }


    /**
     * The two characters are joined into a case-sensitive code. For example, 'A' and '0' form
     * "A0", which maps to "No card in cassette box", while "a0" falls through to the generic
     * message that includes the code.
     */
    public String getErrorMessage(char c1, char c2) {
        String errorMessage = "";
        String errorCode = c1 + "" + c2;


        if (errorCode.equals("13")) {
            errorMessage = "Irregular card length(long)";
        } else if (errorCode.equals("14")) {
            errorMessage = "Irregular card length(short)";
        } else if (errorCode.equals("15")) {
            errorMessage = "FLASH Memory Parameter Area CRC error";
        } else if (errorCode.equals("16")) {
            errorMessage = "Card position Move(and pull out error)";
        } else if (errorCode.equals("17")) {
            errorMessage = "Jam error at retrieve";
        } else if (errorCode.equals("18")) {
            errorMessage = "Two card error";
        } else if (errorCode.equals("43")) {
            errorMessage = "IC Positioning Error";
        } else if (errorCode.equals("64")) {
            errorMessage = "Communication error with provided card";
        } else if (errorCode.equals("A0")) {
            errorMessage = "No card in cassette box";
        } else if (errorCode.equals("02")) {
            errorMessage = "Command execution is impossible";
        } else if (errorCode.equals("B0")) {
            errorMessage = "Not received Initialize command";
        } else if (errorCode.equals("AD")) {
            errorMessage = "Box has been removed, not placed on dispenser";
        } else if (errorCode.equals("04")) {
            errorMessage = "Command data error";
        } else {
            errorMessage = "Something wrong - ErrorCode : " + errorCode;
        }

        return errorMessage;
    }

}
