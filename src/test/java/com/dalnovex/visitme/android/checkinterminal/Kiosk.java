package com.dalnovex.visitme.android.checkinterminal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.apphelper.TouchComboHandler;
import com.dalnovex.visitme.android.checkinterminal.apphelper.cache.CountryCache;
import com.dalnovex.visitme.android.checkinterminal.apphelper.cache.TranslateCache;
import com.dalnovex.visitme.android.checkinterminal.workflow.HostDataWorkflowSingeltonPref;
import com.dalnovex.visitme.android.checkinterminal.workflow.VisitDataWorkflowSingelton;
import com.dalnovex.visitme.android.checkinterminal.workflow.VisitorDataWorkflowSingeltonPref;
import com.dalnovex.visitme.android.checkinterminal.workflow.VisitorWorkflowSingelton;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.BackendServer;
import standin.KioskDevice;

/** Test support: a freshly started kiosk on Wi-Fi with its backend's replacement. */
public final class Kiosk {

    private Kiosk() {
    }

    /** The app's singletons as a new process has them, the device on Wi-Fi, the backend reset. */
    public static BackendServer start() throws Exception {
        fresh(ApplicationSingelton.class, "instance");
        fresh(TranslateCache.class, "instance");
        fresh(CountryCache.class, "instance");
        fresh(VisitorWorkflowSingelton.class, "ourInstance");
        fresh(VisitDataWorkflowSingelton.class, "instance");
        fresh(VisitorDataWorkflowSingeltonPref.class, "instance");
        fresh(HostDataWorkflowSingeltonPref.class, "instance");
        fresh(TouchComboHandler.class, "instance");
        KioskDevice.connectWifi(RuntimeEnvironment.getApplication());
        return BackendServer.start();
    }

    private static void fresh(Class<?> type, String field) throws Exception {
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        Field instance = type.getDeclaredField(field);
        instance.setAccessible(true);
        instance.set(null, constructor.newInstance());
    }

    /** Registers the kiosk at the backend from the login screen, as an administrator does. */
    public static void register(BackendServer backend) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_system_url)).setText(backend.baseUrl());
        login.findViewById(R.id.btn_register_device).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.loginview_register_device_username)).setText("admin@system.com");
        ((EditText) dialog.findViewById(R.id.loginview_register_device_password)).setText("kiosk-admin");
        dialog.findViewById(R.id.btn_login_auth_user).performClick();
        nextScreen(login);
        dialog.dismiss();
    }

    /** The home screen past the first start, which opens the admin screen once. */
    public static WelcomeActivity home() throws InterruptedException {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        nextScreen(welcome);
        return welcome;
    }

    /** Runs the main looper, its clock at the pace of real time, until the condition holds, while background tasks work. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long last = System.currentTimeMillis(), end = last + 20000;
        while (!condition.getAsBoolean()) {
            if (last > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }

    /** Waits for the next screen that was started and brings it up, with the intent it got. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from) throws Exception {
        Intent[] next = new Intent[1];
        waitFor("a next screen from " + from.getLocalClassName(), () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        Class<T> screen = (Class<T>) Class.forName(next[0].getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, next[0]).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame: laid out
        return activity;
    }

    /** Presses a button as a person does: a while after the last press (screens ignore double taps). */
    public static void press(Activity activity, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the activity to start the next screen and returns its class name. */
    public static String nextScreen(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor("a next screen from " + activity.getLocalClassName(), () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0].getComponent().getClassName();
    }

    /** The display gives the screen's camera previews their surfaces, as a device does once they are laid out. */
    public static void showSurfaces(Activity activity) {
        java.util.ArrayDeque<android.view.View> views = new java.util.ArrayDeque<>();
        views.add(activity.getWindow().getDecorView());
        while (!views.isEmpty()) {
            android.view.View view = views.poll();
            if (view instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                    views.add(((android.view.ViewGroup) view).getChildAt(i));
                }
            } else if (view instanceof android.view.SurfaceView && !(view instanceof android.widget.VideoView)) {
                android.view.SurfaceHolder holder = ((android.view.SurfaceView) view).getHolder();
                for (android.view.SurfaceHolder.Callback callback : new java.util.ArrayList<>(shadowOf((android.view.SurfaceView) view).getFakeSurfaceHolder().getCallbacks())) {
                    callback.surfaceCreated(holder);
                }
            }
        }
    }
}
