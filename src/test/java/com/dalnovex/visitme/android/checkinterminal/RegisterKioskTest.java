package com.dalnovex.visitme.android.checkinterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

import com.dalnovex.visitme.android.checkinterminal.apphelper.AppPreferences;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.apphelper.cache.TranslateCache;
import com.dalnovex.visitme.android.checkinterminal.services.db.DatabaseHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterKioskTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private BackendServer backend;
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        backend = Kiosk.start();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Types the URL, presses Register device and logs in in the dialog that opens. */
    private void register(String email, String password) {
        ((EditText) login.findViewById(R.id.et_system_url)).setText(backend.baseUrl());
        login.findViewById(R.id.btn_register_device).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.loginview_register_device_username)).setText(email);
        ((EditText) dialog.findViewById(R.id.loginview_register_device_password)).setText(password);
        dialog.findViewById(R.id.btn_login_auth_user).performClick();
    }

    @Test
    public void administratorRegistersTheKiosk() throws Exception {
        register("admin@system.com", "kiosk-admin");

        assertEquals(WelcomeActivity.class.getName(), Kiosk.nextScreen(login));
        String token = new AppPreferences(context).getStringPrefs("KEY_API_TOKEN");
        assertTrue(backend.isDeviceRegistered(ApplicationSingelton.getInstance().getApplicationId(context)));
        assertTrue(token.length() > 0);
        assertTrue(new AppPreferences(context).getBooleanPrefs("KEY_APP_CONFIG_LOADED"));
        assertEquals(18, new DatabaseHandler(context).getWorkflowDataCount());
        assertEquals("Main lobby", ApplicationSingelton.getInstance().getFrontDesk(context).getName());
        assertEquals("Check in", TranslateCache.getInstance().get("btnCheckIn"));
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStoresNoToken() throws Exception {
        register("admin@system.com", "guess");

        Kiosk.waitFor("the error", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wrong e-mail or password", ShadowToast.getTextOfLatestToast());
        assertNull(new AppPreferences(context).getStringPrefs("KEY_API_TOKEN"));
    }
}
