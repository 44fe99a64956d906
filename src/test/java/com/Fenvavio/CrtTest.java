package com.Fenvavio;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.dalnovex.visitme.android.checkinterminal.Kiosk;
import com.dalnovex.visitme.android.checkinterminal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import standin.CardDispenserDevice;
import standin.CardDispenserDevice.Card;
import standin.CardDispenserDevice.Position;

/** The raw dispenser console: each command button sends its command and shows the answer. */
@RunWith(RobolectricTestRunner.class)
public class CrtTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static String press(Crt console, int button) {
        Kiosk.press(console, button);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void consoleCommandsAreAnsweredByTheDispenser() throws Exception {
        Kiosk.start();
        CardDispenserDevice dispenser = CardDispenserDevice.attach(context, true, new Card("04D1E2F3"));
        Crt console = Robolectric.buildActivity(Crt.class).setup().get();

        Kiosk.press(console, R.id.btnResetReader);                                // no port open yet: nothing is sent
        assertEquals("Open is success", press(console, R.id.btnOpenCom));
        assertEquals("success", press(console, R.id.btnResetReader));
        assertEquals("success", press(console, R.id.btnGetReaderStatus));
        assertEquals(" success", press(console, R.id.btnEnableCardIn));
        dispenser.insert(new Card("04ABCDEF"));
        assertEquals("success", press(console, R.id.btnMoveCardToICC));
        assertEquals(Position.READER, dispenser.position());
        assertEquals("Status code:Card locates inside ICRW", press(console, R.id.btn_mifare_read_activate));
        assertEquals("Status code:Card locates inside ICRW", press(console, R.id.btn_mifare_load_key));
        assertEquals("A1A1A1A1A1A1", dispenser.loadedKey(0, 6));
        assertEquals("Error code:64", press(console, R.id.btn_mifare_validation));   // no key for sector 1
        assertEquals("Error code:64", press(console, R.id.btn_mifare_read));         // so no block
        assertEquals("success", press(console, R.id.btnMoveCardToOut));
        assertEquals(Position.GATE, dispenser.position());
        assertEquals(" success", press(console, R.id.btnMoveCardToBin));
        assertEquals("04ABCDEF", dispenser.bin().get(0).uid);
        assertEquals(" success", press(console, R.id.btnDisableCardIn));
        assertEquals(Arrays.asList("C003241020000000", "C11", "C:0", "C@0", "CZ0MAB", "CZ3L<00><06><A1><A1><A1><A1><A1><A1>",
                "CZ3A<00><01>", "CZ3R<04>", "C30", "C311", "C:1"), dispenser.commands());

        console.findViewById(R.id.btnGiveOutCardFromBack).performClick();    // a card from the stacker to the front
        assertEquals(Position.GATE, dispenser.position());
        assertEquals("04D1E2F3", dispenser.take().uid);
    }
}
