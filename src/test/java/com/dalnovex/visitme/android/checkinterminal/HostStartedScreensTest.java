package com.dalnovex.visitme.android.checkinterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.qrcode.SerialPort;
import com.dalnovex.visitme.android.checkinterminal.qrcode.sample.ConsoleActivity;
import com.dalnovex.visitme.android.checkinterminal.services.WebSocketHandler;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserSettings;
import com.dalnovex.visitme.android.checkinterminal.visit.VisitAreYouBackYesNoActivity;
import com.dalnovex.visitme.android.checkinterminal.visit.VisitVisitorCheckOutLookUpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BackendServer;
import standin.EncoderBridge;
import standin.QrReader;

/** Screens that only the Android host starts: declared in the manifest, started by no other class. */
@RunWith(RobolectricTestRunner.class)
public class HostStartedScreensTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void serialConsoleTalksToTheDeviceOnThePortOfItsPreferences() throws Exception {
        Kiosk.start();
        QrReader reader = QrReader.attach();
        try {
            context.getSharedPreferences("android_serialport_api.sample_preferences", Context.MODE_PRIVATE).edit()
                    .putString("DEVICE", QrReader.PATH).putString("BAUDRATE", "9600").commit();
            ConsoleActivity console = Robolectric.buildActivity(ConsoleActivity.class).setup().get();
            EditText reception = console.findViewById(R.id.EditTextReception);

            console.findViewById(R.id.btnLEDOn).performClick();
            Kiosk.waitFor("the light on", reader::isLightOn);
            Kiosk.waitFor("the reader's answer", () -> reception.getText().toString().startsWith("55AA24"));

            ((EditText) console.findViewById(R.id.EditTextEmission)).setText("55AA24010000DA");   // typed: light off
            console.findViewById(R.id.ButtonEmission).performClick();
            Kiosk.waitFor("the light off", () -> !reader.isLightOn());
        } finally {
            SerialPort.detach(QrReader.PATH);
        }
    }

    @Test
    public void mainViewShowsItsMenu() throws Exception {
        MainViewActivity main = Robolectric.buildActivity(MainViewActivity.class).setup().get();
        ListView menu = main.findViewById(R.id.mainlist);
        assertEquals(3, menu.getAdapter().getCount());
        assertTrue(menu.getAdapter().getItem(0).toString().startsWith(context.getString(R.string.mainlist_cardw)));
        assertTrue(menu.getAdapter().getItem(2).toString().startsWith(context.getString(R.string.mainlist_devices)));
        main.findViewById(R.id.btnMainLogout).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void webSocketScreenTalksToTheEncoderBridgeOfTheSettings() throws Exception {
        Kiosk.start();
        EncoderBridge bridge = EncoderBridge.listen();
        try {
            CardDispenserSettings settings = new CardDispenserSettings();
            settings.setWebSocketIp(bridge.address());
            ApplicationSingelton.getInstance().setCardDispenserCardReplacementSettings(settings, context);
            WebSocketHandler screen = Robolectric.buildActivity(WebSocketHandler.class).setup().get();
            TextView messages = screen.findViewById(R.id.messages);
            Kiosk.waitFor("the bridge's greeting", () -> messages.getText().toString().contains("conn_id"));

            ((EditText) screen.findViewById(R.id.message)).setText("{\"success\":true,\"action\":\"magtek_write\",\"data\":\"{\\\"firstname\\\":\\\"Grace\\\"}\"}");
            screen.findViewById(R.id.btnWebSocketSend).performClick();
            Kiosk.waitFor("the encoding finished", () -> messages.getText().toString().contains("encoding_finished"));
            assertEquals("{\"firstname\":\"Grace\"}", bridge.encoded().get(0));
        } finally {
            bridge.stop();
        }
    }

    @Test
    public void areYouBackGoesOnOrChecksTheVisitorOut() throws Exception {
        BackendServer backend = Kiosk.start();
        Kiosk.register(backend);
        VisitAreYouBackYesNoActivity question = Robolectric.buildActivity(VisitAreYouBackYesNoActivity.class).setup().get();
        Kiosk.press(question, R.id.btnVisitAreYouBackNo);
        assertEquals(VisitVisitorCheckOutLookUpActivity.class.getName(), shadowOf(question).getNextStartedActivity().getComponent().getClassName());
        Kiosk.press(question, R.id.btnVisitAreYouBackYes);
        assertNotNull(shadowOf(question).getNextStartedActivity().getComponent());  // the workflow's next step
    }
}
