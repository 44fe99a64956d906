package com.dalnovex.visitme.android.checkinterminal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.apphelper.cache.CountryCache;
import com.dalnovex.visitme.android.checkinterminal.apphelper.cache.TranslateCache;
import com.dalnovex.visitme.android.checkinterminal.workflow.HostDataWorkflowSingeltonPref;
import com.dalnovex.visitme.android.checkinterminal.workflow.VisitDataWorkflowSingelton;
import com.dalnovex.visitme.android.checkinterminal.workflow.VisitorDataWorkflowSingeltonPref;
import com.dalnovex.visitme.android.checkinterminal.workflow.VisitorWorkflowSingelton;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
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

    /** Runs the main looper until the condition holds, while background tasks work. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Waits for the activity to start the next screen and returns its class name. */
    public static String nextScreen(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor("a next screen from " + activity.getLocalClassName(), () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0].getComponent().getClassName();
    }
}
