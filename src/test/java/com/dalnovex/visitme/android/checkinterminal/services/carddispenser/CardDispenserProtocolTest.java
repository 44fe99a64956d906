package com.dalnovex.visitme.android.checkinterminal.services.carddispenser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.command.n310.general.SensorStatusCommand;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.exceptions.CardDispenserException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import standin.CardDispenserDevice;
import standin.CardDispenserDevice.Card;

/** The 310N framing and the sensor rules that every dispenser job rests on. */
@RunWith(RobolectricTestRunner.class)
public class CardDispenserProtocolTest {
    private Context context;
    private CardDispenserDevice device;
    private CardDispenser310N dispenser;

    @Before
    public void attach() {
        context = RuntimeEnvironment.getApplication();
        device = CardDispenserDevice.attach(context, true, new Card("04A1B2C3"));
        dispenser = new CardDispenser310N(context, new CardDispenserSettings());
    }

    @Test
    public void framesCarryTheXmodemCrcAndTheReplyComesAfterItsAck() {
        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        assertEquals(0x31C3, CardDispenserFactory.GetCRC(check, check.length) & 0xFFFF);

        byte[] reply = dispenser.executeCommand(new byte[] {0x43, 0x31, 0x31});

        assertEquals("P11", new String(reply, 0, 3, StandardCharsets.US_ASCII));
        assertEquals(0, device.naks());
        assertEquals(1, device.hostAcks());        // the reply, read after the ACK, was acknowledged
    }

    @Test
    public void aFrameDisturbedOnTheLineIsRefusedAndTheCommandFails() {
        device.disturbLine();
        try {
            new SensorStatusCommand(context, dispenser).execute();
            fail("a NAK must fail the command");
        } catch (CardDispenserException expected) {
            assertEquals(1, device.naks());
        }
    }

    @Test
    public void sensorsTellACardAtTheGateFromATakenOne() throws Exception {
        dispenser.getCardFromStacker();
        assertTrue(dispenser.wasCardInserted(context));
        assertFalse(dispenser.isCardAtReaderPosition(context));
        dispenser.moveCardToIcc();
        assertTrue(dispenser.isCardAtReaderPosition(context));

        dispenser.ejectCardToFront();
        assertFalse(dispenser.wasCardTaken(context));
        assertFalse(dispenser.readyToActivateInserCard(context));
        device.take();
        assertTrue(dispenser.wasCardTaken(context));
    }
}
