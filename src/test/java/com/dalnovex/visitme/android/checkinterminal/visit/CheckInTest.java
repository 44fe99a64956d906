package com.dalnovex.visitme.android.checkinterminal.visit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.dalnovex.visitme.android.checkinterminal.Kiosk;
import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.ShowMessageActivity;
import com.dalnovex.visitme.android.checkinterminal.WelcomeActivity;
import com.dalnovex.visitme.android.checkinterminal.components.DelayAutoCompleteTextView;
import com.dalnovex.visitme.android.checkinterminal.workflow.VisitorDataWorkflowSingeltonPref;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class CheckInTest {

    private BackendServer backend;
    private WelcomeActivity welcome;

    @Before
    public void setUp() throws Exception {
        backend = Kiosk.start();
        Kiosk.register(backend);
        welcome = Kiosk.home();
    }

    static void sign(View pad) {
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        for (int i = 1; i <= 10; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 20 + i * 15, 20 + i * 5, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 170, 70, 0));
    }

    /** The visitor scrolls the text to its end (the WebView's provider does not draw here). */
    static void scrollToEnd(View text) {
        text.scrollTo(0, text.getHeight());
        ReflectionHelpers.callInstanceMethod(text.getViewTreeObserver(), "dispatchOnScrollChanged");
    }

    static Activity enter(Activity data, String value) {
        ((EditText) data.findViewById(R.id.et_visitor_data_field_value)).setText(value);
        Kiosk.press(data, R.id.btn_visit_visitor_data_next);
        return data;
    }

    /** Types into a host search field and picks the first host offered. */
    static void pickHost(Activity hostScreen, int field, String typed) throws Exception {
        DelayAutoCompleteTextView search = hostScreen.findViewById(field);
        search.setText(typed);
        Kiosk.waitFor("hosts offered", () -> search.getAdapter() != null && search.getAdapter().getCount() > 0);
        ListView list = new ListView(hostScreen);
        list.setAdapter(search.getAdapter());
        ((AdapterView.OnItemClickListener) hostScreen).onItemClick(list, null, 0, 0);
    }

    /** A delivery driver's details (the names, the rest left empty), then the host Hop: the summary. */
    static Activity deliveryDetails(Activity data, String firstName, String lastName) throws Exception {
        for (String value : new String[] {firstName, lastName, "", "", "", ""}) {
            enter(data, value);
        }
        Activity host = Kiosk.follow(data);
        pickHost(host, R.id.et_host_data_field_value, "Hop");
        Kiosk.press(host, R.id.btnHostDataNext);
        return Kiosk.follow(host);
    }

    @Test
    public void visitorChecksInThroughTheFrontDesksWorkflow() throws Exception {
        Kiosk.press(welcome, R.id.btnCheckIn);

        Activity type = Kiosk.follow(welcome);
        assertEquals(VisitVisitorTypeActivity.class, type.getClass());
        ((NumberPicker) type.findViewById(R.id.spinner_visitor_type)).setValue(0);
        Kiosk.press(type, R.id.btnVisitVisitorTypeNext);

        Activity policy = Kiosk.follow(type);
        assertEquals(VisitSignPoliciesActivity.class, policy.getClass());
        sign(policy.findViewById(R.id.sign_visit_visitor_sign_policy_pad));
        assertTrue(((android.widget.CheckBox) policy.findViewById(R.id.chkSignPolicyAgree)).isChecked());  // signing agrees
        assertFalse(policy.findViewById(R.id.btnAgreeTerms).isEnabled());   // not read to the end yet
        scrollToEnd(policy.findViewById(R.id.txt_policy_text));
        assertTrue(policy.findViewById(R.id.btnAgreeTerms).isEnabled());
        Kiosk.press(policy, R.id.btnAgreeTerms);

        Activity data = Kiosk.follow(policy);
        assertEquals(VisitVisitorDataActivity.class, data.getClass());
        enter(data, "Marie");
        enter(data, "Curie");
        enter(data, "Radium Institute");
        enter(data, "marie@example.com");
        enter(data, "2025550123");
        enter(data, "11/07/1867");

        Activity host = Kiosk.follow(data);
        assertEquals(VisitHostActivity.class, host.getClass());
        pickHost(host, R.id.et_host_data_field_value, "Hop");
        Kiosk.press(host, R.id.btnHostDataNext);

        Activity summary = Kiosk.follow(host);
        assertEquals(VisitSummaryActivity.class, summary.getClass());
        Kiosk.press(summary, R.id.btnFinishCheckin);

        Activity present = Kiosk.follow(summary);
        assertEquals(VisitHostPresentActivity.class, present.getClass());
        Kiosk.press(present, R.id.btnHostPresentYes);

        assertEquals(ShowMessageActivity.class, Kiosk.follow(present).getClass());

        JSONObject visit = backend.visits().stream().filter(v -> v.optInt("visitId") >= 100000).findFirst().get();
        assertEquals("arrived", visit.getString("state"));
        assertEquals(11, visit.getJSONArray("hosts").getInt(0));
        JSONObject visitor = visit.getJSONObject("request").getJSONArray("visitors").getJSONObject(0);
        assertEquals("Marie", visitor.getString("visitor_first_name"));
        assertEquals("Radium Institute", visitor.getString("visitor_company_name"));
        assertEquals("+12025550123", visitor.getString("visitor_mobile"));
        assertEquals("Visitor", visitor.getString("visitor_visitor_type"));
        assertTrue(visitor.getJSONArray("picture_resources").toString().contains("h_sign"));
    }

    /** A visitor with no id yet, as a code without one leaves the visitor, signs and goes on. */
    @Test
    public void aVisitorWithoutAnIdSignsThePolicyAndGoesOn() throws Exception {
        Kiosk.press(welcome, R.id.btnCheckIn);
        Activity type = Kiosk.follow(welcome);
        Kiosk.press(type, R.id.btnVisitVisitorTypeNext);
        Activity policy = Kiosk.follow(type);
        VisitorDataWorkflowSingeltonPref.getInstance().setVisitorField(policy, "visitorId", (Integer) null);
        sign(policy.findViewById(R.id.sign_visit_visitor_sign_policy_pad));
        scrollToEnd(policy.findViewById(R.id.txt_policy_text));
        Kiosk.press(policy, R.id.btnAgreeTerms);
        assertEquals(VisitVisitorDataActivity.class, Kiosk.follow(policy).getClass());
    }

    @Test
    public void contractorAnswersTheQuestionsAndWatchesTheVideo() throws Exception {
        Kiosk.press(welcome, R.id.btnCheckIn);
        Activity type = Kiosk.follow(welcome);
        ((NumberPicker) type.findViewById(R.id.spinner_visitor_type)).setValue(1);
        Kiosk.press(type, R.id.btnVisitVisitorTypeNext);

        Activity inOut = Kiosk.follow(type);
        assertEquals(VisitCheckInYesNoActivity.class, inOut.getClass());
        Kiosk.press(inOut, R.id.btnCheckIn);

        Activity quick = Kiosk.follow(inOut);
        assertEquals(VisitQuickCodeAvailableActivity.class, quick.getClass());
        Kiosk.press(quick, R.id.btnQuickCodeNo);

        Activity info = Kiosk.follow(quick);
        assertEquals(VisitorGeneralInfoActivity.class, info.getClass());
        Kiosk.press(info, R.id.btnVisitorGeneralInfoNext);

        Activity yesNo = Kiosk.follow(info);
        assertEquals(VisitShowQuestionYesNoActivity.class, yesNo.getClass());
        assertEquals("Do you wear safety shoes?", ((TextView) yesNo.findViewById(R.id.lblVisitVisitorQuestionYesNoTop)).getText().toString());
        Kiosk.press(yesNo, R.id.chkQuestionYesNoYes);
        Kiosk.press(yesNo, R.id.btnVisitVisitorQuestionYesNoNext);

        Activity multiple = Kiosk.follow(yesNo);
        assertEquals(VisitShowQuestionMultipleActivity.class, multiple.getClass());
        LinearLayout answers = multiple.findViewById(R.id.lnAnswerCheckBoxes);
        assertEquals(3, answers.getChildCount());
        Kiosk.press(multiple, answers.getChildAt(2).getId());
        Kiosk.press(multiple, R.id.btnVisitVisitorQuestionYesNoNext);

        Activity video = Kiosk.follow(multiple);
        assertEquals(VisitShowVideoActivity.class, video.getClass());
        View next = video.findViewById(R.id.btnVisitVisitorYoutubeVideoNext);
        assertFalse(next.isEnabled());
        Kiosk.waitFor("the minimum watch time", next::isEnabled);
        Kiosk.press(video, R.id.btnVisitVisitorYoutubeVideoNext);

        Activity data = Kiosk.follow(video);
        enter(data, "Nikola");
        enter(data, "Tesla");
        enter(data, "");
        enter(data, "");
        enter(data, "");
        enter(data, "");

        Activity host = Kiosk.follow(data);
        ((EditText) host.findViewById(R.id.et_host_data_field_value_firstname)).setText("Al");
        pickHost(host, R.id.et_host_data_field_value, "Tur");
        Kiosk.press(host, R.id.btnHostDataNext);

        Activity summary = Kiosk.follow(host);
        Kiosk.press(summary, R.id.btnFinishCheckin);
        Activity present = Kiosk.follow(summary);
        Kiosk.press(present, R.id.btnHostPresentNo);
        assertEquals(ShowMessageActivity.class, Kiosk.follow(present).getClass());

        JSONObject visit = backend.visits().stream().filter(v -> v.optInt("visitId") >= 100000).findFirst().get();
        assertEquals(12, visit.getJSONArray("hosts").getInt(0));
        assertFalse(visit.getBoolean("hostPresent"));
        assertTrue(backend.notifications().toString().contains("alan.turing@example.com"));
        String stored = visit.getJSONObject("request").getJSONArray("visitors").getJSONObject(0).getJSONArray("picture_resources").toString();
        assertTrue(stored, stored.contains("safety shoes? <\\/br> <b>Yes") && stored.contains("Warehouse"));
    }

    /** Check-in as the default visitor up to the host step: type, policy, data. */
    private Activity untilHost() throws Exception {
        Kiosk.press(welcome, R.id.btnCheckIn);
        Activity type = Kiosk.follow(welcome);
        Kiosk.press(type, R.id.btnVisitVisitorTypeNext);
        Activity policy = Kiosk.follow(type);
        sign(policy.findViewById(R.id.sign_visit_visitor_sign_policy_pad));
        scrollToEnd(policy.findViewById(R.id.txt_policy_text));
        Kiosk.press(policy, R.id.btnAgreeTerms);
        Activity data = Kiosk.follow(policy);
        for (String value : new String[] {"Ada", "Byron", "", "", "", ""}) {
            enter(data, value);
        }
        return Kiosk.follow(data);
    }

    @Test
    public void reSelectingTheHostOnTheSummaryReplacesTheFirst() throws Exception {
        Activity host = untilHost();
        pickHost(host, R.id.et_host_data_field_value, "Hop");
        Kiosk.press(host, R.id.btnHostDataNext);
        Activity summary = Kiosk.follow(host);
        assertEquals("Grace Hopper", ((TextView) summary.findViewById(R.id.txt_visit_summary_host_name)).getText().toString());

        Kiosk.press(summary, R.id.btnSummaryEditHost);
        Activity again = Kiosk.follow(summary);
        assertEquals(VisitHostActivity.class, again.getClass());
        pickHost(again, R.id.et_host_data_field_value, "Tur");
        Kiosk.press(again, R.id.btnHostDataNext);
        summary = Kiosk.follow(again);
        assertEquals("Alan Turing", ((TextView) summary.findViewById(R.id.txt_visit_summary_host_name)).getText().toString());
        Kiosk.press(summary, R.id.btnFinishCheckin);
        Kiosk.follow(summary);

        JSONObject visit = backend.visits().stream().filter(v -> v.optInt("visitId") >= 100000).findFirst().get();
        assertEquals(12, visit.getJSONArray("hosts").getInt(0));
    }

    @Test
    public void backCancelAndInactivity() throws Exception {
        Activity host = untilHost();
        Kiosk.press(host, R.id.btnHostDataBack);
        Activity data = Kiosk.follow(host);                       // back one step
        assertEquals(VisitVisitorDataActivity.class, data.getClass());

        Kiosk.press(data, R.id.btn_visit_visitor_data_cancel);
        AlertDialog cancel = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        cancel.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();  // no: stays
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(data).getNextStartedActivity());
        Kiosk.press(data, R.id.btn_visit_visitor_data_cancel);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(WelcomeActivity.class, Kiosk.follow(data).getClass());  // yes: home

        Kiosk.press(welcome, R.id.btnCheckIn);
        Activity type = Kiosk.follow(welcome);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // nobody there
        assertEquals(WelcomeActivity.class, Kiosk.follow(type).getClass());
    }
}
