package com.dalnovex.visitme.android.checkinterminal.visit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.dalnovex.visitme.android.checkinterminal.Kiosk;
import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.ShowMessageActivity;
import com.dalnovex.visitme.android.checkinterminal.WelcomeActivity;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.BackendServer;
import standin.CardDispenserDevice;
import standin.CardDispenserDevice.Card;
import standin.CardDispenserDevice.Position;

/** The visitor's card jobs on the kiosk's dispenser. */
@RunWith(RobolectricTestRunner.class)
public class AccessCardTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private BackendServer backend;
    private CardDispenserDevice dispenser;

    @Before
    public void setUp() throws Exception {
        backend = Kiosk.start();
        Kiosk.register(backend);
        dispenser = CardDispenserDevice.attach(context, true, new Card("04D1E2F3"), new Card("04D1E2F4"));
    }

    /** The dispenser switched on with this many cards counted in, as the admin screen saves it. */
    static void activate(Context context, int cards) {
        ApplicationSingelton.getInstance().setCardDispenserSettings(active(cards), context);
    }

    static CardDispenserSettings active(int cards) {
        return new CardDispenserSettings(true, cards, 5, CardDispenserSettings.defaultCardReaderType, "0", "hex", false, "", "", "",
                CardDispenserSettings.defaultAuthType);
    }

    @Test
    public void homeScreenResetsTheDispenserAndOffersNoCheckInWithoutCards() throws Exception {
        activate(context, 0);
        WelcomeActivity welcome = Kiosk.home();
        Kiosk.waitFor("the reset", () -> dispenser.commands().equals(java.util.Arrays.asList("C003241020000000", "C:1", "C50")));
        assertFalse(welcome.findViewById(R.id.btnCheckIn).isEnabled());
        assertFalse(welcome.findViewById(R.id.btnQuickCode).isEnabled());
        assertTrue(welcome.findViewById(R.id.btnCheckOut).isEnabled());
    }

    @Test
    public void visitorReturnsTheCardToCheckOut() throws Exception {
        activate(context, 2);
        backend.setAccessSystem(true);
        WelcomeActivity welcome = Kiosk.home();
        Kiosk.press(welcome, R.id.btnCheckOut);
        Activity checkOut = Kiosk.follow(welcome);
        assertEquals(VisitVisitorCheckOutAccessCardActivity.class, checkOut.getClass());

        // a card the backend does not know comes back with the error; OK lets the visitor retry
        Kiosk.waitFor("the slot open", dispenser::isInsertPermitted);
        assertEquals('1', dispenser.led());
        dispenser.insert(new Card("0BADCA4D"));
        Kiosk.waitFor("the backend's error", () -> ShadowAlertDialog.getLatestDialog() instanceof AlertDialog
                && "We do not know this card".equals(String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage())));
        AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("0BADCA4D", dispenser.take().uid);
        assertFalse(dispenser.isInsertPermitted());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Kiosk.waitFor("the slot open again", dispenser::isInsertPermitted);
        dispenser.insert(new Card("04A1B2C9"));   // the card visit 9002 was given
        Kiosk.waitFor("the access system's job", () -> !backend.accessJobs().isEmpty());
        backend.decideAccess(backend.accessJobs().get(0), true);
        assertEquals(ShowMessageActivity.class, Kiosk.follow(checkOut).getClass());

        assertEquals("checked_out", backend.visit(9002).getString("state"));
        assertEquals("04A1B2C9", dispenser.bin().get(0).uid);
        assertEquals(Position.NONE, dispenser.position());
        assertFalse(dispenser.isInsertPermitted());
    }

    @Test
    public void hostPresentHandsOutACardAssignedToTheVisit() throws Exception {
        activate(context, 2);
        WelcomeActivity welcome = Kiosk.home();
        Kiosk.press(welcome, R.id.btnQuickCode);
        Activity quick = Kiosk.follow(welcome);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        ((android.widget.EditText) quick.findViewById(R.id.pin_visit_quick_code_number)).setText("ADA123");
        Activity policy = Kiosk.follow(quick);
        CheckInTest.sign(policy.findViewById(R.id.sign_visit_visitor_sign_policy_pad));
        CheckInTest.scrollToEnd(policy.findViewById(R.id.txt_policy_text));
        Kiosk.press(policy, R.id.btnAgreeTerms);
        Activity summary = Kiosk.follow(policy);
        Kiosk.press(summary, R.id.btnFinishCheckin);
        Activity present = Kiosk.follow(summary);
        Kiosk.press(present, R.id.btnHostPresentYes);

        assertEquals(ShowMessageActivity.class, Kiosk.follow(present).getClass());
        assertEquals("04D1E2F3", backend.visit(9001).getString("accessCard"));
        assertEquals("arrived", backend.visit(9001).getString("state"));
        assertEquals(Position.GATE, dispenser.position());
        assertEquals(1, ApplicationSingelton.getInstance().getCardDispenserSettings(context).getCardCount().intValue());
        assertEquals("04D1E2F3", dispenser.take().uid);
    }

    @Test
    public void hostAuthenticatesByCardAndConfirmsAVisitorWhoGetsACard() throws Exception {
        Activity confirm = hostConfirmsByCard();
        assertEquals(ShowMessageActivity.class, Kiosk.follow(confirm).getClass());

        assertEquals("confirmed", backend.visit(9002).getString("state"));
        assertEquals(12, backend.visit(9002).getInt("confirmedBy"));
        assertEquals("04D1E2F3", backend.visit(9002).getString("accessCard"));
        assertEquals("04D1E2F3", dispenser.take().uid);
    }

    @Test
    public void aCardTheAccessSystemRefusesIsCapturedAndTheVisitStaysUnconfirmed() throws Exception {
        backend.setAccessSystem(true);
        Activity confirm = hostConfirmsByCard();
        Kiosk.waitFor("the access system's job", () -> !backend.accessJobs().isEmpty());
        backend.decideAccess(backend.accessJobs().get(0), false);
        Activity message = Kiosk.follow(confirm);
        assertTrue(message.getIntent().getStringExtra("message").contains("Access card could not be issued"));

        assertEquals("04D1E2F3", dispenser.bin().get(0).uid);
        assertEquals("checked_in", backend.visit(9002).getString("state"));
    }

    /** A host's card opens the visitor to confirm, who the host signs for and confirms with Next. */
    private Activity hostConfirmsByCard() throws Exception {
        activate(context, 2);
        ApplicationSingelton.getInstance().setCardDispenserHostAuthenticationSettings(active(0), context);
        WelcomeActivity welcome = Kiosk.home();
        Kiosk.press(welcome, R.id.btnHost);
        Activity authentication = Kiosk.follow(welcome);     // the host's one feature here: confirming
        assertEquals(VisitHostAuthenticationActivity.class, authentication.getClass());

        Kiosk.waitFor("the slot open", dispenser::isInsertPermitted);
        dispenser.insert(new Card("0A0B0C12"));              // Alan Turing's card
        VisitVisitorsToConfirmListActivity list = Kiosk.follow(authentication);
        assertEquals("0A0B0C12", dispenser.take().uid);      // the host's card comes back
        Kiosk.waitFor("the visitors to confirm", () -> list.getListAdapter() != null && list.getListAdapter().getCount() == 1);
        shadowOf(list.getListView()).performItemClick(0);

        Activity confirm = Kiosk.follow(list);
        assertEquals(VisitVisitorToConfirmActivity.class, confirm.getClass());
        CheckInTest.sign(confirm.findViewById(R.id.sign_visit_visitor_to_confirm_signature_pad));
        Kiosk.press(confirm, R.id.btnVisitorToConfirmNext);
        return confirm;
    }

    /** A delivery driver checks in up to host present and answers there; the screen that follows. */
    static Activity delivery(WelcomeActivity welcome, int hostPresentAnswer) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        Kiosk.press(welcome, R.id.btnCheckIn);
        Activity type = Kiosk.follow(welcome);
        ((android.widget.NumberPicker) type.findViewById(R.id.spinner_visitor_type)).setValue(2);
        Kiosk.press(type, R.id.btnVisitVisitorTypeNext);
        Activity picture = Kiosk.follow(type);
        Kiosk.press(picture, R.id.btnTakePictureSkip);
        Activity licence = Kiosk.follow(picture);
        Kiosk.press(licence, R.id.btnTakePictureSkip);
        Activity summary = CheckInTest.deliveryDetails(Kiosk.follow(licence), "Dora", "Driver");
        Kiosk.press(summary, R.id.btnFinishCheckin);
        Activity present = Kiosk.follow(summary);
        Kiosk.press(present, hostPresentAnswer);
        return Kiosk.follow(present);
    }

    /** The same, where the host is not present. */
    private Activity deliveryHostAbsent(WelcomeActivity welcome) throws Exception {
        Activity remote = delivery(welcome, R.id.btnHostPresentNo);
        assertEquals(VisitHostRemoteConfirmationActivity.class, remote.getClass());
        return remote;
    }

    @Test
    public void hostConfirmsRemotelyAndTheVisitorTakesTheCard() throws Exception {
        activate(context, 2);
        Activity remote = deliveryHostAbsent(Kiosk.home());
        org.json.JSONObject confirmation = backend.remoteConfirmations().get(0);
        backend.answerRemoteConfirmation(confirmation.getInt("entityId"), "confirmed");
        Kiosk.waitFor("the card at the gate", () -> dispenser.position() == Position.GATE);
        dispenser.take();
        assertEquals(ShowMessageActivity.class, Kiosk.follow(remote).getClass());
        assertEquals("04D1E2F3", backend.visit(confirmation.getInt("visitId")).getString("accessCard"));

    }

    @Test
    public void withAKeyboardReaderTheRemoteScreenIdentifiesTheHostsCard() throws Exception {
        CardDispenserSettings keyboardReader = active(2);
        keyboardReader.setCardReaderType(CardDispenserSettings.CARD_READER_TYPE_rf_ideas_keystroke);
        ApplicationSingelton.getInstance().setCardDispenserSettings(keyboardReader, context);
        Activity remote = deliveryHostAbsent(Kiosk.home());
        backend.answerRemoteConfirmation(backend.remoteConfirmations().get(0).getInt("entityId"), "confirmed");
        Kiosk.waitFor("the reader listening", () -> org.robolectric.util.ReflectionHelpers.getField(remote, "mLongRunningTask") != null);

        for (char key : "0a0b0c12sss".toCharArray()) {               // Alan Turing's card on the reader
            int code = Character.isDigit(key) ? android.view.KeyEvent.KEYCODE_0 + key - '0' : android.view.KeyEvent.KEYCODE_A + key - 'a';
            remote.onKeyUp(code, new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, code));
        }
        assertEquals(VisitVisitorToConfirmActivity.class, Kiosk.follow(remote).getClass());
        assertTrue(backend.requests().contains("GET host/accesscard/0A0B0C12"));
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnStop(remote);   // the screen is left
    }

    @Test
    public void anExpiredConfirmationGivesNoCard() throws Exception {
        activate(context, 2);
        Activity remote = deliveryHostAbsent(Kiosk.home());
        backend.answerRemoteConfirmation(backend.remoteConfirmations().get(0).getInt("entityId"), "expired");
        Activity message = Kiosk.follow(remote);
        assertTrue(message.getIntent().getStringExtra("message").contains("did not answer in time"));
        assertEquals(2, dispenser.stackerCount());
    }

    @Test
    public void aCardNotTakenInTimeIsCaptured() throws Exception {
        activate(context, 2);
        backend.setAccessSystem(true);
        Activity remote = deliveryHostAbsent(Kiosk.home());
        backend.answerRemoteConfirmation(backend.remoteConfirmations().get(0).getInt("entityId"), "confirmed");
        Kiosk.waitFor("the access system's job", () -> backend.accessJobs().size() == 1);
        backend.decideAccess(backend.accessJobs().get(0), true);
        Kiosk.waitFor("the card at the gate", () -> dispenser.position() == Position.GATE);

        Kiosk.waitFor("the card taken back in", () -> dispenser.position() != Position.GATE);
        Kiosk.waitFor("the access system's second job", () -> backend.accessJobs().size() == 2);
        for (String job : backend.accessJobs()) {
            backend.decideAccess(job, true);
        }
        Activity message = Kiosk.follow(remote);
        assertTrue(message.getIntent().getStringExtra("message").contains("Card was not taken in time"));
        assertEquals("04D1E2F3", dispenser.bin().get(0).uid);
        assertTrue(dispenser.taken().isEmpty());
    }
}
