package com.dalnovex.visitme.android.checkinterminal.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.dalnovex.visitme.android.checkinterminal.Kiosk;
import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;
import java.util.function.Supplier;

import standin.CardDispenserDevice;
import standin.CardDispenserDevice.Card;

/** The administrator's dispenser screens: the visitors', the card replacement and the host authentication dispenser. */
@RunWith(RobolectricTestRunner.class)
public class AdminCardDispenserTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private CardDispenserDevice dispenser;

    @Before
    public void setUp() throws Exception {
        Kiosk.start();
        dispenser = CardDispenserDevice.attach(context, false);
    }

    /** The system's USB dialog, answered by the administrator with OK: the answer goes to the screen that asked. */
    private void allowUsb(Activity screen) {
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice device = usb.getDeviceList().values().iterator().next();
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        Intent answer = new Intent("com.android.card.dispenser.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true).putExtra(UsbManager.EXTRA_DEVICE, device);
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction(answer.getAction())) {
                receiver.broadcastReceiver.onReceive(screen, answer);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Permission, a card count and Back: the screen's settings saved, and shown again when it opens. */
    private <T extends Activity> T setUp(Class<T> screen, Supplier<CardDispenserSettings> saved) throws Exception {
        T admin = Robolectric.buildActivity(screen).setup().get();
        allowUsb(admin);
        assertTrue(((CheckBox) admin.findViewById(R.id.chk_admin_card_dispenser_premission)).isChecked());
        assertTrue(((CheckBox) admin.findViewById(R.id.chk_admin_card_dispenser_activate)).isChecked());
        ((NumberPicker) admin.findViewById(R.id.numPickerAccessCardCount)).setValue(25);
        Kiosk.press(admin, R.id.btn_admin_access_card_back);
        assertEquals(DeviceTesting.class.getName(), Kiosk.nextScreen(admin));
        assertTrue(saved.get().isActive());
        assertEquals(25, saved.get().getCardCount().intValue());

        T again = Robolectric.buildActivity(screen).setup().get();
        assertEquals(25, ((NumberPicker) again.findViewById(R.id.numPickerAccessCardCount)).getValue());
        assertTrue(again.findViewById(R.id.btn_admin_access_card_load_keys).isEnabled());
        return again;
    }

    /** A key of the wrong length is refused; a right one is loaded into the reader for the sector. */
    private void loadKey(Activity admin) throws Exception {
        ((EditText) admin.findViewById(R.id.et_admin_card_dispenser_key)).setText("A0A1A2A3A4A");
        Kiosk.press(admin, R.id.btn_admin_access_card_load_keys);
        assertEquals("Key length is not correct", String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage()));
        ((EditText) admin.findViewById(R.id.et_admin_card_dispenser_key)).setText("a0a1a2a3a4a5");
        Kiosk.press(admin, R.id.btn_admin_access_card_load_keys);
        Kiosk.waitFor("the key in the reader", () -> "A0A1A2A3A4A5".equals(dispenser.loadedKey(0, 0)));
    }

    /** ShowMifareKey reads the card put in at the front and shows its value. */
    private void lookUp(Activity admin) throws Exception {
        Kiosk.press(admin, R.id.btn_admin_access_card_lookup);
        Activity lookup = Kiosk.follow(admin);
        assertEquals(ShowMifareKey.class, lookup.getClass());
        Kiosk.waitFor("the slot open", dispenser::isInsertPermitted);
        dispenser.insert(new Card("04ABCDEF"));
        Kiosk.waitFor("the card's value", () -> "04ABCDEF".equals(((TextView) lookup.findViewById(R.id.txtShowMifareKeyValue)).getText().toString()));
        assertEquals("04ABCDEF", dispenser.take().uid);
    }

    @Test
    public void visitorDispenserIsSetUpTestedAndItsCardsLookedUp() throws Exception {
        CardDispenserSettings stored = ApplicationSingelton.getInstance().getCardDispenserSettings(context);
        stored.setWebSocketIp("localhost:9000");
        ApplicationSingelton.getInstance().setCardDispenserSettings(stored, context);
        AdminCardDispenserActivity admin = setUp(AdminCardDispenserActivity.class,
                () -> ApplicationSingelton.getInstance().getCardDispenserSettings(context));
        assertEquals("localhost:9000", ApplicationSingelton.getInstance().getCardDispenserSettings(context).getWebSocketIp());

        Kiosk.press(admin, R.id.btn_admin_card_dispenser_reset);
        Kiosk.waitFor("the reset", () -> dispenser.commands().equals(Arrays.asList("C003241020000000", "C:1", "C50")));
        Kiosk.press(admin, R.id.btn_admin_card_dispenser_led_red);
        assertEquals(Arrays.asList("C51", "C52", "C50", "C52", "C50"), dispenser.commands().subList(3, 8));

        loadKey(admin);
        lookUp(admin);
    }

    /** The block set up is read after its own sector is validated, and bytes above 7F stay in the value read. */
    @Test
    public void visitorCardsAreReadFromTheSectorSetUp() throws Exception {
        CardDispenserSettings stored = ApplicationSingelton.getInstance().getCardDispenserSettings(context);
        stored.setSector("9");                             // sector 2, block 1
        ApplicationSingelton.getInstance().setCardDispenserSettings(stored, context);
        AdminCardDispenserActivity admin = setUp(AdminCardDispenserActivity.class,
                () -> ApplicationSingelton.getInstance().getCardDispenserSettings(context));
        ((EditText) admin.findViewById(R.id.et_admin_card_dispenser_key)).setText("FFFFFFFFFFFF");
        Kiosk.press(admin, R.id.btn_admin_access_card_load_keys);
        Kiosk.waitFor("the key in the reader", () -> "FFFFFFFFFFFF".equals(dispenser.loadedKey(0, 2)));

        Kiosk.press(admin, R.id.btn_admin_access_card_lookup);
        Activity lookup = Kiosk.follow(admin);
        Kiosk.waitFor("the slot open", dispenser::isInsertPermitted);
        dispenser.insert(new Card("04ABCDEF").write(9, "Zo\u00eb"));
        Kiosk.waitFor("the block's value", () -> "5A6FEB".equals(((TextView) lookup.findViewById(R.id.txtShowMifareKeyValue)).getText().toString()));
    }

    @Test
    public void cardReplacementDispenserIsSetUpAndItsCardsLookedUp() throws Exception {
        AdminCardDispenserCardReplacementActivity admin = setUp(AdminCardDispenserCardReplacementActivity.class,
                () -> ApplicationSingelton.getInstance().getCardDispenserCardReplacementSettings(context));
        Kiosk.press(admin, R.id.btn_admin_card_dispenser_replacement_reset);
        Kiosk.waitFor("the reset", () -> dispenser.commands().contains("C003241020000000"));
        loadKey(admin);
        lookUp(admin);
        assertFalse(ApplicationSingelton.getInstance().getCardDispenserSettings(context).isActive());
    }

    @Test
    public void hostAuthenticationDispenserIsSetUpAndItsCardsLookedUp() throws Exception {
        AdminCardDispenserHostAuthenticationActivity admin = setUp(AdminCardDispenserHostAuthenticationActivity.class,
                () -> ApplicationSingelton.getInstance().getCardDispenserHostAuthenticationSettings(context));
        loadKey(admin);
        lookUp(admin);
        assertNull(dispenser.card());
    }
}
