package com.dalnovex.visitme.android.checkinterminal.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalnovex.visitme.android.checkinterminal.CardreaderActivity;
import com.dalnovex.visitme.android.checkinterminal.CardwriterActivity;
import com.dalnovex.visitme.android.checkinterminal.Kiosk;
import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.WelcomeActivity;
import com.dalnovex.visitme.android.checkinterminal.admin.identiv.DeviceListActivity;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.models.SettingsSensorBoard;
import com.dalnovex.visitme.android.checkinterminal.visit.VisitSignPoliciesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import standin.BackendServer;
import standin.MifareClassicTag;
import standin.SmartCardReader;

/** The administrator's and technician's screens. */
@RunWith(RobolectricTestRunner.class)
public class AdminScreensTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static String started(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : next.getComponent() != null ? next.getComponent().getClassName() : next.getAction();
    }

    @Test
    public void adminScreenRegistersSyncsAndLeaves() throws Exception {
        BackendServer backend = Kiosk.start();
        Kiosk.register(backend);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.android.settings", "com.android.settings.Settings"));
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.android.settings", "com.android.settings.Settings"),
                new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        AdminActivity admin = Robolectric.buildActivity(AdminActivity.class).setup().get();

        EditText url = admin.findViewById(R.id.etAdminSystemUrl);
        assertEquals(backend.baseUrl(), url.getText().toString());
        url.setText("https://kiosk.example/");
        assertEquals("https://kiosk.example/", ApplicationSingelton.getInstance().getSystemBaseUrl(context));
        url.setText(backend.baseUrl());

        ((Spinner) admin.findViewById(R.id.spinnerAdminKioskTypes)).setSelection(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("1_1", ApplicationSingelton.getInstance().getKioskModel(context));
        assertEquals(View.VISIBLE, admin.findViewById(R.id.imgKioskModel).getVisibility());

        Kiosk.press(admin, R.id.btnAdminRegisterDevice);
        Kiosk.waitFor("the backend's answer", () -> ShadowAlertDialog.getLatestDialog() instanceof AlertDialog && ShadowAlertDialog.getLatestDialog().isShowing());
        Kiosk.press(admin, R.id.btnStartAndroidConfiguration);
        assertEquals("com.android.settings.Settings", started(admin));
        Kiosk.press(admin, R.id.btnSyncConfiguration);
        assertEquals(WelcomeActivity.class.getName(), Kiosk.nextScreen(admin));   // the sync's answer comes back here
        assertTrue(backend.requests().stream().anyMatch(r -> r.endsWith("/initconfig")));
        Kiosk.press(admin, R.id.btnAdminBackHome);
        assertEquals(WelcomeActivity.class.getName(), started(admin));
    }

    @Test
    public void applicationModesAreSavedWithOneKeptOn() throws Exception {
        Kiosk.start();
        AdminApplicationModeActivity modes = Robolectric.buildActivity(AdminApplicationModeActivity.class).setup().get();
        CheckBox checkIn = modes.findViewById(R.id.chk_admin_application_mode_check_in);
        if (!checkIn.isChecked()) {
            Kiosk.press(modes, R.id.chk_admin_application_mode_check_in);
        }
        Kiosk.press(modes, R.id.chk_admin_application_mode_host_photo);
        Kiosk.press(modes, R.id.chk_admin_application_mode_check_in);             // photo station alone
        assertFalse(ApplicationSingelton.getInstance().isApplicationModeCheckIn(context));
        assertTrue(ApplicationSingelton.getInstance().isApplicationModePhotoStation(context));
        Kiosk.press(modes, R.id.chk_admin_application_mode_host_photo);           // none left: refused
        assertTrue(checkIn.isChecked());
        assertTrue(ApplicationSingelton.getInstance().isApplicationModePhotoStation(context));
        assertTrue(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString().contains("Minimum one"));

        WelcomeActivity home = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.btnStartHostPhoto).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.btnCheckIn).getVisibility());
    }

    @Test
    public void deviceTestingAndManufacturerTestingOpenTheirScreens() throws Exception {
        Kiosk.start();
        DeviceTesting testing = Robolectric.buildActivity(DeviceTesting.class).setup().get();
        Object[][] buttons = {{R.id.btn_testing_ts_reader, DeviceListActivity.class}, {R.id.btn_testing_webcam, AdminCameraActivity.class},
                {R.id.btn_testing_printing, AdminPrintActivity.class}, {R.id.btn_testing_smart_card, SmartCardTesting.class},
                {R.id.btn_testing_crt, AdminCardDispenserActivity.class}, {R.id.btn_testing_crt_host_authentication, AdminCardDispenserHostAuthenticationActivity.class},
                {R.id.btn_testing_crt_card_replacement, AdminCardDispenserCardReplacementActivity.class}, {R.id.btn_testing_qrcode, AdminQrCodeActivity.class},
                {R.id.btn_preh_key_tex_reader, DaltaVelTesting.class}, {R.id.btn_admin_sensore_board, AdminSensorBoardActivity.class},
                {R.id.btn_testing_cancel, AdminActivity.class}};
        for (Object[] button : buttons) {
            testing.findViewById((Integer) button[0]).performClick();
            assertEquals(((Class<?>) button[1]).getName(), started(testing));
        }
        ManufacturerTesting factory = Robolectric.buildActivity(ManufacturerTesting.class).setup().get();
        Object[][] factoryButtons = {{R.id.btnAdminBackHome, WelcomeActivity.class}, {R.id.btnManufactuerSignatrue, VisitSignPoliciesActivity.class},
                {R.id.btnAdminDeviceTesting, DeviceTesting.class}, {R.id.btnQrTestingAppliaction, AdminQrCodeActivity.class},
                {R.id.btnCameraTestingAppliaction, AdminCameraActivity.class}, {R.id.btnPrinterTestingAppliaction, AdminPrintActivity.class},
                {R.id.btnSensorBoardAppliaction, AdminSensorBoardActivity.class}};
        for (Object[] button : factoryButtons) {
            factory.findViewById((Integer) button[0]).performClick();
            assertEquals(((Class<?>) button[1]).getName(), started(factory));
        }
    }

    @Test
    public void smartCardReadersAreListedAndTheChosenOneTested() throws Exception {
        Kiosk.start();
        SmartCardReader reader = SmartCardReader.attach(context, "/dev/bus/usb/001/007", 0x04E6, 0x5816);
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ListView readers = list.findViewById(R.id.lvDeviceList);
        assertEquals(1, readers.getAdapter().getCount());
        shadowOf(readers).performItemClick(0);
        SmartCardTesting testing = Kiosk.follow(list);

        Kiosk.press(testing, R.id.btnSmartCardPowerOn);
        TextView answer = testing.findViewById(R.id.txtSmartCardAtr);
        Kiosk.waitFor("the empty slot", () -> "No card in the reader".equals(answer.getText().toString()));
        reader.insert(new byte[] {0x3B, 0x68, 0x00, 0x00, (byte) 0x80, 0x66, (byte) 0xB0, 0x07});
        Kiosk.press(testing, R.id.btnSmartCardPowerOn);
        Kiosk.waitFor("the card's ATR", () -> "ATR: 3B 68 00 00 80 66 B0 07".equals(answer.getText().toString()));
    }

    @Test
    public void nfcCardsAreWrittenAndReadInBlockNine() throws Exception {
        Kiosk.start();
        shadowOf(context.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
        MifareClassicTag.Card card = new MifareClassicTag.Card("04AABBCC");
        Tag tag = MifareClassicTag.hold(card);

        CardwriterActivity writer = Robolectric.buildActivity(CardwriterActivity.class,
                new Intent(context, CardwriterActivity.class).putExtra("badgeID", "BADGE-42")).setup().get();
        writer.onNewIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        assertEquals("BADGE-42", card.text(9));
        AlertDialog success = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(context.getString(R.string.cardwriter_success), shadowOf(success).getMessage().toString());

        MifareClassicTag.Card locked = new MifareClassicTag.Card("04DDEEFF").keyA(2, new byte[] {1, 2, 3, 4, 5, 6});
        writer.onNewIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, MifareClassicTag.hold(locked)));
        assertEquals("", locked.text(9));
        assertEquals(success, ShadowAlertDialog.getLatestDialog());              // no success for a card not written

        CardreaderActivity reader = Robolectric.buildActivity(CardreaderActivity.class).setup().get();
        reader.onNewIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        assertEquals("BADGE-42", ((TextView) reader.findViewById(R.id.cardreader_txt)).getText().toString().trim().replace("\u0000", ""));
        reader.onNewIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, MifareClassicTag.hold(locked)));
        assertEquals(context.getString(R.string.error_5000), shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void sensorBoardScreenKeepsItsBoxesAndShowsTheLastReadings() throws Exception {
        Kiosk.start();
        ApplicationSingelton.getInstance().setSensorBoardSettings(new SettingsSensorBoard(true, true, "closed", true, "24"), context);
        ActivityController<AdminSensorBoardActivity> controller = Robolectric.buildActivity(AdminSensorBoardActivity.class).setup();
        AdminSensorBoardActivity screen = controller.get();
        assertTrue(((CheckBox) screen.findViewById(R.id.chk_admin_sensore_monitor_door_status)).isChecked());
        CheckBox temperature = screen.findViewById(R.id.chk_admin_sensore_monitor_temperature);
        assertTrue(temperature.isChecked());
        TextView shown = screen.findViewById(R.id.txtActualTemperature);
        Kiosk.waitFor("the reading", () -> shown.getText().toString().equals("24 °C"));
        assertEquals("closed", ((TextView) screen.findViewById(R.id.txtActualDoorStatus)).getText().toString());

        temperature.performClick();
        screen.findViewById(R.id.btn_admin_sensore_board_back).performClick();
        SettingsSensorBoard saved = ApplicationSingelton.getInstance().getSensorBoardSettings(context);
        assertFalse(saved.isMonitorRemperature());
        assertEquals("24", saved.getLastTemperature());
        assertEquals(DeviceTesting.class.getName(), started(screen));

        controller.pause();
        Kiosk.waitFor("the refresh thread ended", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("Serial")));
    }
}
