package com.dalnovex.visitme.android.checkinterminal.visit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.dalnovex.visitme.android.checkinterminal.Kiosk;
import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.WelcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import standin.BackendServer;
import standin.KioskDevice;

@RunWith(RobolectricTestRunner.class)
public class QuickCodeTest {

    private BackendServer backend;
    private WelcomeActivity welcome;

    @Before
    public void setUp() throws Exception {
        backend = Kiosk.start();
        Kiosk.register(backend);
        welcome = Kiosk.home();
    }

    /** The pre-registered visitor's quick workflow: the policy, the summary, host present. */
    static void quickWorkflow(Activity first, BackendServer backend) throws Exception {
        assertEquals(VisitSignPoliciesActivity.class, first.getClass());
        CheckInTest.sign(first.findViewById(R.id.sign_visit_visitor_sign_policy_pad));
        CheckInTest.scrollToEnd(first.findViewById(R.id.txt_policy_text));
        Kiosk.press(first, R.id.btnAgreeTerms);
        Activity summary = Kiosk.follow(first);
        assertEquals(VisitSummaryActivity.class, summary.getClass());
        Kiosk.press(summary, R.id.btnFinishCheckin);
        Activity present = Kiosk.follow(summary);
        assertEquals(VisitHostPresentActivity.class, present.getClass());
        assertEquals("checked_in", backend.visit(9001).getString("state"));
        assertTrue(backend.requests().contains("PUT visit/9001/visitor/501/precheckin"));
        Kiosk.press(present, R.id.btnHostPresentYes);
        Kiosk.follow(present);
        assertEquals("arrived", backend.visit(9001).getString("state"));
    }

    @Test
    public void quickCodeFromTheHomeScreen() throws Exception {
        Kiosk.press(welcome, R.id.btnQuickCode);
        Activity quick = Kiosk.follow(welcome);
        assertEquals(VisitQuickCodeActivity.class, quick.getClass());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        ((EditText) quick.findViewById(R.id.pin_visit_quick_code_number)).setText("ADA123"); // a full code is sent at once
        quickWorkflow(Kiosk.follow(quick), backend);
    }

    @Test
    public void wrongCodeShowsTheBackendsErrorAndStays() throws Exception {
        Kiosk.press(welcome, R.id.btnQuickCode);
        Activity quick = Kiosk.follow(welcome);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        ((EditText) quick.findViewById(R.id.pin_visit_quick_code_number)).setText("XYZ999");
        Kiosk.waitFor("the backend's error", () -> ShadowAlertDialog.getLatestDialog() instanceof AlertDialog
                && "We cannot find a visit for this code".equals(String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage())));
        assertNull(shadowOf(quick).getNextStartedActivity());
        assertEquals("pre_registered", backend.visit(9001).getString("state"));
    }

    @Test
    public void aCodeEnteredOfflineLeavesTheScreenReadyForTheNext() throws Exception {
        Kiosk.press(welcome, R.id.btnQuickCode);
        Activity quick = Kiosk.follow(welcome);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        ConnectivityManager network = (ConnectivityManager) quick.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), ShadowNetworkCapabilities.newInstance()); // the Wi-Fi is gone
        EditText pin = quick.findViewById(R.id.pin_visit_quick_code_number);
        pin.setText("ADA123");
        KioskDevice.connectWifi(quick);                                                                             // and back
        pin.setText("");
        pin.setText("ADA123");
        assertEquals(VisitSignPoliciesActivity.class, Kiosk.follow(quick).getClass());
    }

    @Test
    public void quickCodeAvailableYesOpensTheQuickCodeScreen() throws Exception {
        Kiosk.press(welcome, R.id.btnCheckIn);
        Activity type = Kiosk.follow(welcome);
        ((NumberPicker) type.findViewById(R.id.spinner_visitor_type)).setValue(1);
        Kiosk.press(type, R.id.btnVisitVisitorTypeNext);
        Activity inOut = Kiosk.follow(type);
        Kiosk.press(inOut, R.id.btnCheckIn);
        Activity available = Kiosk.follow(inOut);
        Kiosk.press(available, R.id.btnQuickCodeYes);
        assertEquals(VisitQuickCodeActivity.class, Kiosk.follow(available).getClass());
    }
}
