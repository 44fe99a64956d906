package com.dalnovex.visitme.android.checkinterminal;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

    @Test
    public void firstStartOpensAdminOnce() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals("com.dalnovex.visitme.android.checkinterminal.admin.AdminActivity", Kiosk.nextScreen(welcome));
    }
}
