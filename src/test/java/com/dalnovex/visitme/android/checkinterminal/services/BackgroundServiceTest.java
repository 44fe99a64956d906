package com.dalnovex.visitme.android.checkinterminal.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;

import com.dalnovex.visitme.android.checkinterminal.Kiosk;
import com.dalnovex.visitme.android.checkinterminal.LoginActivity;
import com.dalnovex.visitme.android.checkinterminal.WelcomeActivity;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.models.SettingsSensorBoard;
import com.dalnovex.visitme.android.checkinterminal.qrcode.SerialPort;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.BackendServer;
import standin.SensorBoard;

/** The background service: the backend's configuration push and the sensor board's readings. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private BackendServer backend;
    private ServiceController<BackgroundService> service;

    @Before
    public void setUp() throws Exception {
        backend = Kiosk.start();
        Kiosk.register(backend);
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    private void startService() {
        service = Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);
    }

    @Test
    public void loginStartsTheServiceWhenTheSocketVersionIsAboveOneOneOne() throws Exception {
        shadowOf(context).clearStartedServices();
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertEquals(BackgroundService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());

        versions("1.0.0");
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertNull(shadowOf(context).getNextStartedService());
    }

    private void versions(String socket) throws Exception {
        ApplicationSingelton.getInstance().setVersions(new JSONArray()
                .put(new JSONObject().put("software", "dalnovex").put("version", "1.3.0"))
                .put(new JSONObject().put("software", "dalnovex_socket").put("version", socket)), context);
    }

    @Test
    public void versionsCompareMajorThenMinorThenPatch() throws Exception {
        ApplicationSingelton app = ApplicationSingelton.getInstance();
        versions("1.2.0");
        assertTrue(app.versionHigherThen(context, "1.1.1", "dalnovex_socket"));
        assertTrue(app.versionHigherThen(context, "1.2.0", "dalnovex_socket"));   // the same counts
        assertFalse(app.versionHigherThen(context, "1.2.1", "dalnovex_socket"));
        assertFalse(app.versionHigherThen(context, "2.0.0", "dalnovex_socket"));
        versions("1.0.9");
        assertFalse(app.versionHigherThen(context, "1.1.1", "dalnovex_socket"));
        versions("2.0.0");
        assertTrue(app.versionHigherThen(context, "1.9.9", "dalnovex_socket"));
        assertFalse(app.versionHigherThen(context, "1.1", "dalnovex_socket"));   // not major.minor.patch
        assertFalse(app.versionHigherThen(context, "1.1.1", "vendor_other"));   // not served
    }

    @Test
    public void configurationPushedByTheBackendReachesTheHomeScreen() throws Exception {
        Kiosk.home();
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        startService();
        Kiosk.waitFor("the backend's socket", () -> backend.socketClients() == 1);

        backend.setFrontDeskName("North lobby");
        backend.pushConfig("sync_config");
        Kiosk.waitFor("the configuration reloaded", () -> "North lobby".equals(ApplicationSingelton.getInstance().getFrontDesk(context).getName()));

        backend.pushConfig("upload_config");
        Kiosk.waitFor("the upload toast", () -> "upload_config ".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void sensorBoardReadingsAreStoredAndAnOpenedDoorAlertsTheOperator() throws Exception {
        SensorBoard board = SensorBoard.attach();
        try {
            board.setTemperature(23);
            ApplicationSingelton.getInstance().setSensorBoardSettings(new SettingsSensorBoard(true, true, "none", true, "none"), context);
            startService();
            Kiosk.waitFor("the first readings", () -> "23".equals(stored().getLastTemperature()) && "closed".equals(stored().getLastDoorStatus()));
            assertTrue(backend.alerts().isEmpty());

            board.openDoor();
            ShadowSystemClock.advanceBy(Duration.ofMillis(BackgroundService.SENSOR_POLL_MS));
            Kiosk.waitFor("the door alert", () -> !backend.alerts().isEmpty());
            JSONObject alert = backend.alerts().get(0);
            assertEquals("Kiosk door status changed", alert.getString("title"));
            assertTrue(alert.getString("message").startsWith("Door was opened"));
            assertEquals("open", stored().getLastDoorStatus());
        } finally {
            SerialPort.detach(SensorBoard.PATH);
        }
    }

    /** A board that never answers ends its reading after a while, so the next reading is made. */
    @Test
    public void aSilentSensorBoardDoesNotHoldUpTheNextReading() throws Exception {
        SerialPort.attach(SensorBoard.PATH, (data, line) -> { });
        try {
            ApplicationSingelton.getInstance().setSensorBoardSettings(new SettingsSensorBoard(true, true, "none", true, "none"), context);
            SensorBoardManager silent = new SensorBoardManager(context);
            silent.readDoorStatus();
            Kiosk.waitFor("the door request sent", silent::isStillReading);
            SensorBoard.attach().setTemperature(21);
            new SensorBoardManager(context).readTemperature();
            Kiosk.waitFor("the temperature", () -> "21".equals(stored().getLastTemperature()));
            assertFalse(silent.isStillReading());
        } finally {
            SerialPort.detach(SensorBoard.PATH);
        }
    }

    private SettingsSensorBoard stored() {
        return ApplicationSingelton.getInstance().getSensorBoardSettings(context);
    }
}
