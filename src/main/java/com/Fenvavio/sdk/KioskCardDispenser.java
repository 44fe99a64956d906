/*
 * Builds a CardDispenser loaded with a default CardDispenserInfo. Because that info is stored
 * statically, each call replaces the info shared by all dispensers.
 */
package com.Fenvavio.sdk;

public class KioskCardDispenser {
	public static final String ACTION_USB_PERMISSION_CARD_DISPENSER = "com.android.card.dispenser.USB_PERMISSION";

	public static CardDispenser getCardDispenserDefinition() {
		CardDispenser mCardDispenser;
		mCardDispenser = new CardDispenser();
		CardDispenserInfo printerInfo = new CardDispenserInfo();
		mCardDispenser.setCardDispenserInfo(printerInfo);
		return mCardDispenser;
	}
}
