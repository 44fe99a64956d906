package com.dalnovex.visitme.android.checkinterminal.services.carddispenser;

import android.content.Context;

import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.exceptions.CardDispenserException;

/**
 * Contract for a card dispenser: card movements, Mifare reading, magnetic track read and write,
 * LED control and sensor checks. Methods that throw CardDispenserException report a device command
 * that failed. The sensor checks take a Context and answer from the device's current sensor state.
 * executeCommand is the raw channel the other operations build on. It returns the device's
 * response bytes, or null when no response was obtained.
 */
public interface CardDispenser {

	/**
	 * Executes a command to hardware device
	 *
	 * @param data data to send
	 */
	byte[] executeCommand(byte[] data);

	/**
	 * Device settings
	 */
	CardDispenserSettings getSettings();



	/* ---------------------------- */
	/* -------- MOVEMENTS --------- */
	/* ---------------------------- */

	/**
	 * Move a card from stacker to reader position
	 */
	void getCardFromStacker() throws CardDispenserException;

	/**
	 * Move card to ICC position
	 *
	 */
	void moveCardToIcc() throws CardDispenserException;

	/**
	 * Move card to home position
	 *
	 */
	void moveCardToHomePosition() throws CardDispenserException;

	/**
	 * Capture card
	 *
	 */
	void captureCard() throws CardDispenserException;


	/**
	 * Move card to front
	 */
	void ejectCardToFront() throws CardDispenserException;



	/* ---------------------------- */
	/* ----------- READ ----------- */
	/* ---------------------------- */

	/**
	 * Reset device
	 * card insertion prohibited
	 * led turned off
	 */
	void resetDevice() throws CardDispenserException;

	/**
	 * Activate Mifare card
	 *
	 * @return UID card serial number
	 */
	String readMifareCard() throws CardDispenserException;

	/**
	 * Read magnetic card
	 * track1
	 */
	String readMagneticCardTrack1(int length);

	/**
	 * Read magnetic card
	 * track 2
	 */
	String readMagneticCardTrack2(int length);

	/**
	 * Read magnetic card
	 * track 3
	 */
	String readMagneticCardTrack3(int length);



	/* ---------------------------- */
	/* ---------- WRITE ----------- */
	/* ---------------------------- */

	/**
	 * Write string on magnetic card
	 * track 1
	 */
	String writeMagneticCardTrack1( int direction, String data );

	/**
	 * Write string on magnetic card
	 * track 2
	 */
	String writeMagneticCardTrack2( int direction, String data );

	/**
	 * Write string on magnetic card
	 * track 3
	 */
	String writeMagneticCardTrack3( int direction, String data );



	/* ---------------------------- */
	/* ---------- LED ------------- */
	/* ---------------------------- */

	/**
	 * Turn on led with green color
	 */
	void ledOn() throws CardDispenserException;

	/**
	 * Turn off led
	 */
	void ledOff() throws CardDispenserException;

	/**
	 * Turn on led with red color
	 */
	void ledRed() throws CardDispenserException;



	/* ---------------------------- */
	/* -------- GENERAL   --------- */
	/* ---------------------------- */

	/**
	 * Check if it is possible to insert card
	 * Card in should be turned on
	 *
	 */
	boolean readyToActivateInserCard(Context context) throws CardDispenserException;


	/**
	 * Check if card was inserted
	 */
	boolean wasCardInserted(Context context) throws CardDispenserException;

	/**
	 * Check if card was taken out
	 */
	boolean wasCardTaken(Context context) throws CardDispenserException;

	/**
	 * check if card is present in reader position
	 */
	boolean isCardAtReaderPosition(Context context) throws CardDispenserException;


	/**
	 * Block input card sensor
	 * card in button turned off
	 */
	void blockInsertCard() throws CardDispenserException;

	/**
	 * Activate input card in sensor
	 */
	void allowInsertCard() throws CardDispenserException;
}
