package com.dalnovex.visitme.android.checkinterminal.visit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import com.brother.ptouch.sdk.Printer;
import com.brother.ptouch.sdk.PrinterInfo;
import com.dalnovex.visitme.android.checkinterminal.Kiosk;
import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.ShowMessageActivity;
import com.dalnovex.visitme.android.checkinterminal.WelcomeActivity;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.models.SettingsPrinter;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import standin.BackendServer;
import standin.UsbDevices;

/** The visitor's badge on the label printer, as the admin screen sets it up: a QL-820NWB on USB. */
@RunWith(RobolectricTestRunner.class)
public class BadgePrintingTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private BackendServer backend;
    private WelcomeActivity welcome;

    @Before
    public void setUp() throws Exception {
        backend = Kiosk.start();
        Kiosk.register(backend);
        Printer.PRINTED.clear();
        ApplicationSingelton.getInstance().setPrinterSettings(new SettingsPrinter(true, "USB", "", "QL_820NWB", "W62", ""), context);
        welcome = Kiosk.home();
    }

    private void attachPrinter() {
        UsbDevices.attach(context, UsbDevices.create("/dev/bus/usb/001/005", 1273, 8349, "QL820", UsbDevices.bulkInterface(0, 7, 64)), true);
    }

    /** Quick code ADA123 up to host present, whose screen is paused and resumed there before the answer. */
    private Activity quickCheckInUntilHostPresent() throws Exception {
        Kiosk.press(welcome, R.id.btnQuickCode);
        Activity quick = Kiosk.follow(welcome);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ((EditText) quick.findViewById(R.id.pin_visit_quick_code_number)).setText("ADA123");
        Activity policy = Kiosk.follow(quick);
        CheckInTest.sign(policy.findViewById(R.id.sign_visit_visitor_sign_policy_pad));
        CheckInTest.scrollToEnd(policy.findViewById(R.id.txt_policy_text));
        Kiosk.press(policy, R.id.btnAgreeTerms);
        Activity summary = Kiosk.follow(policy);
        Kiosk.press(summary, R.id.btnFinishCheckin);
        Activity presentScreen = Kiosk.follow(summary);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(presentScreen);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(presentScreen);
        Kiosk.press(presentScreen, R.id.btnHostPresentYes);
        return presentScreen;
    }

    @Test
    public void theBadgeIsPrintedAtHostPresentAfterAPause() throws Exception {
        attachPrinter();
        Activity present = quickCheckInUntilHostPresent();
        assertEquals(ShowMessageActivity.class, Kiosk.follow(present).getClass());

        assertEquals(1, Printer.PRINTED.size());
        Printer.Page page = Printer.PRINTED.get(0);
        assertTrue(page.path, page.path.contains("dalnovex_badges"));
        assertEquals(1, page.page);
        assertEquals(PrinterInfo.Port.USB, page.port);
        assertEquals(PrinterInfo.Model.QL_820NWB, page.model);
        assertEquals(0, Printer.COMMUNICATING.get());
        assertEquals("arrived", backend.visit(9001).getString("state"));
    }

    @Test
    public void withThePrinterAbsentTheOperatorIsAlertedAndTheVisitCompletes() throws Exception {
        Activity present = quickCheckInUntilHostPresent();
        assertEquals(ShowMessageActivity.class, Kiosk.follow(present).getClass());

        assertTrue(Printer.PRINTED.isEmpty());
        assertEquals("Kiosk printer problem", backend.alerts().get(0).getString("title"));
        assertTrue(backend.alerts().get(0).getString("message").startsWith("Device not found"));
        assertEquals("arrived", backend.visit(9001).getString("state"));
    }

    @Test
    public void theBadgeIsPrintedWhenTheHostConfirmsTheVisitor() throws Exception {
        attachPrinter();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        Activity confirm = AccessCardTest.delivery(welcome, R.id.btnHostPresentYes);
        assertEquals(VisitVisitorToConfirmActivity.class, confirm.getClass());
        CheckInTest.sign(confirm.findViewById(R.id.sign_visit_visitor_to_confirm_signature_pad));
        Kiosk.press(confirm, R.id.btnVisitorToConfirmNext);
        assertEquals(WelcomeActivity.class, Kiosk.follow(confirm).getClass());

        assertEquals(1, Printer.PRINTED.size());
        assertTrue(backend.visits().stream().anyMatch(visit -> visit.optString("state").equals("confirmed")));
    }
}
