/*
 * Checked exception holding just a message string, so callers must catch or declare it.
 */
package com.dalnovex.visitme.android.checkinterminal.services.carddispenser.exceptions;

public class CardDispenserException extends Exception {
	private static final long serialVersionUID = 1L;

	public CardDispenserException(String message) {
		super(message);
	}

}
