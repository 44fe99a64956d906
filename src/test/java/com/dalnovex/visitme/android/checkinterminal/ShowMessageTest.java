package com.dalnovex.visitme.android.checkinterminal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ShowMessageTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private String showMessage() throws Exception {
        Intent intent = new Intent(context, ShowMessageActivity.class).putExtra("message", "<b>Thank you</b>").putExtra("time", 1);
        return Kiosk.nextScreen(Robolectric.buildActivity(ShowMessageActivity.class, intent).setup().get());
    }

    private long configLoads(BackendServer backend) {
        return backend.requests().stream().filter(r -> r.endsWith("/initconfig")).count();
    }

    @Test
    public void messageReturnsHomeAndReloadsTheConfigurationWhenItChanged() throws Exception {
        BackendServer backend = Kiosk.start();
        Kiosk.register(backend);
        assertEquals(1, configLoads(backend));

        assertEquals(WelcomeActivity.class.getName(), showMessage());    // no hash stored yet: reload
        assertEquals(2, configLoads(backend));
        assertEquals(WelcomeActivity.class.getName(), showMessage());    // same hash: straight home
        assertEquals(2, configLoads(backend));

        backend.setFrontDeskName("East lobby");
        assertEquals(WelcomeActivity.class.getName(), showMessage());
        assertEquals(3, configLoads(backend));
        assertEquals("East lobby", ApplicationSingelton.getInstance().getFrontDesk(context).getName());
    }

    @Test
    public void messageReturnsHomeWhenTheBackendCannotBeAsked() throws Exception {
        Kiosk.start();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance()); // Wi-Fi gone
        assertEquals(WelcomeActivity.class.getName(), showMessage());
    }
}
