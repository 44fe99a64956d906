package com.dalnovex.visitme.android.checkinterminal.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalnovex.visitme.android.checkinterminal.Kiosk;
import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.WelcomeActivity;
import com.dalnovex.visitme.android.checkinterminal.apphelper.AppPreferences;
import com.dalnovex.visitme.android.checkinterminal.qrcode.SerialPort;
import com.dalnovex.visitme.android.checkinterminal.services.QrCodeReaderManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import standin.BackendServer;
import standin.QrReader;

@RunWith(RobolectricTestRunner.class)
public class AdminQrCodeTest {

    static final String TEST_CARD = "704ed10ea6f57ee3a7bc6a1d2254ced5241f41e9433ee5087ddac892a01a7415";
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        SerialPort.detach(QrReader.PATH);
    }

    @Test
    public void readerIsSetUpTestedAndUsedByTheHomeScreen() throws Exception {
        BackendServer backend = Kiosk.start();
        Kiosk.register(backend);
        QrReader reader = QrReader.attach();
        AdminQrCodeActivity admin = Robolectric.buildActivity(AdminQrCodeActivity.class).setup().get();

        ((Spinner) admin.findViewById(R.id.spinner_admin_qr_reader_type)).setSelection(0);   // DALNOVEX Kiosk READER
        Kiosk.press(admin, R.id.chk_admin_qr_activate);
        ((CheckBox) admin.findViewById(R.id.chk_admin_qr_scan_home_screen)).setChecked(true);

        Kiosk.press(admin, R.id.btn_admin_qr_button_activate);
        Kiosk.waitFor("the reader switched on", reader::isReading);
        Kiosk.press(admin, R.id.btn_admin_qr_switch_off);
        Kiosk.waitFor("the light off", () -> !reader.isLightOn());

        Kiosk.press(admin, R.id.btn_admin_qr_button_start_reading);
        reader.scan(TEST_CARD);
        Kiosk.waitFor("the test card", () -> TEST_CARD.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Color.GREEN, ((TextView) admin.findViewById(R.id.editTextTextPersonName)).getCurrentTextColor());
        assertTrue(((TextView) admin.findViewById(R.id.et_reader_response_hext)).getText().toString().contains("55AA3000"));
        assertTrue(((TextView) admin.findViewById(R.id.et_reader_response_text)).getText().toString().contains(TEST_CARD));

        Kiosk.press(admin, R.id.btn_admin_qr_code_back);                     // saves the form
        JSONObject saved = new JSONObject(new AppPreferences(context).getStringPrefs(AppPreferences.KEY_QR_CODE_READER_SETTINGS));
        assertEquals("DALNOVEX Kiosk READER", saved.getString("type"));
        assertTrue(saved.getBoolean("active") && saved.getBoolean("scanOnHomeScreen"));

        Kiosk.press(admin, R.id.btn_admin_qr_deactivate);
        Kiosk.waitFor("the reader off", () -> !reader.isReading());
        Robolectric.buildActivity(WelcomeActivity.class).setup();               // the home screen switches it on
        Kiosk.waitFor("the reader on", reader::isReading);
    }

    @Test
    public void stopReadingLeavesTheScreenOpen() throws Exception {
        Kiosk.start();
        QrReader reader = QrReader.attach();
        AdminQrCodeActivity admin = Robolectric.buildActivity(AdminQrCodeActivity.class).setup().get();
        Kiosk.press(admin, R.id.btn_admin_qr_button_start_reading);
        Field reading = AdminQrCodeActivity.class.getDeclaredField("qrCodeReadingManager");
        reading.setAccessible(true);
        Kiosk.waitFor("the read under way", ((QrCodeReaderManager) reading.get(admin))::isStillReading);
        Kiosk.press(admin, R.id.btn_admin_qr_button_stop_reading);
        Kiosk.press(admin, R.id.btn_admin_qr_switch_on);                  // its answer ends the blocked read
        TextView hex = admin.findViewById(R.id.et_reader_response_hext);
        Kiosk.waitFor("the answer shown", () -> hex.getText().toString().contains("55AA24"));
        assertTrue(reader.isLightOn());
        assertFalse(admin.isFinishing());
    }

    @Test
    public void readerThatIsNotConnectedFailsAsAMissingPort() throws Exception {
        Kiosk.start();
        AdminQrCodeActivity admin = Robolectric.buildActivity(AdminQrCodeActivity.class).setup().get();
        Kiosk.press(admin, R.id.btn_admin_qr_button_start_reading);
        Kiosk.waitFor("the error", () -> "Cannot connect to device".equals(ShadowToast.getTextOfLatestToast()));
    }
}
