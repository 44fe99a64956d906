package com.dalnovex.visitme.android.checkinterminal.admin;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.dalnovex.visitme.android.checkinterminal.Kiosk;
import com.dalnovex.visitme.android.checkinterminal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.DocumentReader;

@RunWith(RobolectricTestRunner.class)
public class DaltaVelTestingTest {

    @Test
    public void documentReaderIsFoundOpenedAndShowsWhatItReads() throws Exception {
        Kiosk.start();
        DocumentReader reader = DocumentReader.attach(RuntimeEnvironment.getApplication());
        DaltaVelTesting screen = Robolectric.buildActivity(DaltaVelTesting.class).setup().get();
        TextView shown = screen.findViewById(R.id.textView_pre);
        Kiosk.waitFor("the reader opened", () -> shown.getText().toString().contains("DaltaVel device was found and opened!"));
        assertEquals(1, reader.tones());

        reader.swipe("%B4111111111111111^LOVELACE/ADA^2712?", ";4111111111111111=2712?");
        Kiosk.waitFor("the tracks", () -> shown.getText().toString().contains("Track 2: 4111111111111111=2712"));
        reader.presentPassport("P<GBRLOVELACE<<ADA<<<<<<<<<<<<<<<<<<<<<<<<<<<", "1234567897GBR1512105F2712318<<<<<<<<<<<<<<04");
        Kiosk.waitFor("the passport's zone", () -> shown.getText().toString().contains("MRZ Line 1: P<GBRLOVELACE<<ADA"));
        reader.scanBarcode('7', "VISIT-9001");
        Kiosk.waitFor("the barcode", () -> shown.getText().toString().contains("Data: VISIT-9001"));
        reader.pressKey(5);
        Kiosk.waitFor("the key", () -> shown.getText().toString().contains("Key:    5"));
    }
}
