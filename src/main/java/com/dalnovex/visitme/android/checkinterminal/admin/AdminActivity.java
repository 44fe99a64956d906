/*
 * Runs the admin settings screen of the check-in terminal. It edits and stores the system base URL
 * and lets the operator pick a kiosk model, showing a preview picture for it. It shows
 * application, version and device identifiers, and its buttons lead to the application mode,
 * device testing, Android settings and welcome screens. All settings are read and written through
 * ApplicationSingelton getters and setters. onCreate builds the spinner list and the URL watcher;
 * onResume then creates the ServerManager, and loadForm selects the stored kiosk model in that
 * list. The ServerManager used for device registration and configuration sync exists only between
 * onResume and onStop.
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
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.WelcomeActivity;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.models.SpinnerElement;
import com.dalnovex.visitme.android.checkinterminal.services.ServerException;
import com.dalnovex.visitme.android.checkinterminal.services.ServerManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for basic settings and access to configuration panel
 */
public class AdminActivity extends Activity {

    /**
     * Set to this activity in onCreate and passed to ApplicationSingelton when the base URL is
     * read and written.
     */
    private Context context;
    /**
     * Created in onResume and cleared in onStop; the register and sync buttons call it, so they
     * rely on the screen having been resumed.
     */
    private ServerManager sManager;
    private ApplicationSingelton applicationSingelton = ApplicationSingelton.getInstance();
    /**
     * Adapter of the kiosk model spinner; loadForm reads the same adapter back from the spinner to
     * find the stored model's position.
     */
    ArrayAdapter<SpinnerElement> spinnerAdminKioskTypes;
    ArrayAdapter<SpinnerElement> spinnerArrayAdapterApplicationMode;
    /*
        The first selection event fired while the spinner is initialized
        is skipped, later selections are saved
     */
    boolean initSpinner = true;

    /**
     * Builds the UI once: shows screen diagnostics, makes the action bar visible, fills and stores
     * the base URL and wires the kiosk model spinner; the remaining fields get their stored values
     * later, in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.admin);
        context = this;

        // Only shows a toast with the screen class and pixel size and logs the diagonal in inches.
        differentDensityAndScreenSize(getApplicationContext());
        // Clears any full-screen or hide-navigation flags on the window, so the system bars show
        // on this screen.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.show();
        }

        // Reads the stored base URL; a null or empty value makes the field fall back to a fixed
        // default.
        String preferencesUrl = ApplicationSingelton.getInstance().getSystemBaseUrl(context);
        EditText systemBaseUrl = (EditText) findViewById(R.id.etAdminSystemUrl);
        systemBaseUrl.setText(TextUtils.isEmpty(preferencesUrl) ? "https://demo.example" : preferencesUrl);

        // Writes the shown value back at once, so the default is stored even if the user never
        // edits the field.
        applicationSingelton.setSystemBaseUrl(systemBaseUrl.getText()
                .toString(), context);

        // The watcher is attached after setText, so the initial fill does not trigger it; after
        // that every change stores the full current text.
        systemBaseUrl.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            /**
             * save value to preferences if it was changed
             */
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                saveBaseUrlToPreference();
            }

            public void afterTextChanged(Editable s) {
            }
        });

        /**
         * Kiosk model spinner init
         */
        Spinner spinnerKioskTypes = (Spinner) findViewById(R.id.spinnerAdminKioskTypes);
        // The first value of each element is its key, read by getKey and passed to setKioskModel;
        // the list order fixes the spinner positions, with the tablet entry at 0.
        final List<SpinnerElement> kioskTypesList = new ArrayList<SpinnerElement>();
        kioskTypesList.add(new SpinnerElement("tablet", "Tablet"));
        kioskTypesList.add(new SpinnerElement("1_1", "V1.1 / QR / PRINTER / STACKER"));
        kioskTypesList.add(new SpinnerElement("1_2", "V1.2 / QR / STACKER / STACKER"));
        kioskTypesList.add(new SpinnerElement("2_1", "V2.1 / QR / PRINTER / STACKER"));
        kioskTypesList.add(new SpinnerElement("2_2", "V2.2 / QR / STACKER / STACKER"));


        this.spinnerAdminKioskTypes = new ArrayAdapter<SpinnerElement>(this,
                R.layout.spinner_item, kioskTypesList);
        // The same item layout is used for the closed spinner and for its drop-down rows.
        spinnerAdminKioskTypes.setDropDownViewResource(R.layout.spinner_item);
        spinnerKioskTypes.setAdapter(this.spinnerAdminKioskTypes);
        spinnerKioskTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Fires for the initial selection after setAdapter and for every later change,
            // including selections made in code by loadForm.
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                //set kiosk model
                SpinnerElement selectedKioskModel = (SpinnerElement) parent.getSelectedItem();
                if (selectedKioskModel != null) {

                    // The preview is hidden first and is made visible, with a model-specific
                    // background, only for keys other than the tablet one.
                    ImageView imgKioskModel = (ImageView) findViewById(R.id.imgKioskModel);
                    imgKioskModel.setVisibility(View.GONE);
                    if (selectedKioskModel.getKey() != "tablet") {
                        imgKioskModel.setVisibility(View.VISIBLE);
                        if (selectedKioskModel.getKey() == "1_1")
                            imgKioskModel.setBackgroundResource(R.drawable.kiosk_v1_1);
                        else if (selectedKioskModel.getKey() == "1_2")
                            imgKioskModel.setBackgroundResource(R.drawable.kiosk_v1_2);
                        else if (selectedKioskModel.getKey() == "2_1")
                            imgKioskModel.setBackgroundResource(R.drawable.kiosk_v2_1);
                        else if (selectedKioskModel.getKey() == "2_2")
                            imgKioskModel.setBackgroundResource(R.drawable.kiosk_v2_2);
                    }


                }
                // Only the first call is skipped; the flag is never set back to true, so every
                // selection after it, whether made by the user or in code, runs saveForm.
                if (!initSpinner) {
                    saveForm();
                } else {
                    initSpinner = false;
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }


    private void checkedDeviceRegistrationParameter() {
        SharedPreferences preferences = getSharedPreferences(
                "DEVICE_REGISTRATION", MODE_PRIVATE);

        String systemBaseUrl = preferences.getString("SYSTEM_BASE_URL", null);
        String token = preferences.getString("APPLICATION_TOKEN", null);
    }


    /**
     * Drops the ServerManager once the screen is no longer visible; onResume creates a fresh one.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (sManager != null) {
            sManager = null;
        }
    }

    /**
     * When this screen becomes visible it initializes the related ui components
     * with the stored settings
     */
    @Override
    protected void onResume() {
        super.onResume();
        // A new ServerManager is built on every resume, matching its release in onStop, before the
        // form is loaded.
        sManager = new ServerManager(this);
        loadForm(this);
    }

    /**
     * Fills the read-only info fields from ApplicationSingelton and the manifest version, then
     * selects the stored kiosk model.
     */
    private void loadForm(Context context) {
        ((TextView) findViewById(R.id.tvAdminApplicationId)).setText(ApplicationSingelton.getInstance().getApplicationId(getApplicationContext()));
        ((TextView) findViewById(R.id.tvAdminApplicationSecret)).setText(ApplicationSingelton.getInstance().getApplicationSecret(getApplicationContext()));
        ((TextView) findViewById(R.id.tvAdminApplicationVersion)).setText(ApplicationSingelton.getManifestVersion(this));
        ((TextView) findViewById(R.id.tvAdminApplicationDeviceId)).setText(ApplicationSingelton.getInstance().getDeviceID());

        String kioskModelKey = ApplicationSingelton.getInstance().getKioskModel(getApplicationContext());
        Spinner spinnerKioskModel = (Spinner) findViewById(R.id.spinnerAdminKioskTypes);
        // The adapter is taken from the spinner, so the lookup runs over the same list that
        // onCreate built.
        ArrayAdapter<SpinnerElement> spinnerArrayAdapterKioskModel = (ArrayAdapter<SpinnerElement>) spinnerKioskModel.getAdapter();
        // ApplicationSingelton turns the stored key into a spinner position; if the selection
        // changes, the spinner listener may fire and save that same key back.
        spinnerKioskModel.setSelection(ApplicationSingelton.getInstance().getPositioninArrayAdapterByKey(spinnerArrayAdapterKioskModel, kioskModelKey));
        checkPermissions();
    }

    /**
     * Stores the key of the selected kiosk model; nothing is written when the spinner has no
     * selected item or the item's text is empty.
     */
    private void saveForm() {

        Spinner spinnerKioskModels = (Spinner) findViewById(R.id.spinnerAdminKioskTypes);
        if (spinnerKioskModels != null && spinnerKioskModels.getSelectedItem() != null && !TextUtils.isEmpty(spinnerKioskModels.getSelectedItem().toString())) {
            SpinnerElement selectedItemValue = (SpinnerElement) spinnerKioskModels.getSelectedItem();
            String applicationModeValue = selectedItemValue.getKey();
            ApplicationSingelton.getInstance().setKioskModel(applicationModeValue, getApplicationContext());
        }
    }

    /**
     * Shared click handler for the layout's buttons, dispatched by view id; ids that are not
     * listed are ignored.
     */
    public void onButtonClick(View v) {
        switch (v.getId()) {
            case R.id.btnAdminApplicationMode:
                // With FLAG_ACTIVITY_CLEAR_TOP, if the target activity is already in the task, the
                // activities above it are closed instead of a further copy being stacked on top.
                startActivity(new Intent(getApplicationContext(),
                        AdminApplicationModeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            case R.id.btnAdminDeviceTesting:
                startActivity(new Intent(getApplicationContext(),
                        DeviceTesting.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            case R.id.btnStartAndroidConfiguration:
                // Opens the system settings app; if the package has no launch intent, the click
                // does nothing.
                Intent launcher = getPackageManager().getLaunchIntentForPackage("com.android.settings");
                if (launcher != null) {
                    startActivity(launcher);
                }
                break;
            case R.id.btnAdminRegisterDevice:
                registerDevice();
                break;
            case R.id.btnSyncConfiguration:
                try {
                    // A ServerException is logged and reported in a dialog, and the screen stays
                    // open.
                    sManager.initDeviceData();
                } catch (ServerException e) {
                    Log.e("AdminActivity", "Configuration sync failed", e);
                    startDialogBox("Configuration sync failed");
                }
                break;
            case R.id.btnAdminBackHome:
                startActivity(new Intent(getApplicationContext(),
                        WelcomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;

            case R.id.btnCloseAppliaction:
                finishAndRemoveTask();
                finishAffinity();
                android.os.Process.killProcess(android.os.Process.myPid());
                finish();
                System.exit(0);
                break;

            default:
                break;
        }
    }


    @Override
    public void onBackPressed() {
        // back navigation is disabled on this screen
    }

    /**
     * Returns to the welcome screen the same way as the back-home button.
     */
    public void changeToMainView(boolean updated) {
        startActivity(new Intent(getApplicationContext(),
                WelcomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    /**
     * Shows a modal alert with the given text; its Ok button only dismisses it.
     */
    public void startDialogBox(String errorText) {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("InfoBox")
                .setMessage(errorText)
                .setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {

                            }
                        }).show();
    }

    /**
     * Any ServerException from registration is reported with one fixed message, whatever its
     * cause.
     */
    public void registerDevice() {
        try {
            sManager.registerDevice();
        } catch (ServerException e) {
            startDialogBox("Username not local or wrong credentials");
        }
    }

    /**
     * Classifies the screen by size bucket and density into a label such as normal-xhdpi and a
     * number. Small screens get 20. Normal screens get 96, or 82 for ldpi, mdpi, hdpi and unknown
     * densities, or 90 for xhdpi. Large screens get 125, or 78 for ldpi, mdpi, hdpi and unknown.
     * Xlarge screens always get 125, and any other size gets 20. The method then computes the
     * diagonal in inches, logs it and toasts the label with the pixel size.
     */
    public int differentDensityAndScreenSize(Context context) {
        int displayDensity = 96;
        String result = "";
        Display display = null;
        // SCREENLAYOUT_SIZE_MASK keeps only the size bits of screenLayout, dropping the other
        // layout flags packed into the same int.
        switch (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:

                DisplayMetrics displayMetricsSmall = context.getResources().getDisplayMetrics();
                switch (displayMetricsSmall.densityDpi) {
                    case DisplayMetrics.DENSITY_LOW:
                        result = "small-ldpi";
                        break;
                    case DisplayMetrics.DENSITY_HIGH:
                        result = "small-hdpi";
                        break;
                    case DisplayMetrics.DENSITY_MEDIUM:
                        result = "small-mdpi";
                        break;
                    case DisplayMetrics.DENSITY_TV:
                        result = "small-tvdpi";
                        break;
                    case DisplayMetrics.DENSITY_XHIGH:
                        result = "small-xhdpi";
                        break;
                    case DisplayMetrics.DENSITY_XXHIGH:
                        result = "small-xxhdpi";
                        break;
                    case DisplayMetrics.DENSITY_XXXHIGH:
                        result = "small-xxxhdpi";
                        break;
                    default:
                        result = "small-unknown";
                        break;
                }
                // Every small screen gets 20, whatever its density; only the label varies.
                displayDensity = 20;
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                // Default for normal screens; tvdpi, xxhdpi and xxxhdpi keep this 96.
                displayDensity = 96;
                DisplayMetrics displayMetricsNormal = context.getResources().getDisplayMetrics();
                switch (displayMetricsNormal.densityDpi) {
                    case DisplayMetrics.DENSITY_LOW:
                        result = "normal-ldpi";
                        displayDensity = 82;
                        break;
                    case DisplayMetrics.DENSITY_HIGH:
                        result = "normal-hdpi";
                        displayDensity = 82;
                        break;
                    case DisplayMetrics.DENSITY_MEDIUM:
                        result = "normal-mdpi";
                        displayDensity = 82;
                        break;
                    case DisplayMetrics.DENSITY_TV:
                        result = "normal-tvdpi";
                        break;
                    case DisplayMetrics.DENSITY_XHIGH:
                        result = "normal-xhdpi";
                        displayDensity = 90;
                        break;
                    case DisplayMetrics.DENSITY_XXHIGH:
                        result = "normal-xxhdpi";
                        break;
                    case DisplayMetrics.DENSITY_XXXHIGH:
                        result = "normal-xxxhdpi";
                        break;
                    default:
                        result = "normal-unknown";
                        displayDensity = 82;
                        break;
                }

                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                // Example: a large xhdpi screen keeps 125 and the label large-xhdpi, while a large
                // mdpi screen ends with 78 and large-mdpi.
                displayDensity = 125;
                DisplayMetrics displayMetricsLarge = context.getResources().getDisplayMetrics();
                switch (displayMetricsLarge.densityDpi) {
                    case DisplayMetrics.DENSITY_LOW:
                        result = "large-ldpi";
                        displayDensity = 78;
                        break;
                    case DisplayMetrics.DENSITY_HIGH:
                        result = "large-hdpi";
                        displayDensity = 78;
                        break;
                    case DisplayMetrics.DENSITY_MEDIUM:
                        result = "large-mdpi";
                        displayDensity = 78;
                        break;
                    case DisplayMetrics.DENSITY_TV:
                        result = "large-tvdpi";
                        break;
                    case DisplayMetrics.DENSITY_XHIGH:
                        result = "large-xhdpi";
                        break;
                    case DisplayMetrics.DENSITY_XXHIGH:
                        result = "large-xxhdpi";
                        break;
                    case DisplayMetrics.DENSITY_XXXHIGH:
                        result = "large-xxxhdpi";
                        break;
                    default:
                        result = "large-unknown";
                        displayDensity = 78;
                        break;
                }
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                // Extra-large screens get 125 for every density; only the label changes.
                displayDensity = 125;
                DisplayMetrics displayMetricsXlarge = context.getResources().getDisplayMetrics();
                switch (displayMetricsXlarge.densityDpi) {
                    case DisplayMetrics.DENSITY_LOW:
                        result = "xlarge-ldpi";
                        break;
                    case DisplayMetrics.DENSITY_HIGH:
                        result = "xlarge-hdpi";
                        break;
                    case DisplayMetrics.DENSITY_MEDIUM:
                        result = "xlarge-mdpi";
                        break;
                    case DisplayMetrics.DENSITY_TV:
                        result = "xlarge-tvdpi";
                        break;
                    case DisplayMetrics.DENSITY_XHIGH:
                        result = "xlarge-xhdpi";
                        break;
                    case DisplayMetrics.DENSITY_XXHIGH:
                        result = "xlarge-xxhdpi";
                        break;
                    case DisplayMetrics.DENSITY_XXXHIGH:
                        result = "xlarge-xxxhdpi";
                        break;
                    default:
                        result = "xlarge-unknown";
                        break;
                }
                break;
            // Undefined size buckets give an empty label and 20.
            default:
                result = "";
                displayDensity = 20;
                break;
        }

        display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        int width = 0;
        int height = 0;
        // Display.getSize exists from API level 13; older releases fall back to getWidth and
        // getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {            //Get the metrics using new framework APIs
            display.getSize(size);
            width = size.x;
            height = size.y;
        } else {
            width = display.getWidth(); // deprecated
            height = display.getHeight(); // deprecated
        }
        DisplayMetrics display2 = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(display2);
        // width is an int and xdpi a float, so the division is done in floating point. Example:
        // 1280 x 800 pixels at 160 dpi on both axes gives 8 and 5 inches, so the diagonal is
        // sqrt(64 + 25), about 9.43.
        double x = Math.pow(width / display2.xdpi, 2);
        double y = Math.pow(height / display2.ydpi, 2);
        double screenInches = Math.sqrt(x + y);

        Log.d("debug", "Screen inches : " + screenInches);

        // The toast reads, for example, "normal-xhdpi resolution 720 1280".
        Toast.makeText(this, result + " resolution " + width + " " + height, Toast.LENGTH_SHORT).show();
        return displayDensity;
    }

    /**
     * if anything changed in base url save new value to ApplicationSingelton preferences
     */
    private void saveBaseUrlToPreference() {
        // Runs on every text change, so the stored URL always equals the field, including partial
        // values typed along the way.
        EditText systemBaseUrl = (EditText) findViewById(R.id.etAdminSystemUrl);
        String systemBaseUrlValue = systemBaseUrl.getText().toString();
        ApplicationSingelton.getInstance().setSystemBaseUrl(systemBaseUrlValue, this);
    }

    public boolean checkPermissions() {
        return true;
    }
}
