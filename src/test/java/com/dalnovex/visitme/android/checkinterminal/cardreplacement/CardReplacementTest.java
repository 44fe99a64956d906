package com.dalnovex.visitme.android.checkinterminal.cardreplacement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.widget.EditText;

import com.dalnovex.visitme.android.checkinterminal.Kiosk;
import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.ShowMessageActivity;
import com.dalnovex.visitme.android.checkinterminal.WelcomeActivity;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BackendServer;
import standin.CardDispenserDevice;
import standin.CardDispenserDevice.Card;
import standin.CardDispenserDevice.Position;
import standin.EncoderBridge;

/** A host replaces a lost card, for good or for the day, at the kiosk's dispenser. */
@RunWith(RobolectricTestRunner.class)
public class CardReplacementTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private BackendServer backend;
    private CardDispenserDevice dispenser;

    @Before
    public void setUp() throws Exception {
        backend = Kiosk.start();
        Kiosk.register(backend);
        dispenser = CardDispenserDevice.attach(context, true, new Card("04C0FFEE"), new Card("04C0FFEF"));
        ApplicationSingelton.getInstance().setApplicationModeCardReplacement(true, context);
        ApplicationSingelton.getInstance().setApplicationModeTemporaryCardReplacement(true, context);
        Kiosk.home();
    }

    private CardDispenserSettings replacementDispenser(String readerType, String webSocketIp) {
        CardDispenserSettings settings = new CardDispenserSettings(true, 2, 5, readerType, "0", "hex", false, "", "", webSocketIp,
                CardDispenserSettings.defaultAuthType);
        ApplicationSingelton.getInstance().setCardDispenserCardReplacementSettings(settings, context);
        return settings;
    }

    private void signInBy(String authType) {
        CardDispenserSettings hostAuthentication = new CardDispenserSettings();
        hostAuthentication.setAuthType(authType);
        ApplicationSingelton.getInstance().setCardDispenserHostAuthenticationSettings(hostAuthentication, context);
    }

    /** From the home screen's host button to the chosen feature's login. */
    private Activity login(Activity welcome, int feature) throws Exception {
        Kiosk.press(welcome, R.id.btnHost);
        Activity features = Kiosk.follow(welcome);
        Kiosk.press(features, feature);
        Activity login = Kiosk.follow(features);
        assertEquals(CardReplacementLogin.class, login.getClass());
        ((EditText) login.findViewById(R.id.et_welcome_section_host_email)).setText("grace.hopper@example.com");
        return login;
    }

    private Activity byPassword(int feature) throws Exception {
        Activity login = login(Robolectric.buildActivity(WelcomeActivity.class).setup().get(), feature);
        ((EditText) login.findViewById(R.id.et_welcome_section_host_password)).setText("grace-pw");
        Kiosk.press(login, R.id.btnCardReplacementLogin);
        return Kiosk.follow(login);
    }

    private Activity byMailedCode(Activity welcome, int feature) throws Exception {
        Activity login = login(welcome, feature);
        Kiosk.press(login, R.id.btnCardReplacementLogin);
        Kiosk.waitFor("the code field", () -> login.findViewById(R.id.rl_tmp_password_section).getVisibility() == View.VISIBLE);
        ((EditText) login.findViewById(R.id.et_welcome_section_host_tmp_password)).setText(backend.temporaryCode("grace.hopper@example.com"));
        Kiosk.press(login, R.id.btnCardReplacementLoginTmpPassword);
        return Kiosk.follow(login);
    }

    @Test
    public void aPermanentReplacementCardAfterThePassword() throws Exception {
        replacementDispenser(CardDispenserSettings.defaultCardReaderType, "");
        signInBy("email_password");
        Activity replacement = byPassword(R.id.btnCardReplacement);
        assertEquals(CardReplacementActivity.class, replacement.getClass());
        Kiosk.press(replacement, R.id.btnCardReplacementCreateCard);

        assertEquals(ShowMessageActivity.class, Kiosk.follow(replacement).getClass());
        assertEquals("[\"04C0FFEE\"]", backend.host(11).getJSONArray("accessCards").toString());
        assertEquals("04C0FFEE", dispenser.take().uid);
        assertEquals(1, ApplicationSingelton.getInstance().getCardDispenserCardReplacementSettings(context).getCardCount().intValue());
    }

    @Test
    public void aDispenserWithoutPermissionAlertsTheOperator() throws Exception {
        replacementDispenser(CardDispenserSettings.defaultCardReaderType, "");
        ApplicationSingelton.getInstance().setApplicationModeTemporaryCardReplacement(false, context);
        ApplicationSingelton.getInstance().setApplicationModeCheckIn(false, context);
        UsbManager usb = context.getSystemService(UsbManager.class);
        shadowOf(usb).revokePermission(usb.getDeviceList().values().iterator().next(), context.getPackageName());
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Kiosk.press(welcome, R.id.btnHost);

        Kiosk.waitFor("the operator's alert", () -> !backend.alerts().isEmpty());
        assertEquals("Card dispenser permission issue", backend.alerts().get(0).getString("title"));
        assertTrue(backend.alerts().get(0).getString("message").startsWith("The application does not has the proper card dispenser permissions"));
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void aTemporaryCardAfterTheMailedCodeIsTakenAndReturned() throws Exception {
        replacementDispenser(CardDispenserSettings.defaultCardReaderType, "");
        signInBy("tmp_password");
        backend.setAccessSystem(true);
        Activity temporary = byMailedCode(Robolectric.buildActivity(WelcomeActivity.class).setup().get(), R.id.btnTemporaryCardReplacement);
        assertEquals(CardReplacementTemporaryActivity.class, temporary.getClass());
        Kiosk.press(temporary, R.id.btnCardReplacementCreate);
        Kiosk.waitFor("the access system's job", () -> backend.accessJobs().size() == 1);
        backend.decideAccess(backend.accessJobs().get(0), true);
        Kiosk.waitFor("the card at the gate", () -> dispenser.position() == Position.GATE);
        Card card = dispenser.take();
        Activity message = Kiosk.follow(temporary);
        assertEquals(ShowMessageActivity.class, message.getClass());
        assertEquals(card.uid, backend.host(11).getString("accessCardIdTmp"));

        // at the end of the day the host gives it back, from the home screen the message returns to
        Activity again = byMailedCode(Kiosk.follow(message), R.id.btnTemporaryCardReplacement);
        Kiosk.waitFor("the return offered", () -> again.findViewById(R.id.btnCardReplacementReturn).getVisibility() == View.VISIBLE);
        Kiosk.press(again, R.id.btnCardReplacementReturn);
        Kiosk.waitFor("the slot open", dispenser::isInsertPermitted);
        dispenser.insert(card);
        Kiosk.waitFor("the access system's second job", () -> backend.accessJobs().size() == 2);
        for (String job : backend.accessJobs()) {
            backend.decideAccess(job, true);
        }
        assertEquals(ShowMessageActivity.class, Kiosk.follow(again).getClass());
        assertEquals("", backend.host(11).getString("accessCardIdTmp"));
        assertEquals(card.uid, dispenser.bin().get(0).uid);
    }

    @Test
    public void theEncoderBridgeWritesTheHostsCard() throws Exception {
        EncoderBridge bridge = EncoderBridge.listen();
        try {
            replacementDispenser(CardDispenserSettings.CARD_READER_TYPE_web_socket_external, bridge.address());
            signInBy("email_password");
            Activity replacement = byPassword(R.id.btnCardReplacement);
            Kiosk.press(replacement, R.id.btnCardReplacementCreateCard);
            Kiosk.waitFor("the card at the gate", () -> dispenser.position() == Position.GATE);
            dispenser.take();

            assertEquals(ShowMessageActivity.class, Kiosk.follow(replacement).getClass());
            assertEquals(1, bridge.encoded().size());
            assertTrue(bridge.encoded().get(0), bridge.encoded().get(0).contains("\"firstname\":\"Grace\""));
        } finally {
            bridge.stop();
        }
    }
}
