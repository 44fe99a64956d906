/*
 * Host stand-in: the Android device that starts the kiosk. It starts the backend's replacement,
 * launches the manifest's launcher activity under Robolectric on Wi-Fi and prints what its screen
 * shows (texts, fields and buttons).
 */
package standin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

public class Start {

    public static void main(String[] args) throws Exception {
        System.out.println("backend replacement: " + BackendServer.start().baseUrl());
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launcher {
        @Test
        public void launch() throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            KioskDevice.connectWifi(context);
            Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
            System.out.println("== " + activityClass.getSimpleName());
            print(activity.getWindow().getDecorView());
        }

        private static void print(View view) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof EditText) {
                EditText field = (EditText) view;
                System.out.println("[field] " + field.getText() + (field.getHint() != null ? "  (" + field.getHint() + ")" : ""));
            } else if (view instanceof CompoundButton) {
                System.out.println("[" + (((CompoundButton) view).isChecked() ? "x" : " ") + "] " + ((CompoundButton) view).getText());
            } else if (view instanceof Button) {
                System.out.println("[button] " + ((Button) view).getText());
            } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println(((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    print(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
