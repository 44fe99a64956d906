/*
 * Admin screen for manufacturer checks. When it is created it makes the system bars and action bar
 * visible, classifies the display by size bucket and density, and shows the bucket and pixel
 * resolution in a toast. Each time it resumes it fills in the application version label. Taps on
 * buttons arrive at onButtonClick, which either opens a test screen or shuts the app down, and the
 * back key is ignored. Everything runs on the UI thread, and the only state it keeps across calls
 * is the context and the shared singleton.
 */
package com.dalnovex.visitme.android.checkinterminal.admin;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.WelcomeActivity;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.models.SpinnerElement;
import com.dalnovex.visitme.android.checkinterminal.visit.VisitSignPoliciesActivity;

public class ManufacturerTesting extends Activity {

    private Context context;
    ArrayAdapter<SpinnerElement> spinnerArrayAdapterApplicationMode;
    /**
     * Taken from the singleton when the activity object is built, so every instance of this screen
     * shares the same application-wide object.
     */
    private ApplicationSingelton applicationSingelton = ApplicationSingelton.getInstance();


    // Main Function
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manufacturer_testing);
        context = this;
        // Called only for its side effects, the debug log line and the resolution toast, because
        // the row value it returns is not stored here.
        differentDensityAndScreenSize(getApplicationContext());

        // SYSTEM_UI_FLAG_VISIBLE clears any hide or immersive flags set by other screens, so the
        // status and navigation bars reappear while the admin menu is open.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        // getActionBar returns null when the activity theme has no action bar, hence the check
        // before show.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.show();
        }

    }


    private void checkedDeviceRegistrationParameter() {
        SharedPreferences deviceRegistrationParameter = this.getSharedPreferences("DEVICE_REGISTRATION", Context.MODE_PRIVATE);
        String baseUrl = deviceRegistrationParameter.getString("SYSTEM_BASE_URL", null);
        String token = deviceRegistrationParameter.getString("APPLICATION_TOKEN", null);
    }


    /**
     * Does not call super, so the hardware back key does nothing here; the screen can only be left
     * through the buttons handled in onButtonClick.
     */
    @Override
    public void onBackPressed() {

    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so the version label is set again whenever the
        // user comes back from one of the test screens.
        loadForm(this);
    }


    //Functions for component of application
    private void loadForm(Context context) {

        ((TextView) findViewById(R.id.tvAdminApplicationVersion)).setText(ApplicationSingelton.getManifestVersion(this));


    }


    // Action Buttons
    public void onButtonClick(View view) {
        // Intended as the XML onClick target shared by the layout's buttons; ids with no case here
        // fall through and nothing happens.
        switch (view.getId()) {
            case R.id.btnAdminBackHome:
                // FLAG_ACTIVITY_CLEAR_TOP means that if the target activity is already in the
                // task, the activities above it are finished instead of a second copy being
                // stacked. The same applies to each navigation case below.
                startActivity(new Intent(getApplicationContext(), WelcomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;

            case R.id.btnManufactuerSignatrue:
                startActivity(new Intent(getApplicationContext(), VisitSignPoliciesActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;

            case R.id.btnAdminDeviceTesting:
                startActivity(new Intent(getApplicationContext(), DeviceTesting.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;

            case R.id.btnCloseAppliaction:
                // Shuts down in this order: remove the task from recents, finish every activity
                // with the same affinity, then kill this process. The finish and System.exit calls
                // follow the kill.
                finishAndRemoveTask();
                finishAffinity();
                android.os.Process.killProcess(android.os.Process.myPid());
                finish();
                System.exit(0);
                break;

            case R.id.btnQrTestingAppliaction:
                startActivity(new Intent(getApplicationContext(), AdminQrCodeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;

            case R.id.btnCameraTestingAppliaction:
                startActivity(new Intent(getApplicationContext(), AdminCameraActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;

            case R.id.btnPrinterTestingAppliaction:
                startActivity(new Intent(getApplicationContext(), AdminPrintActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;

            case R.id.btnSensorBoardAppliaction:
                startActivity(new Intent(getApplicationContext(), AdminSensorBoardActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;

        }
    }


    public boolean checkPermissions() {
        return true;
    }

    public void onCheckboxClicked(View view) {
        // Is the view now checked?
        boolean checked = ((CheckBox) view).isChecked();
        // Check which checkbox was clicked
        switch (view.getId()) {

        }
    }

    public void changeToMainView(boolean associated) {

        startActivity(new Intent(getApplicationContext(), WelcomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

    }

    public void startDialogBox(String messages) {
        // The positive button's listener is empty because AlertDialog dismisses itself on a button
        // click, so Ok simply closes the box.
        AlertDialog alertDialog = new AlertDialog.Builder(ManufacturerTesting.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("InfoBox")
                .setMessage(messages)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }


    /**
     * Returns a row value chosen from the size bucket and density. For example, normal with xhdpi
     * gives 90, normal with tvdpi gives 96, xlarge gives 125 at any density, and any unmatched
     * size bucket gives 20. It also logs the diagonal in inches and toasts a label such as
     * "normal-xhdpi resolution 1080 1920".
     */
    public int differentDensityAndScreenSize(Context context) {

        String tempSize = "";
        String tempDensity = "";
        int firstRow = 0;
        int secondRow = 0;
        // Masking screenLayout with SCREENLAYOUT_SIZE_MASK keeps only the size bits, so the
        // comparison against the SIZE constants ignores the other layout flags.
        if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            switch (context.getResources().getDisplayMetrics().densityDpi) {
                case DisplayMetrics.DENSITY_LOW:
                    tempDensity = "ldpi";
                    break;
                case DisplayMetrics.DENSITY_MEDIUM:
                    tempDensity = "mdpi";
                    break;
                case DisplayMetrics.DENSITY_TV:
                    tempDensity = "tvdpi";
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                    tempDensity = "hdpi";
                    break;
                case DisplayMetrics.DENSITY_XHIGH:
                    tempDensity = "xhdpi";
                    break;
                case DisplayMetrics.DENSITY_XXHIGH:
                    tempDensity = "xxhdpi";
                    break;
                case DisplayMetrics.DENSITY_XXXHIGH:
                    tempDensity = "xxxhdpi";
                    break;
                default:
                    tempDensity = "unknown";
                    break;
            }
            tempSize = "small-" + tempDensity;
            // Small screens use 20 whatever the density, so the switch above only picks the label
            // text.
            firstRow = 20;
        } else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            // In the normal bucket each density sets its own row value, and unknown densities use
            // 82 like ldpi, mdpi and hdpi.
            switch (context.getResources().getDisplayMetrics().densityDpi) {
                case DisplayMetrics.DENSITY_LOW:
                    tempDensity = "ldpi";
                    firstRow = 82;
                    break;
                case DisplayMetrics.DENSITY_MEDIUM:
                    tempDensity = "mdpi";
                    firstRow = 82;
                    break;
                case DisplayMetrics.DENSITY_TV:
                    tempDensity = "tvdpi";
                    firstRow = 96;
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                    tempDensity = "hdpi";
                    firstRow = 82;
                    break;
                case DisplayMetrics.DENSITY_XHIGH:
                    tempDensity = "xhdpi";
                    firstRow = 90;
                    break;
                case DisplayMetrics.DENSITY_XXHIGH:
                    tempDensity = "xxhdpi";
                    firstRow = 96;
                    break;
                case DisplayMetrics.DENSITY_XXXHIGH:
                    tempDensity = "xxxhdpi";
                    firstRow = 96;
                    break;
                default:
                    tempDensity = "unknown";
                    firstRow = 82;
                    break;
            }
            tempSize = "normal-" + tempDensity;
        } else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            switch (context.getResources().getDisplayMetrics().densityDpi) {
                case DisplayMetrics.DENSITY_LOW:
                    tempDensity = "ldpi";
                    break;
                case DisplayMetrics.DENSITY_MEDIUM:
                    tempDensity = "mdpi";
                    break;
                case DisplayMetrics.DENSITY_TV:
                    tempDensity = "tvdpi";
                    firstRow = 125;
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                    tempDensity = "hdpi";
                    break;
                case DisplayMetrics.DENSITY_XHIGH:
                    tempDensity = "xhdpi";
                    firstRow = 125;
                    break;
                case DisplayMetrics.DENSITY_XXHIGH:
                    tempDensity = "xxhdpi";
                    firstRow = 125;
                    break;
                case DisplayMetrics.DENSITY_XXXHIGH:
                    tempDensity = "xxxhdpi";
                    firstRow = 125;
                    break;
                default:
                    tempDensity = "unknown";
                    break;
            }
            tempSize = "large-" + tempDensity;
            // Large screens whose density was not given 125 in the switch, namely ldpi, mdpi, hdpi
            // and unknown, end up with 78. For example, large with hdpi leaves the switch with 0
            // and is set to 78 here.
            if (context.getResources().getDisplayMetrics().densityDpi != DisplayMetrics.DENSITY_TV && context.getResources().getDisplayMetrics().densityDpi != DisplayMetrics.DENSITY_XHIGH && context.getResources().getDisplayMetrics().densityDpi != DisplayMetrics.DENSITY_XXHIGH && context.getResources().getDisplayMetrics().densityDpi != DisplayMetrics.DENSITY_XXXHIGH) {
                firstRow = 78;
            }
        } else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            switch (context.getResources().getDisplayMetrics().densityDpi) {
                case DisplayMetrics.DENSITY_LOW:
                    tempDensity = "ldpi";
                    break;
                case DisplayMetrics.DENSITY_MEDIUM:
                    tempDensity = "mdpi";
                    break;
                case DisplayMetrics.DENSITY_TV:
                    tempDensity = "tvdpi";
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                    tempDensity = "hdpi";
                    break;
                case DisplayMetrics.DENSITY_XHIGH:
                    tempDensity = "xhdpi";
                    break;
                case DisplayMetrics.DENSITY_XXHIGH:
                    tempDensity = "xxhdpi";
                    break;
                case DisplayMetrics.DENSITY_XXXHIGH:
                    tempDensity = "xxxhdpi";
                    break;
                default:
                    tempDensity = "unknown";
                    break;
            }
            tempSize = "xlarge-" + tempDensity;
            firstRow = 125;
        } else {
            // An undefined size bucket leaves both labels empty, so the toast then starts with "
            // resolution".
            tempDensity = "";
            tempSize = "";
            firstRow = 20;
        }

        Display display = getWindowManager().getDefaultDisplay();
        int width;
        int height;

        // Display.getSize exists from HONEYCOMB_MR2 onward; older releases fall back to getWidth
        // and getHeight. Both give the usable display area in pixels.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;
        } else {
            width = display.getWidth();  // deprecated
            height = display.getHeight();  // deprecated
        }

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Pixels divided by dots per inch give inches along each axis. For 1080 by 1920 at 480 dpi
        // on both axes, that is 2.25 and 4.0, whose squares are about 5.06 and 16.0.
        double x = Math.pow(width / dm.xdpi, 2);
        double y = Math.pow(height / dm.ydpi, 2);
        // The diagonal follows from Pythagoras: continuing the example, the square root of 21.06
        // is about 4.59 inches. The value is only logged.
        double screenInches = Math.sqrt(x + y); // Screen size
        Log.d("debug", "Screen inches : " + screenInches);
        // String.valueOf converts the int pixel sizes; the toast is the only place on screen where
        // the size class and resolution appear.
        Toast.makeText(this, tempSize + " resolution " + String.valueOf(width) + " " + String.valueOf(height), Toast.LENGTH_SHORT).show();

        // firstRow stays at its initial 0 only if no branch assigns it, but every branch above
        // does, so the result is never 0.
        return firstRow;
    }


    /**
     * Reads the URL text field as entered, with no trimming or validation, and hands it to the
     * singleton together with this activity as context.
     */
    private void saveBaseUrlToPreference() {
        String baseUrl = ((EditText) findViewById(R.id.etAdminSystemUrl)).getText().toString();
        ApplicationSingelton.getInstance().setSystemBaseUrl(baseUrl, this);
    }

}
