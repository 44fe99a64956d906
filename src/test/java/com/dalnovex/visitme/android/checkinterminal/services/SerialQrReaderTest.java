package com.dalnovex.visitme.android.checkinterminal.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.dalnovex.visitme.android.checkinterminal.Kiosk;
import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.WelcomeActivity;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.models.SettingsQrCodeReader;
import com.dalnovex.visitme.android.checkinterminal.qrcode.SerialPort;
import com.dalnovex.visitme.android.checkinterminal.visit.VisitQuickCodeActivity;
import com.dalnovex.visitme.android.checkinterminal.visit.VisitSignPoliciesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;
import standin.QrReader;

@RunWith(RobolectricTestRunner.class)
public class SerialQrReaderTest {

    static final String VISIT_QR = "e87d4429bed9481f56d3b89ad6ad359b5b873b5668e9c95ad5353a21e44b93d3";

    private final Context context = RuntimeEnvironment.getApplication();
    private BackendServer backend;
    private QrReader reader;

    @Before
    public void setUp() throws Exception {
        backend = Kiosk.start();
        Kiosk.register(backend);
        reader = QrReader.attach();
        ApplicationSingelton.getInstance().setQrCodeReader(new SettingsQrCodeReader(true, "DALNOVEX Kiosk READER", 0, false, true), context);
    }

    @After
    public void tearDown() {
        SerialPort.detach(QrReader.PATH);
    }

    private WelcomeActivity home() throws Exception {
        WelcomeActivity welcome = Kiosk.home();
        Kiosk.waitFor("the reader switched on", () -> reader.isReading() && reader.isLightOn() && reader.isBuzzerOn());
        assertEquals(0, reader.badFrames());               // every command frame's checksum holds
        return welcome;
    }

    @Test
    public void codeScannedOnTheHomeScreenLoadsThePreRegisteredVisit() throws Exception {
        WelcomeActivity welcome = home();
        reader.scan(VISIT_QR);
        Activity first = Kiosk.follow(welcome);
        assertEquals(VisitSignPoliciesActivity.class, first.getClass());
        assertTrue(backend.requests().contains("POST visitor/quickcode/" + VISIT_QR));
        assertFalse(reader.isReading());                   // switched off before the workflow
    }

    @Test
    public void codeScannedOnTheQuickCodeScreenLoadsTheVisit() throws Exception {
        WelcomeActivity welcome = home();
        Kiosk.press(welcome, R.id.btnQuickCode);
        Activity quick = Kiosk.follow(welcome);
        assertEquals(VisitQuickCodeActivity.class, quick.getClass());
        Kiosk.waitFor("the reader switched on", reader::isReading);
        reader.scan(VISIT_QR, 20);                         // the result comes in two reads
        assertEquals(VisitSignPoliciesActivity.class, Kiosk.follow(quick).getClass());
    }

    @Test
    public void codeOfTheWrongLengthIsIgnoredAndTheNextOneRead() throws Exception {
        WelcomeActivity welcome = home();
        reader.scan("ADA123");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertFalse(backend.requests().stream().anyMatch(r -> r.contains("quickcode")));
        assertNull(shadowOf(welcome).getNextStartedActivity());
        reader.scan(VISIT_QR);
        assertEquals(VisitSignPoliciesActivity.class, Kiosk.follow(welcome).getClass());
    }

    @Test
    public void unknownCodeIsToldAndTheNextOneRead() throws Exception {
        WelcomeActivity welcome = home();
        String unknown = VISIT_QR.replace('e', 'f');
        reader.scan(unknown);
        Kiosk.waitFor("the backend's answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(backend.requests().contains("POST visitor/quickcode/" + unknown));
        reader.scan(VISIT_QR);
        assertEquals(VisitSignPoliciesActivity.class, Kiosk.follow(welcome).getClass());
    }
}
