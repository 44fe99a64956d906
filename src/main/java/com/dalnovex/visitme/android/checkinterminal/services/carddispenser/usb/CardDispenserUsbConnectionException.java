package com.dalnovex.visitme.android.checkinterminal.services.carddispenser.usb;

/**
 * Thrown by openUSBConnection when the interface, endpoints or device connection cannot be set up.
 */
public class CardDispenserUsbConnectionException extends Exception {
	private static final long serialVersionUID = 1L;

	public CardDispenserUsbConnectionException(String message) {
		super(message);
	}

}
