package com.dalnovex.visitme.android.checkinterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.dalnovex.visitme.android.checkinterminal.admin.AdminActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = Kiosk.start();
        Kiosk.register(backend);
    }

    private WelcomeActivity home() {
        return Robolectric.buildActivity(WelcomeActivity.class).setup().get();
    }

    private long attachmentDownloads() {
        return backend.requests().stream().filter(r -> r.contains("attachment/")).count();
    }

    @Test
    public void firstStartOpensAdminOnceAndTheFrontDesksLookIsDownloadedOnce() throws Exception {
        WelcomeActivity welcome = home();
        assertEquals(AdminActivity.class.getName(), Kiosk.nextScreen(welcome));
        Kiosk.waitFor("the logo", () -> ((ImageView) welcome.findViewById(R.id.imageViewLogo)).getDrawable() != null
                && new File(context.getFilesDir(), "background_videos/home.mp4").exists()
                && new File(context.getFilesDir(), "background_pictures/background.png").exists());
        assertNotNull(welcome.findViewById(R.id.background).getBackground());
        assertEquals(3, attachmentDownloads());

        // check-in mode with an escorted visitor type: the visitor's buttons and the host's
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.btnCheckIn).getVisibility());
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.btnQuickCode).getVisibility());
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.btnCheckOut).getVisibility());
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.btnHost).getVisibility());
        assertEquals(View.GONE, welcome.findViewById(R.id.btnStartHostPhoto).getVisibility());

        WelcomeActivity again = home();
        assertEquals(3, attachmentDownloads());
        assertNotNull(((ImageView) again.findViewById(R.id.imageViewLogo)).getDrawable());
        assertEquals(null, org.robolectric.Shadows.shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void languageSpinnerTranslatesTheScreen() throws Exception {
        WelcomeActivity welcome = home();
        Spinner languages = welcome.findViewById(R.id.spinnerWelcomeChangeLanguage);
        assertEquals("EN", languages.getItemAtPosition(0));
        languages.setSelection(1);
        Kiosk.waitFor("the German texts", () -> ((Button) welcome.findViewById(R.id.btnCheckIn)).getText().toString().equals("Anmelden"));
        assertTrue(backend.requests().contains("GET translate"));
    }

    private AlertDialog cornerCombo(WelcomeActivity welcome, String password) {
        for (int corner : new int[] {R.id.btnWelcomeInvisibleLeft, R.id.btnWelcomeInvisibleLeft, R.id.btnWelcomeInvisibleRight,
                R.id.btnWelcomeInvisibleRight, R.id.btnWelcomeInvisibleLeft, R.id.btnWelcomeInvisibleRight}) {
            welcome.findViewById(corner).performClick();
        }
        AlertDialog login = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.loginview_register_device_username)).setText("admin@system.com");
        ((EditText) login.findViewById(R.id.loginview_register_device_password)).setText(password);
        login.findViewById(R.id.btn_login_auth_user).performClick();
        return login;
    }

    @Test
    public void hiddenCornerComboWithAnAdministratorsLoginOpensAdmin() throws Exception {
        WelcomeActivity welcome = home();
        Kiosk.nextScreen(welcome); // first start
        cornerCombo(welcome, "guess");
        Kiosk.waitFor("the error", () -> "Wrong e-mail or password".equals(ShadowToast.getTextOfLatestToast()));

        cornerCombo(welcome, "kiosk-admin");
        assertEquals(AdminActivity.class.getName(), Kiosk.nextScreen(welcome));
    }
}
