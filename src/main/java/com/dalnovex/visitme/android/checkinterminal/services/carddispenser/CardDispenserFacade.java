/*
 * Reads a card number from a reader that types it as key events into a concurrent queue, and
 * drives the dispenser between reads. readKeyStrokeReader polls DeviceStatusChecker for an
 * inserted card and, if needed, moves the card to the reader with CardToIccCommand. It then
 * collects characters until an end marker or a timeout, retrying itself recursively. The cardAt4P
 * field remembers between calls that a card was seen, so a later call skips the insertion check.
 * reset runs ResetDeviceCommand, ProhibitCardInCommand and LedOffCommand in that order.
 */
package com.dalnovex.visitme.android.checkinterminal.services.carddispenser;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dalnovex.visitme.android.checkinterminal.apphelper.keyevents.DalnovexKeyEvent;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n310.general.ProhibitCardInCommand;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n310.general.ResetDeviceCommand;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n310.led.LedOffCommand;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n310.mifare.LoadKeyMifare;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n310.movement.CardToIccCommand;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.exceptions.CardDispenserException;

import java.util.concurrent.ConcurrentLinkedQueue;

public class CardDispenserFacade {

    private Context context;

    private int securityCode;

    CardDispenser dispenser;

    /**
     * Set once a card is detected and cleared when an attempt ends without a further retry; a
     * CardDispenserException leaves it as it was.
     */
    private boolean cardAt4P = false;

    public CardDispenserFacade(Context context, CardDispenser dispenser) {
        this.context = context;
        this.dispenser = dispenser;
    }

    private String readKeyStrokeReader(final ConcurrentLinkedQueue<DalnovexKeyEvent> eventsQueue) {
        return readKeyStrokeReader(eventsQueue, 0);
    }

    /**
     * allowRetry counts recursive attempts and both retry paths share it, so moving the card and
     * empty reads together allow at most three extra attempts. Returns null when no card is
     * present, when the card never reaches the reader, or on a dispenser error.
     */
    private String readKeyStrokeReader(final ConcurrentLinkedQueue<DalnovexKeyEvent> eventsQueue, int allowRetry) {
        try {
            if (cardAt4P || DeviceStatusChecker.wasCardInserted(this.context, this.dispenser)) {
                cardAt4P = true;
            } else {
                // With no card the method sleeps 100 ms and returns null, so a polling caller does
                // not spin.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {

                }
                return null;
            }

            if (!DeviceStatusChecker.isCardAtReaderPosition(this.context, this.dispenser)) {

                Log.d("Card Dispenser", "Move card to reader position");

                // After moving the card, wait 1 s for it to reach the reader, then start over with
                // the retry count increased by one.
                new CardToIccCommand(this.context, this.dispenser).execute();

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (allowRetry >= 3) {
                    cardAt4P = false;
                    return null;
                }
                return readKeyStrokeReader(eventsQueue, ++allowRetry);
            }


            Log.d("Card Dispenser", "read card");

            long startRead = System.currentTimeMillis();

            boolean cardRead = true;
            String cardValue = "", newValue = "";
            // poll the key events until the end marker "sss" arrives or 5 seconds pass
            while (cardRead && ((System.currentTimeMillis() - startRead) < 5000)) {
                // The loop polls without sleeping while the queue is empty.
                DalnovexKeyEvent event;
                if ((event = eventsQueue.poll()) != null
                        && event instanceof DalnovexKeyEvent) {

                    cardValue += event.unicodeChar;

                    // All occurrences of "sss" are stripped, not only the trailing one, and the
                    // rest is upper-cased: "ab12sss" gives "AB12".
                    if (cardValue.endsWith("sss")) {
                        Log.d("end", cardValue);
                        cardValue = cardValue.replace("sss", "").toUpperCase();
                        Log.d("", cardValue);
                        cardRead = false;
                    }
                }
            }

            // After a 5 s window with nothing read, a full new attempt starts while retries
            // remain. A partial value that never got the end marker is kept and returned as is.
            if (TextUtils.isEmpty(cardValue) && allowRetry < 3)
                return readKeyStrokeReader(eventsQueue, ++allowRetry);

            cardAt4P = false;

            if (!TextUtils.isEmpty(cardValue)) {
                Log.i("the card", cardValue);
                // Eight characters are taken as four two-character pairs in reverse order:
                // "A1B2C3D4" becomes "D4C3B2A1".
                if(cardValue.length() == 8) {
                    cardValue = cardValue.substring(6, 8) + cardValue.substring(4, 6) + cardValue.substring(2, 4) + cardValue.substring(0, 2);
                }
                return cardValue;
            }

            // Fixed marker returned when every attempt produced no characters, distinct from the
            // null used for no card or errors.
            return "NOTHINGFOUNDSADEVIO";
        } catch (CardDispenserException e) {
            return null;
        }
    }

    /**
     * Passes key type, sector and key to LoadKeyMifare; a CardDispenserException is dropped and
     * the method returns null in every case.
     */
    public String writeSectorKey(String keyType, String sectorNumber, String keyValue) {
        try {
            new LoadKeyMifare(this.context, this.dispenser).execute(keyType, sectorNumber, keyValue);
        } catch (CardDispenserException e) {

        }
        return null;
    }

    public void reset() {
        new ResetDeviceCommand(this.context, this.dispenser).execute();
        new ProhibitCardInCommand(this.context, this.dispenser).execute();
        new LedOffCommand(this.context, this.dispenser).execute();
    }
}
