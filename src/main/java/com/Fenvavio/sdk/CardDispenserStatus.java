package com.Fenvavio.sdk;

import com.Fenvavio.sdk.CardDispenserInfo.ErrorCode;

public class CardDispenserStatus {

	/** API return code.  @see ErrorCode*/
    public ErrorCode errorCode;

    /** printer status */
    public final byte[] statusBytes;

    /** Battery level */
    public int batteryLevel;

	public int labelId;
    
    /**
     * Instantiates a new CardDispenserStatus object.
     */

	public CardDispenserStatus () {
		// Starts as ERROR_NONE. The value -1 marks battery level and label id as not yet known.
		// The status buffer is a fixed 32 bytes.
		errorCode = ErrorCode.ERROR_NONE;
		statusBytes = new byte[32];
		batteryLevel = -1; 
		labelId = -1;
	}
	
	CardDispenserInfo.ErrorCode getLastError() {
		return errorCode;
	}
}
