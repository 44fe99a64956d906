/*
 * Runs the kiosk home screen. It shows or hides the check-in, quick code, host, check-out and
 * photo buttons according to the configured application modes and themes them. It plays a muted,
 * looping background video and shows a background image and logo, taken from local files or
 * requested from the server when missing. A spinner selects the language and triggers translation
 * loading. Each onResume clears any in-progress visit workflow and data, resets the card
 * dispensers and, when configured, starts either a serial QR reader or a camera barcode detector
 * whose six- or 64-character codes are sent to ServerManager. onPause and onDestroy release the
 * receiver, serial port, camera and tone generator.
 */
package com.dalnovex.visitme.android.checkinterminal;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;
import androidx.core.widget.TextViewCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.MultiDetector;
import com.google.android.gms.vision.barcode.Barcode;
import com.dalnovex.visitme.android.checkinterminal.admin.AdminActivity;
import com.dalnovex.visitme.android.checkinterminal.apphelper.AppPreferences;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.apphelper.HeaderBuilder;
import com.dalnovex.visitme.android.checkinterminal.apphelper.HostAuthenticatorTargetUi;
import com.dalnovex.visitme.android.checkinterminal.apphelper.PermissionRequestor;
import com.dalnovex.visitme.android.checkinterminal.apphelper.TouchComboHandler;
import com.dalnovex.visitme.android.checkinterminal.apphelper.cache.CountryCache;
import com.dalnovex.visitme.android.checkinterminal.apphelper.cache.TranslateCache;
import com.dalnovex.visitme.android.checkinterminal.apphelper.cache.TranslatePreferences;
import com.dalnovex.visitme.android.checkinterminal.cardreplacement.CardReplacementLogin;
import com.dalnovex.visitme.android.checkinterminal.cardreplacement.CardReplacementTemporaryActivity;
import com.dalnovex.visitme.android.checkinterminal.components.ComponentType;
import com.dalnovex.visitme.android.checkinterminal.components.CountrySpinnerAdapter;
import com.dalnovex.visitme.android.checkinterminal.components.SquareSpinner;
import com.dalnovex.visitme.android.checkinterminal.multireader.GraphicOverlay;
import com.dalnovex.visitme.android.checkinterminal.multireader.DalnovexMultiDetector;
import com.dalnovex.visitme.android.checkinterminal.multireader.barcode.BarcodeGraphicTracker;
import com.dalnovex.visitme.android.checkinterminal.multireader.camera.CameraSource;
import com.dalnovex.visitme.android.checkinterminal.multireader.camera.CameraSourcePreview;
import com.dalnovex.visitme.android.checkinterminal.services.AlertSendingManager;
import com.dalnovex.visitme.android.checkinterminal.services.QrCodeReaderManager;
import com.dalnovex.visitme.android.checkinterminal.services.ServerException;
import com.dalnovex.visitme.android.checkinterminal.services.ServerManager;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserManager;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserSettings;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserType;
import com.dalnovex.visitme.android.checkinterminal.services.db.DatabaseHandler;
import com.dalnovex.visitme.android.checkinterminal.visit.HostFeaturesOptions;
import com.dalnovex.visitme.android.checkinterminal.visit.VisitHostActivity;
import com.dalnovex.visitme.android.checkinterminal.visit.VisitHostAuthenticationActivity;
import com.dalnovex.visitme.android.checkinterminal.visit.VisitQuickCodeActivity;
import com.dalnovex.visitme.android.checkinterminal.visit.VisitVisitorCheckOutAccessCardActivity;
import com.dalnovex.visitme.android.checkinterminal.visit.VisitVisitorCheckOutLookUpActivity;
import com.dalnovex.visitme.android.checkinterminal.workflow.VisitDataWorkflowSingelton;
import com.dalnovex.visitme.android.checkinterminal.workflow.VisitorDataWorkflowSingeltonPref;
import com.dalnovex.visitme.android.checkinterminal.workflow.VisitorWorkflowSingelton;
import com.dalnovex.visitme.android.checkinterminal.workflow.WorkflowActivity;

import java.io.File;
import java.io.IOException;

/**
 * Implements BarcodeGraphicTracker.BarcodeUpdateListener so the camera detector built in
 * createCameraSource can deliver each recognised barcode to onBarcodeDetected.
 */
public class WelcomeActivity extends WorkflowActivity implements BarcodeGraphicTracker.BarcodeUpdateListener {

    /**
     * Intent extra keys read in onRequestPermissionsResult to pick autofocus and flash when the
     * camera source is created after the permission is granted; both default to false there, while
     * onResume passes autofocus true and flash false directly.
     */
    public static final String AutoFocus = "AutoFocus";
    public static final String UseFlash = "UseFlash";

    /**
     * Built by createCameraSource and started inside mPreview by startCameraSource; onPause and
     * onDestroy release, stop and null both, and the next onResume finds the preview view again in
     * initVariables.
     */
    private CameraSource mCameraSource;
    private CameraSourcePreview mPreview;
    private GraphicOverlay mGraphicOverlay;
    /**
     * Holds this same activity; onBarcodeDetected uses it to post the server request onto the UI
     * thread.
     */
    private Activity activity;

    /**
     * Shared combo handler: each tap on the two invisible buttons is reported to it, and the login
     * dialog opens only when it reports that the combination is complete.
     */
    private TouchComboHandler comboHandler = TouchComboHandler.getInstance();

    /**
     * Replaced with a new manager on every onResume and set to null in onPause for the serial
     * reader; the navigation methods call deactivateReader on it, so they expect onResume to have
     * run first.
     */
    private QrCodeReaderManager qrCodeConfigureManager;

    private CountrySpinnerAdapter adapter;
    private SquareSpinner sp1;

    /**
     * Default language list with a single entry; onCreate replaces it with the stored language
     * preferences, and onResume hands it with images to CountrySpinnerAdapter.
     */
    private String[] names = {"US"};
    private int[] images = {R.drawable.us};
    /**
     * Created in initVariables on each resume and nulled in onPause; loadTranslate creates a new
     * one if it is still null when a language is chosen.
     */
    private ServerManager sManager;
    private VideoView videoView;
    /**
     * Dialog view from showLoginDialog; onAuthenticateUser reads the username and password fields
     * from it, so it needs showLoginDialog to have run since the last onPause cleared it.
     */
    private View inflatedView;
    private AlertDialog.Builder builder;

    private AppPreferences appPreferences;


    /**
     * Both hold SystemClock.elapsedRealtime() values used as throttles: barcodes closer than 2000
     * ms and button taps closer than 1500 ms to the last accepted one are ignored.
     */
    private long mLastBarcodeTime = 0;
    private long mLastClickTime = 0;
    /**
     * If both the main and the card-replacement dispenser settings are active, initVariables
     * creates and resets one manager for each, and this field keeps the second.
     */
    private CardDispenserManager cardDispenser;
    /**
     * Created on the first accepted barcode and reused for every later beep; onDestroy releases
     * it.
     */
    private ToneGenerator toneGen;
    /**
     * Set by initVideoPlaying and read again by the completion listener so the same downloaded
     * video restarts when it ends.
     */
    File videoFile = null;

    /**
     * Registered in onResume for the app's service broadcast action and unregistered in onPause,
     * so it only receives broadcasts while this screen is in the foreground. The "ACTION" extra
     * selects the work: "sync_config" shows a toast and reloads device data through ServerManager,
     * "upload_config" only shows a toast, and any other value does nothing.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String UiName = bundle.getString("ACTION");
                if (UiName.equals("sync_config")) {
                    Toast.makeText(WelcomeActivity.this, "sync_config ", Toast.LENGTH_LONG).show();
                    try {
                        // Server errors while reloading device data are logged through the
                        // application singleton rather than shown, so the screen keeps running.
                        sManager.initDeviceData();
                    } catch (ServerException e) {
                        ApplicationSingelton.getInstance().logException(e);
                    }
                } else if (UiName.equals("upload_config")) {
                    Toast.makeText(WelcomeActivity.this, "upload_config ", Toast.LENGTH_LONG).show();
                }
            }
        }
    };


    /**
     * Sets the layout and theme, then reorders the language list so that the front desk's language
     * code comes first, which the spinner adapter built in onResume then shows first.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.welcome);
        transFormComponents();


        TranslatePreferences translatePreferences = new TranslatePreferences(getApplicationContext());
        names = translatePreferences.getLanguagesPrefs();
        String defaultFrontDeskCountry = ApplicationSingelton.getInstance().getFrontDesk(getApplicationContext()).getCountry().getLanguageCode();
        // This first check ignores case, and if the front desk language is already first the list
        // is left as it is; the loop below matches codes exactly.
        if (names[0].toUpperCase().equals(defaultFrontDeskCountry.toUpperCase())) {
            return;
        }
        boolean foundLanguage = false;
        // Each match is swapped with index 0. Example: names {"DE","FR","IT"} with front desk "FR"
        // matches at index 1 and becomes {"FR","DE","IT"}.
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(defaultFrontDeskCountry)) {
                String temp = names[0];
                names[0] = defaultFrontDeskCountry;
                names[i] = temp;
                foundLanguage = true;
            }
        }
        // When the front desk language is not in the list, "EN" is moved to the front the same
        // way; if "EN" is also missing, the stored order stays unchanged.
        if (!foundLanguage) {
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals("EN")) {
                    String temp = names[0];
                    names[0] = "EN";
                    names[i] = temp;
                }
            }
        }
    }

    /**
     * Applies the configured theme to each welcome component through changeThemeColor, passing the
     * view id, a key name and the component type; switchMode runs in between to set which buttons
     * are visible.
     */
    public void transFormComponents() {
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnCheckIn, "btnCheckIn", ComponentType.BUTTON_WELCOME);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnStartHostPhoto, "btnStartHostPhoto", ComponentType.BUTTON_WELCOME);


        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnHost, "btnHost", ComponentType.BUTTON_MAIN_SUB);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnCheckOut, "btnCheckOut", ComponentType.BUTTON_MAIN_SUB);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnQuickCode, "btnQuickCode", ComponentType.BUTTON_MAIN_SUB);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.txtWelcomeHomeScreen, "txtWelcomeHomeScreen", ComponentType.TEXT_VIEW_WELCOME);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.txtWelcomeHomeScreenVisitorReg, "txtWelcomeHomeScreenVisitorReg", ComponentType.TEXT_VIEW_WELCOME);
        switchMode();
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.txtWelcomeVisitorAction, "lblKioskWelcomeCheckInCheckOut", ComponentType.TEXT_VIEW);


        // A logo bitmap already cached in the singleton from an earlier load is shown at once;
        // loadLogoImage in onResume replaces it when the configured logo attachment changes.
        if (ApplicationSingelton.getInstance().getLoadedLogoBitmap() != null) {
            ImageView imageViewLogo = (ImageView) findViewById(R.id.imageViewLogo);
            imageViewLogo.setImageBitmap(ApplicationSingelton.getInstance().getLoadedLogoBitmap());
        }

        ImageView imageViewLogo = (ImageView) findViewById(R.id.imageViewLogo);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.background, "background", ComponentType.BACKGROUND_IMAGE);
        // Only on API levels above 27, both headline texts auto-size uniformly from 1 dp up to 150
        // dp and 100 dp respectively, in steps of 1 dp, so long translations still fit.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.O_MR1) {
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    (TextView) this.findViewById(R.id.txtWelcomeHomeScreen),
                    1,
                    150,
                    1,
                    TypedValue.COMPLEX_UNIT_DIP
            );
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    (TextView) this.findViewById(R.id.txtWelcomeHomeScreenVisitorReg),
                    1,
                    100,
                    1,
                    TypedValue.COMPLEX_UNIT_DIP
            );
        }
    }

    /**
     * Called on every onResume, so each resume gets a new ServerManager and preferences object,
     * looks up the spinner, preview and overlay again, and resets the card dispensers.
     */
    public void initVariables() {

        this.sManager = new ServerManager(this);
        this.activity = this;

        appPreferences = new AppPreferences(this.getApplicationContext());

        sp1 = (SquareSpinner) findViewById(R.id.spinnerWelcomeChangeLanguage);
        mPreview = (CameraSourcePreview) findViewById(R.id.prev_welcome);
        mGraphicOverlay = (GraphicOverlay) findViewById(R.id.graphicOverlayWelcome);
        // Dispensers are only touched when the card dispenser permission is present; the main
        // settings and the card-replacement settings are checked separately, and each active one
        // gets its device reset, with failures printed and otherwise ignored.
        if (PermissionRequestor.hasCardDispenserPermission(getApplicationContext())) {
            CardDispenserSettings cardDispenserSettings = ApplicationSingelton.getInstance().getCardDispenserSettings(getApplicationContext());
            if (cardDispenserSettings.isActive()) {
                cardDispenser = new CardDispenserManager(this, CardDispenserType.CardDispenser310N, cardDispenserSettings);
                try {
                    cardDispenser.resetDevice();
                } catch (ServerException e) {
                    e.printStackTrace();
                }
            }
            cardDispenserSettings = ApplicationSingelton.getInstance().getCardDispenserCardReplacementSettings(getApplicationContext());
            if (cardDispenserSettings.isActive()) {
                cardDispenser = new CardDispenserManager(this, CardDispenserType.CardDispenser310N, cardDispenserSettings);
                try {
                    cardDispenser.resetDevice();
                } catch (ServerException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on each resume and unregistered in onPause, so registrations stay paired.
        this.registerReceiver(receiver, new IntentFilter("com.dalnovex.visitme.android.checkinterminal.services.receiver"));
        hideToolbar();
        HeaderBuilder.buildHeader(WelcomeActivity.this);
        // Must run before the preference check below because it creates appPreferences.
        initVariables();
        // On the first run the flag is false: the admin screen is opened once and the flag is
        // stored as true, so later resumes skip this.
        if (!appPreferences.getBooleanPrefs("KEY_APP_CONFIG")) {
            Intent intent = new Intent(getApplicationContext(), AdminActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(intent);
            appPreferences.setBooleanPrefs("KEY_APP_CONFIG", true);
        }


        // Returning to the home screen discards any half-finished visit: workflows, edit mode, the
        // host-confirm lookup flag, stored visitor data and the workflow rows in the local
        // database are all cleared.
        VisitorWorkflowSingelton.getInstance().resetWorkflows(this.getApplicationContext());
        VisitorWorkflowSingelton.getInstance().setEditMode(this.getApplicationContext(), false);
        VisitorWorkflowSingelton.getInstance().setHostConfirmLookup(this.getApplicationContext(), false);
        VisitorDataWorkflowSingeltonPref.getInstance().resetData(this.getApplicationContext());
        new DatabaseHandler(this).deleteWorkflowDataVisitVisitorHosts();
        // Records this screen as the current UI; onDestroy sets it back to an empty name.
        ApplicationSingelton.getInstance().setCurrentUI(this.getClass().getSimpleName(), this.getApplicationContext());
        initVideoPlaying();
        loadBackgroundImage();
        loadLogoImage();
        // With an active dispenser, a stored card count of zero or less disables check-in and
        // quick code so no visitor can start a visit needing a card; for example, a count of 0
        // disables both and a count of 3 enables both. Without an active dispenser both stay
        // enabled.
        boolean cardDispenserActive = ApplicationSingelton.getInstance().getCardDispenserSettings(this.getApplicationContext()).isActive();
        Button btnquike = (Button) findViewById(R.id.btnQuickCode);
        Button btnCheckIn = (Button) findViewById(R.id.btnCheckIn);
        if (cardDispenserActive) {
            int cardCount = ApplicationSingelton.getInstance().getCardDispenserSettings(this.getApplicationContext()).getCardCount();
            if (cardCount <= 0) {
                btnquike.setEnabled(false);
                btnCheckIn.setEnabled(false);
            } else {
                btnquike.setEnabled(true);
                btnCheckIn.setEnabled(true);
            }
        } else {
            btnquike.setEnabled(true);
            btnCheckIn.setEnabled(true);
        }
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnCheckIn, "btnCheckIn", ComponentType.BUTTON_WELCOME);
        // A fresh manager is created on each resume; the serial-reader branch below creates one
        // more before activating the reader.
        this.qrCodeConfigureManager = new QrCodeReaderManager(this);
        // The home-screen scanner runs only when all three hold: scanning on the home screen is
        // enabled, the reader is active, and the app is in check-in mode. A type starting with
        // "DALNOVEX" uses the serial reader through QrCodeReaderManager. Any other type uses the
        // camera detector.
        if (ApplicationSingelton.getInstance().getQrCodeReader(this.getApplicationContext()).scanOnHomeScreen() && ApplicationSingelton.getInstance().getQrCodeReader(this.getApplicationContext()).isActive() && ApplicationSingelton.getInstance().isApplicationModeCheckIn(this.getApplicationContext())) {
            ApplicationSingelton.getInstance().changeThemeColor(this, R.id.lblKioskEnterQuickCode, "lblKioskEnterQuickCodeOr", ComponentType.TEXT_VIEW);

            if (ApplicationSingelton.getInstance().getQrCodeReader(this.getApplicationContext()).getType().startsWith("DALNOVEX")) {
                this.qrCodeConfigureManager = new QrCodeReaderManager(this);
                try {
                    qrCodeConfigureManager.activateReader();
                } catch (ServerException e) {
                    e.printStackTrace();
                }
            } else {
                // With camera permission the camera source is created at once with autofocus on
                // and flash off; otherwise permission is requested and onRequestPermissionsResult
                // creates the source when the user grants it.
                int rc = ActivityCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.CAMERA);
                if (rc == PackageManager.PERMISSION_GRANTED) {
                    createCameraSource(true, false);
                } else {
                    PermissionRequestor.requestCameraPermission(this);
                }
                // Runs in both cases; it checks Play services, and it only starts the preview when
                // mCameraSource already exists.
                startCameraSource();
                // When the preview is configured as hidden, it is shrunk to a 1 by 1 pixel layout
                // instead of being removed, so the camera source can keep feeding the detector
                // while the preview stays practically invisible.
                if (!ApplicationSingelton.getInstance().getQrCodeReader(this.getApplicationContext()).showCameraPreview()) {
                    LinearLayout.LayoutParams server = new LinearLayout.LayoutParams(1, 1);
                    mPreview.setLayoutParams(server);
                }
            }
        }
        // A new adapter and listener are attached on each resume, using the language order
        // prepared in onCreate.
        adapter = new CountrySpinnerAdapter(this, names, images, sp1);
        sp1.setAdapter(adapter);
        sp1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long _id) {
                Log.i("", "");
                String language = (String) parent.getItemAtPosition(i);
                int widthpx = sp1.getWidth();
                if (view != null) {
                    view.setMinimumHeight(widthpx);
                    view.setMinimumWidth(widthpx);
                }
                String currentLangauge = TranslateCache.getInstance().getSlectedLanguageCode(getApplicationContext());
                if (!currentLangauge.equals(language) || TranslateCache.getInstance().size() == 0) {
                    if (TextUtils.isEmpty(language)) {
                        language = "EN";
                    }
                    TranslateCache.getInstance().setSlectedLanguageCode(language, getApplicationContext());
                    try {
                        loadTranslate(language);
                    } catch (ServerException e) {
                        ApplicationSingelton.getInstance().logException(e);
                    }

                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                Log.i("", "");
            }
        });
        // Initialises the country cache with the application context each time the screen resumes.
        CountryCache.getInstance().initCountries(getApplicationContext());
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.unregisterReceiver(this.receiver);
        // The serial port is closed only for a "DALNOVEX" reader. The manager is then set to null,
        // and onResume creates a new one.
        if (ApplicationSingelton.getInstance().getQrCodeReader(this.getApplicationContext()).isActive() && ApplicationSingelton.getInstance().getQrCodeReader(this.getApplicationContext()).getType().startsWith("DALNOVEX")) {
            if (this.qrCodeConfigureManager != null) {
                this.qrCodeConfigureManager.closeSerialPort();
                this.qrCodeConfigureManager = null;
            }

        }
        // Release is attempted before stop; a NullPointerException from release is ignored so that
        // stop and clearing the field still run. The camera source below follows the same
        // sequence.
        if (this.mPreview != null) {
            try {
                this.mPreview.release();
            } catch (NullPointerException ne) {

            }
            this.mPreview.stop();
            this.mPreview = null;
        }
        if (this.mCameraSource != null) {
            try {
                this.mCameraSource.release();
            } catch (NullPointerException ne) {

            }
            this.mCameraSource.stop();
            this.mCameraSource = null;
        }
        // Drops the dialog builder, the login dialog view and the server manager; onResume
        // recreates the server manager, and a new login view is inflated when the dialog is opened
        // again.
        if (builder != null) {
            builder = null;
        }
        if (this.inflatedView != null) {
            this.inflatedView = null;
        }
        this.sManager = null;
    }

    /**
     * Repeats the camera clean-up from onPause for the case where the fields are still set, then
     * releases the tone generator and clears the current UI name recorded in onResume.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.mPreview != null) {
            try {
                this.mPreview.release();
            } catch (NullPointerException ne) {

            }
            this.mPreview.stop();
            this.mPreview = null;
        }
        if (this.mCameraSource != null) {
            try {
                this.mCameraSource.release();
            } catch (NullPointerException ne) {

            }
            this.mCameraSource.stop();
            this.mCameraSource = null;
        }
        if (builder != null) {
            builder = null;
        }
        if (this.toneGen != null) {
            this.toneGen.release();
            this.toneGen = null;
        }
        ApplicationSingelton.getInstance().setCurrentUI("", this.getApplicationContext());
    }

    /**
     * Left empty, so the back button does nothing on the home screen.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Takes the tapped view and chooses the action from its id.
     */
    public void changeActivity(View v) {
        Log.i("", "");
        switch (v.getId()) {
            // The two invisible corner buttons feed the touch combo; only a completed combination
            // opens the admin login dialog.
            case R.id.btnWelcomeInvisibleLeft:
                if (comboHandler.touchLeft()) {
                    showLoginDialog();
                }
                break;
            case R.id.btnWelcomeInvisibleRight:
                if (comboHandler.touchRight()) {
                    showLoginDialog();
                }
                break;
            case R.id.btnCheckIn:
                // All four visitor buttons share mLastClickTime, so a tap on any of them within
                // 1500 ms of the last accepted tap is ignored. Example: check-in accepted at
                // 10,000 ms, then check-out at 11,200 ms is dropped because 1,200 < 1,500.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1500) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                VisitorWorkflowSingelton.getInstance().resetWorkflows(this.getApplicationContext());
                changeToNextCheckInWorkflow();
                break;
            // The photo host button has no throttle; it switches the app to photo station mode
            // before opening the host screen.
            case R.id.btnStartHostPhoto:
                ApplicationSingelton.getInstance().setCurrentModePhotoStation(true, this.getApplicationContext());
                Intent intent = new Intent(getApplicationContext(), VisitHostActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.startActivity(intent);
                break;
            case R.id.btnQuickCode:
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1500) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                VisitorWorkflowSingelton.getInstance().resetWorkflows(this.getApplicationContext());
                changeToQuickCheckInActivity();
                break;
            // Resets visit data and workflows and asks the reader manager to deactivate with three
            // flags; this branch starts no activity itself.
            case R.id.btnHost:
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1500) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                VisitDataWorkflowSingelton.getInstance().resetVisitData(this.getApplicationContext());
                VisitorWorkflowSingelton.getInstance().resetWorkflows(this.getApplicationContext());

                try {
                    qrCodeConfigureManager.deactivateReader(true, true,true);
                } catch (ServerException e) {
                    ApplicationSingelton.getInstance().logException(e);
                }
                break;
            case R.id.btnCheckOut:
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1500) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                VisitorWorkflowSingelton.getInstance().resetWorkflows(this.getApplicationContext());
                // With an active card dispenser, checkout goes through the access card screen;
                // otherwise through the visitor lookup screen.
                boolean settingCardDisAc = ApplicationSingelton.getInstance().getCardDispenserSettings(this.getApplicationContext()).isActive();

                if (settingCardDisAc) {
                    Intent intentCheckOUt = new Intent(getApplicationContext(), VisitVisitorCheckOutAccessCardActivity.class);
                    intentCheckOUt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    this.startActivity(intentCheckOUt);
                } else {
                    Intent intentCheckOUt = new Intent(getApplicationContext(), VisitVisitorCheckOutLookUpActivity.class);
                    intentCheckOUt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    this.startActivity(intentCheckOUt);
                }
                break;
        }
    }

    /**
     * Inflates a new login view each time and keeps it in inflatedView for onAuthenticateUser. The
     * username is prefilled with the last email used for a login attempt, or a fixed default, and
     * the password always starts empty.
     */
    public void showLoginDialog() {

        this.inflatedView = getLayoutInflater().inflate(R.layout.auth_user_dialog, null);
        LinearLayout ll = (LinearLayout) this.inflatedView.findViewById(R.id.login_dialog);
        ll.setBackgroundColor(getResources().getColor(R.color.BLACK));
        Button button = (Button) this.inflatedView.findViewById(R.id.btn_login_auth_user);
        button.setText("Login");
        EditText username = (EditText) this.inflatedView.findViewById(R.id.loginview_register_device_username);

        String lastUsername = appPreferences.getStringPrefs("KEY_LAST_USER_EMAIL");
        if (!TextUtils.isEmpty(lastUsername)) {
            username.setText(lastUsername);
        } else {
            username.setText("admin@system.com");
        }
        username.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
        EditText password = (EditText) this.inflatedView.findViewById(R.id.loginview_register_device_password);
        password.setText("");
        if (!this.inflatedView.isShown()) {
            this.builder = new AlertDialog.Builder(this);
            this.builder.setTitle(R.string.app_name)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setView(this.inflatedView)
                    .setCancelable(true)
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            });
            builder.show();
        }


    }

    /**
     * Only codes whose trimmed length is 6 or 64 are sent, and the untrimmed code is what is
     * passed on; for example, " 123456 " trims to six characters and is sent, while a
     * five-character code is ignored.
     */
    public void loadQrCodeFromServer(String code) throws ServerException {
        if (!TextUtils.isEmpty(code) && (code.trim().length() == 6 || code.trim().length() == 64)) {
            this.sManager.loadQrCode(code, "Analysing provided code");
        }

    }

    /**
     * After a code the backend did not accept, the serial reader reads the next one; the camera
     * detector goes on by itself.
     */
    public void activateQrCodeReading() {
        // For the serial reader this reads the next code; a missing manager (after onPause) means
        // nothing is read.
        if (ApplicationSingelton.getInstance().getQrCodeReader(this.getApplicationContext()).getType().startsWith("DALNOVEX") && this.qrCodeConfigureManager != null) {
            try {
                qrCodeConfigureManager.readQrCode();
            } catch (ServerException e) {
                ApplicationSingelton.getInstance().logException(e);
            }
        }
    }

    /**
     * When the serial reader is configured and its library loaded, this only asks the manager to
     * deactivate the reader and starts no screen; the workflow is started by
     * changeToNextCheckInWorkflowAfterReaderWasDeactivated, which the else branch calls directly
     * when no serial reader is in use.
     */
    public void changeToNextCheckInWorkflow() {
        if (ApplicationSingelton.getInstance().getQrCodeReader(this.getApplicationContext()).getType().startsWith("DALNOVEX") && ApplicationSingelton.getInstance().getSerialQrCodeLibraryLoaddedSuccessfull()) {
            //Deactivate reader before second activity
            try {
                qrCodeConfigureManager.deactivateReader(false);
            } catch (ServerException e) {
                ApplicationSingelton.getInstance().logException(e);
            }
        } else {
            changeToNextCheckInWorkflowAfterReaderWasDeactivated();
        }
    }

    /**
     * Asks the workflow singleton for the intent of the first check-in step and starts it.
     */
    public void changeToNextCheckInWorkflowAfterReaderWasDeactivated() {
        Intent intent = VisitorWorkflowSingelton.getInstance().startWorkflow(this.getApplicationContext());
        this.startActivity(intent);
    }

    /**
     * Same pattern as changeToNextCheckInWorkflow, but the deactivation request passes true and
     * the direct path starts the quick workflow.
     */
    public void changeToNextQuickCheckInWorkflow() {
        if (ApplicationSingelton.getInstance().getQrCodeReader(this.getApplicationContext()).getType().startsWith("DALNOVEX") && ApplicationSingelton.getInstance().getSerialQrCodeLibraryLoaddedSuccessfull()) {
            //Deactivate reader before second activity
            try {
                qrCodeConfigureManager.deactivateReader(true);
            } catch (ServerException e) {
                ApplicationSingelton.getInstance().logException(e);
            }
        } else {
            changeToNextQuickCheckInWorkflowAfterDeactivateReader();
        }
    }

    /**
     * Starts the first step of the quick check-in workflow from the intent supplied by the
     * workflow singleton.
     */
    public void changeToNextQuickCheckInWorkflowAfterDeactivateReader() {
        Intent intent = VisitorWorkflowSingelton.getInstance().startQuickWorkflow(this.getApplicationContext());
        this.startActivity(intent);
    }


    /**
     * Serial reader with its library loaded: only the two-flag deactivation is requested here.
     * Otherwise the quick code screen opens at once through
     * changeToQuickCheckInActivityAfterDeactivateReader.
     */
    public void changeToQuickCheckInActivity() {
        boolean internalReader = ApplicationSingelton.getInstance().getQrCodeReader(this.getApplicationContext()).getType().startsWith("DALNOVEX");
        boolean serialLibSuccess = ApplicationSingelton.getInstance().getSerialQrCodeLibraryLoaddedSuccessfull();
        if (internalReader && serialLibSuccess) {
            //Deactivate reader before second activity
            try {
                qrCodeConfigureManager.deactivateReader(true, true);
            } catch (ServerException e) {
                e.printStackTrace();
            }
        } else {
            changeToQuickCheckInActivityAfterDeactivateReader();
        }
    }

    /**
     * Opens the quick code screen with FLAG_ACTIVITY_CLEAR_TOP, so an existing instance higher in
     * the back stack is reused and the screens above it are closed.
     */
    public void changeToQuickCheckInActivityAfterDeactivateReader() {
        Intent intent = new Intent(getApplicationContext(), VisitQuickCodeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(intent);
    }

    /**
     * Counts the active host-side modes; escort counts only together with check-in mode. With
     * exactly one mode the matching screen opens directly; otherwise the options screen lets the
     * user choose. Example: check-in with escort plus photo station gives 2 and opens the options
     * screen, while check-in without escort plus photo station gives 1 and goes straight to photo
     * station.
     */
    public void changeToHostFeaturesView() {
        boolean modeEscort = VisitorWorkflowSingelton.getInstance().hasAnyWorkflowForceEscortEnabled(getApplicationContext());
        boolean modeCheckIn = ApplicationSingelton.getInstance().isApplicationModeCheckIn(this.getApplicationContext());
        boolean modeCardReplace = ApplicationSingelton.getInstance().isApplicationModeCardReplacement(this.getApplicationContext());
        boolean modeCardReplaceTemp = ApplicationSingelton.getInstance().isApplicationModeTemporaryCardReplacement(this.getApplicationContext());
        boolean modePhotoStation = ApplicationSingelton.getInstance().isApplicationModePhotoStation(this.getApplicationContext());
        boolean getApplicationModeOnboarding = ApplicationSingelton.getInstance().isApplicationModeOnboarding(this.getApplicationContext());
        int modesCount = 0;
        if (modeEscort && modeCheckIn)
            modesCount++;
        if (modeCardReplace)
            modesCount++;
        if (modeCardReplaceTemp)
            modesCount++;
        if (modePhotoStation)
            modesCount++;
        if (getApplicationModeOnboarding)
            modesCount++;
        if (modesCount == 1 && modeEscort && modeCheckIn) {
            // If host authentication through the card dispenser is active, hosts must first
            // authenticate and are then sent to the visitor confirmation list; otherwise the host
            // screen opens with the host-confirm lookup flag set.
            boolean hasAccessCardAuth = ApplicationSingelton.getInstance().getCardDispenserHostAuthenticationSettings(this.getApplicationContext()).isActive();


            if (hasAccessCardAuth) {
                Intent intent = new Intent(getApplicationContext(), VisitHostAuthenticationActivity.class);
                intent.putExtra("ui_target", HostAuthenticatorTargetUi.VISITOR_TO_CONFIRM_LIST.toString());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.startActivity(intent);
            } else {
                VisitorWorkflowSingelton.getInstance().setHostConfirmLookup(getApplicationContext(), true);
                Intent intent = new Intent(getApplicationContext(), VisitHostActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.startActivity(intent);
            }
        } else if (modesCount == 1 && modeCardReplace) {
            // Card replacement needs the replacement dispenser to be active and the dispenser
            // permission to be present. A missing permission sends an application alert with the
            // front desk id and device id, then shows an error; alert failures are only logged.
            boolean cardDispenserActive = ApplicationSingelton.getInstance().getCardDispenserCardReplacementSettings(this.getApplicationContext()).isActive();
            if (cardDispenserActive) {
                if (PermissionRequestor.hasCardDispenserPermission(getApplicationContext())) {
                    ApplicationSingelton.getInstance().setCurrentModeCardReplacement(true, this.getApplicationContext());
                    Intent intent = new Intent(getApplicationContext(), CardReplacementLogin.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    this.startActivity(intent);
                } else {
                    AlertSendingManager _alertSendingManager = new AlertSendingManager(this);
                    try {
                        _alertSendingManager.applicationAlert("The application does not has the proper card dispenser permissions ! " + ApplicationSingelton.getInstance().getFrontDesk(this.getApplicationContext()).getFrontDeskId() + " - " + ApplicationSingelton.getInstance().getDeviceID(), "Card dispenser permission issue");
                    } catch (ServerException e) {
                        e.printStackTrace();
                        ApplicationSingelton.getInstance().logException(e);
                    }
                    this.showErrorDialogBox("The application does not has the proper card dispenser permissions !");
                }
            } else {
                this.showErrorDialogBox("Carddispenser is not active!");
            }

        } else if (modesCount == 1 && modeCardReplaceTemp) {
            // Same checks as permanent card replacement, but it sets temporary card replacement
            // mode before opening the same login screen.
            boolean cardDispenserActive = ApplicationSingelton.getInstance().getCardDispenserCardReplacementSettings(this.getApplicationContext()).isActive();
            if (cardDispenserActive) {
                if (PermissionRequestor.hasCardDispenserPermission(getApplicationContext())) {
                    ApplicationSingelton.getInstance().setCurrentModeTemporaryCardReplacement(true, this.getApplicationContext());
                    Intent intent = new Intent(getApplicationContext(), CardReplacementLogin.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    this.startActivity(intent);
                } else {
                    AlertSendingManager _alertSendingManager = new AlertSendingManager(this);
                    try {
                        _alertSendingManager.applicationAlert("The application does not has the proper card dispenser permissions ! " + ApplicationSingelton.getInstance().getFrontDesk(this.getApplicationContext()).getFrontDeskId() + " - " + ApplicationSingelton.getInstance().getDeviceID(), "Card dispenser permission issue");
                    } catch (ServerException e) {
                        e.printStackTrace();
                        ApplicationSingelton.getInstance().logException(e);
                    }
                    this.showErrorDialogBox("The application does not has the proper card dispenser permissions !");
                }
            } else {
                this.showErrorDialogBox("Carddispenser is not active!");
            }

        } else if (modesCount == 1 && modePhotoStation) {
            // Photo station alone sets its mode and the host-confirm lookup flag, then opens the
            // host screen.
            ApplicationSingelton.getInstance().setCurrentModePhotoStation(true, this.getApplicationContext());
            VisitorWorkflowSingelton.getInstance().setHostConfirmLookup(getApplicationContext(), true);
            Intent intent = new Intent(getApplicationContext(), VisitHostActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(intent);
        } else if (modesCount == 1 && getApplicationModeOnboarding) {
            // only onboarding mode active: nothing to start here
        } else {
            // Zero modes or more than one mode both end here.
            Intent intent = new Intent(getApplicationContext(), HostFeaturesOptions.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            this.startActivity(intent);
        }
    }

    /**
     * Opens the admin screen with FLAG_ACTIVITY_CLEAR_TOP.
     */
    public void changeToAdmin() {
        Intent intent = new Intent(getApplicationContext(), AdminActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        this.startActivity(intent);
    }


    /**
     * A positive home background attachment id selects a video file in the app's files directory
     * under background_videos, named by the configured file name. An existing file is played and
     * restarted on completion; a missing file is requested from the server and nothing is started
     * this time. An id of zero or less plays the bundled default video.
     */
    public void initVideoPlaying() {
        videoView = (VideoView) findViewById(R.id.vid_welcome_background);
        int loadedAttachmentId = ApplicationSingelton.getInstance().getFrontDesk(this.getApplicationContext()).getFrontDeskTerminalSettings().getBackgroundImageHomeAttachmentId();
        String videoName = ApplicationSingelton.getInstance().getFrontDesk(this.getApplicationContext()).getFrontDeskTerminalSettings().getBackgroundImageHomeFileName();
        if (loadedAttachmentId > 0) {
            ContextWrapper cw = new ContextWrapper(this);
            File directory = new File(cw.getFilesDir(), "background_videos");
            if (!directory.exists()) {
                directory.mkdirs();
            }
            String path = directory.getAbsolutePath();

            this.videoFile = new File(path, videoName);
            if (this.videoFile.exists()) {
                try {
                    videoView.setVisibility(View.VISIBLE);
                    videoView.setVideoPath(this.videoFile.getAbsolutePath());
                    videoView.start();
                    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            try {
                                // The path is set again before start so playback restarts from the
                                // beginning of the same file each time it ends.
                                videoView.setVideoPath(videoFile.getAbsolutePath());
                                videoView.start();
                            } catch (Exception e) {
                                Log.e("", e.toString());
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.e("", e.toString());
                }

            } else {
                try {
                    sManager.downloadMp4File(loadedAttachmentId);
                } catch (ServerException e) {
                    e.printStackTrace();
                }
            }
        } else {
            showDefaultVideo();
        }
        // Set for every path above so the background video always plays without sound.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                player.setVolume(0f, 0f);
            }
        });
    }

    /**
     * Decodes the configured background only when the attachment id is positive and differs from
     * the id already cached in the singleton, so a repeated resume with the same id does no file
     * work.
     */
    public void loadBackgroundImage() {
        int loadedAttachmentId = ApplicationSingelton.getInstance().getFrontDesk(this.getApplicationContext()).getFrontDeskTerminalSettings().getBackgroundImageAttachmentId();
        String imageName = ApplicationSingelton.getInstance().getFrontDesk(this.getApplicationContext()).getFrontDeskTerminalSettings().getBackgroundImageFileName();
        if (loadedAttachmentId > 0) {
            if (loadedAttachmentId != ApplicationSingelton.getInstance().getLoadedBackgroundImageAttachmentId()) {
                //load new image
                ContextWrapper cw = new ContextWrapper(this.getApplicationContext());
                File directory = new File(cw.getFilesDir(), "background_pictures");
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                String path = directory.getAbsolutePath();
                File filename = new File(path, imageName);
                if (filename.exists()) {
                    Bitmap bitmap = null;
                    try {

                        // inSampleSize 2 halves each dimension, so a 1920 by 1080 image is decoded
                        // as 960 by 540, a quarter of the pixels.
                        bitmap = BitmapFactory.decodeFile(filename.getPath(), new BitmapFactory.Options() {{
                            inSampleSize = 2;
                        }});
                    } catch (Exception e) {
                        ApplicationSingelton.getInstance().logException(e);
                    }

                    // The attachment id is cached only after a successful decode, so a failed
                    // decode leaves the old id and the next resume tries again; on success the
                    // theme is reapplied to show the new background.
                    if (bitmap != null) {
                        ApplicationSingelton.getInstance().setLoadedBackgroundImageAttachmentId(loadedAttachmentId);
                        ApplicationSingelton.getInstance().setLoadedBackGroundImageBase64(bitmap);
                        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.background, "background", ComponentType.BACKGROUND_IMAGE);
                    }
                } else {
                    // A missing file is requested from the server, and the image is shown once a
                    // later call finds the file.
                    try {
                        this.sManager.downloadImageFile(loadedAttachmentId);
                    } catch (ServerException e) {
                        ApplicationSingelton.getInstance().logException(e);
                    }
                }
            }

        }
    }

    /**
     * Same caching rule as loadBackgroundImage, but for the logo: the file is looked up in the
     * same background_pictures directory, the bitmap is cached for transFormComponents, and it is
     * set on the logo view at once.
     */
    public void loadLogoImage() {
        int loadedAttachmentId = ApplicationSingelton.getInstance().getFrontDesk(this.getApplicationContext()).getFrontDeskTerminalSettings().getLogoAttachmentId();
        String imageName = ApplicationSingelton.getInstance().getFrontDesk(this.getApplicationContext()).getFrontDeskTerminalSettings().getLogoFileName();
        if (loadedAttachmentId > 0) {
            if (loadedAttachmentId != ApplicationSingelton.getInstance().getLoadedLogoAttachmentId()) {
                //load new image
                ContextWrapper cw = new ContextWrapper(this.getApplicationContext());
                File directory = new File(cw.getFilesDir(), "background_pictures");
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                String path = directory.getAbsolutePath();
                File filename = new File(path, imageName);
                if (filename.exists()) {
                    Bitmap bitmap = null;
                    try {

                        bitmap = BitmapFactory.decodeFile(filename.getPath(), new BitmapFactory.Options() {{
                            inSampleSize = 2;
                        }});
                    } catch (Exception e) {
                        ApplicationSingelton.getInstance().logException(e);
                    }

                    if (bitmap != null) {
                        ApplicationSingelton.getInstance().setLoadedLogoBitmap(bitmap);
                        ApplicationSingelton.getInstance().setLoadedLogoAttachmentId(loadedAttachmentId);
                        ((ImageView) findViewById(R.id.imageViewLogo)).setImageBitmap(bitmap);
                    }
                } else {
                    try {
                        this.sManager.downloadLogoFile(loadedAttachmentId);
                    } catch (ServerException e) {
                        ApplicationSingelton.getInstance().logException(e);
                    }
                }
            }

        }
    }


    /**
     * Plays the video bundled as a raw resource, addressed by an android.resource URI built from
     * the package name and resource id, and restarts it each time it completes.
     */
    private void showDefaultVideo() {
        String uriPath = "android.resource://" + getPackageName() + "/" + R.raw.v_presence_0001;
        Uri uri = Uri.parse(uriPath);
        videoView.setVideoURI(uri);
        videoView.start();

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                videoView.start();
            }
        });
    }

    /**
     * Both fields must be non-empty after trimming; the trimmed username is remembered for the
     * next dialog. The untrimmed field texts are passed to ServerManager, and any exception shows
     * a generic credentials message.
     */
    public void onAuthenticateUser(View v) {
        EditText usernameVal = (EditText) this.inflatedView.findViewById(R.id.loginview_register_device_username);
        EditText passwordVal = (EditText) this.inflatedView.findViewById(R.id.loginview_register_device_password);
        String username = usernameVal.getText().toString().trim();
        String password = passwordVal.getText().toString().trim();
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            appPreferences.setStringPrefs("KEY_LAST_USER_EMAIL", username);
            try {
                this.sManager.userAuthentication(usernameVal.getText().toString(), passwordVal.getText().toString());
            } catch (Exception e) {
                startDialogBox("Username not local or wrong credentials");
            }
        } else {
            startDialogBox("Username and password cannot be empty");
        }

    }

    /**
     * Creates a ServerManager when onPause has cleared it; an empty language code falls back to
     * "EN".
     */
    public void loadTranslate(String language) throws ServerException {
        if (sManager == null) {
            sManager = new ServerManager(this);
        }
        if (!TextUtils.isEmpty(language)) {
            sManager.loadTranslate(language, "Translating application...");
        } else {
            sManager.loadTranslate("EN", "Translating application...");
        }
    }

    /**
     * Ends the task and every activity of this affinity, then terminates the process.
     */
    public void onCloseApplication(View v) {
        finishAndRemoveTask();
        finishAffinity();
        android.os.Process.killProcess(android.os.Process.myPid());
        finish();
        System.exit(0);

    }

    /**
     * Visibility rules: check-in mode shows check-in, quick code and the registration label;
     * check-out also needs the terminal's check-out setting. Photo station without check-in or
     * either replacement mode shows only the photo host button among these. Check-in without
     * photo, escort or either replacement mode hides the photo and host buttons. Other
     * combinations keep the layout's visibility for those two.
     */
    public void switchMode() {
        Button btnCheckIn = (Button) findViewById(R.id.btnCheckIn);
        Button btnQuickCode = (Button) findViewById(R.id.btnQuickCode);
        Button btnHost = (Button) findViewById(R.id.btnHost);
        Button btnCheckOut = (Button) findViewById(R.id.btnCheckOut);
        Button btnStartPhotoHost = (Button) findViewById(R.id.btnStartHostPhoto);
        TextView lblHomeScreenVisitorReg = (TextView) findViewById(R.id.txtWelcomeHomeScreenVisitorReg);
        boolean modeShowCheckInOptions = ApplicationSingelton.getInstance().isApplicationModeCheckIn(this.getApplicationContext());
        boolean modeTemp = ApplicationSingelton.getInstance().isApplicationModeTemporaryCardReplacement(this.getApplicationContext());
        boolean modeNew = ApplicationSingelton.getInstance().isApplicationModeCardReplacement(this.getApplicationContext());
        boolean modePhoto = ApplicationSingelton.getInstance().isApplicationModePhotoStation(this.getApplicationContext());
        boolean modeEscort = VisitorWorkflowSingelton.getInstance().hasAnyWorkflowForceEscortEnabled(getApplicationContext());
        boolean enableCheckoutCheckin = ApplicationSingelton.getInstance().getFrontDesk(this.getApplicationContext()).getFrontDeskTerminalSettings().getTerminalCheckOutVisitor();


        if (modeShowCheckInOptions) {
            btnCheckIn.setVisibility(View.VISIBLE);
            btnQuickCode.setVisibility(View.VISIBLE);
            lblHomeScreenVisitorReg.setVisibility(View.VISIBLE);
        } else {
            btnCheckIn.setVisibility(View.GONE);
            btnQuickCode.setVisibility(View.GONE);
            lblHomeScreenVisitorReg.setVisibility(View.GONE);
        }
        if (modeShowCheckInOptions && (enableCheckoutCheckin)) {
            btnCheckOut.setVisibility(View.VISIBLE);
        } else {
            btnCheckOut.setVisibility(View.GONE);
        }
        if (modePhoto && !modeShowCheckInOptions && !(modeNew) && !(modeTemp)) {
            btnStartPhotoHost.setVisibility(View.VISIBLE);
            btnCheckIn.setVisibility(View.GONE);
            btnQuickCode.setVisibility(View.GONE);
            btnHost.setVisibility(View.GONE);
            btnCheckOut.setVisibility(View.GONE);
        }
        if (modeShowCheckInOptions && !(modePhoto) && !(modeEscort) && !(modeNew) && !(modeTemp)) {
            btnStartPhotoHost.setVisibility(View.GONE);
            btnHost.setVisibility(View.GONE);
        }
    }


    /**
     * Opens the temporary card replacement screen with FLAG_ACTIVITY_CLEAR_TOP.
     */
    public void changeToCardReplacementTemporaryActivity(String imagePath) {
        Intent intent = new Intent(getApplicationContext(), CardReplacementTemporaryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Results for other request codes are passed to the superclass unchanged.
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            Log.d(TAG, "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty results array counts as not granted. On a grant the camera source is created
        // with the autofocus and flash extras of the intent that launched this activity.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Camera permission granted - initialize the camera source");
            // We have permission, so create the camerasource
            boolean autoFocus = getIntent().getBooleanExtra(AutoFocus, false);
            boolean useFlash = getIntent().getBooleanExtra(UseFlash, false);
            createCameraSource(autoFocus, useFlash);
            return;
        }

        Log.e(TAG, "Permission not granted: results len = " + grantResults.length +
                " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

        // On refusal a dialog explains that the camera is required, and confirming it finishes
        // this activity.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Multitracker sample")
                .setMessage("This application cannot run because it does not have the camera permission.  The application will now exit.")
                .setPositiveButton(R.string.ok, listener)
                .show();
    }

    private static final String TAG = "Barcode-reader";

    // intent request code to handle updating play services if needed.
    private static final int RC_HANDLE_GMS = 9001;

    // permission request code for the camera permission
    private static final int RC_HANDLE_CAMERA_PERM = PermissionRequestor.REQUEST_CAMERA;

    /**
     * Creates the camera source for the QR code detector.
     */
    private void createCameraSource(boolean autoFocus, boolean useFlash) {

        // Builds the QR detector, which draws onto mGraphicOverlay, and wraps it in a camera
        // source for the camera id configured for the QR reader.
        MultiDetector detector = DalnovexMultiDetector.getMultiDetectorQrCodeReader(this, mGraphicOverlay);

        if (!detector.isOperational()) {
            // Note: The first time that an app using the barcode or face API is installed on a
            // device, GMS will download a native libraries to the device in order to do detection.
            // Usually this completes before the app is run for the first time.  But if that
            // download has not yet completed, then the above call will not detect any barcodes
            // and/or faces.
            //
            // isOperational() can be used to check if the required native libraries are currently
            // available.  The detectors will automatically become operational once the library
            // downloads complete on device.
            Log.w(TAG, "Detector dependencies are not yet available.");

            // Check for low storage.  If there is low storage, the native library will not be
            // downloaded, so detection will not become operational.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver returns the current sticky low-storage broadcast, so a
            // non-null result means storage is low; this only warns, and the camera source is
            // still created.
            boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage) {
                Toast.makeText(this, "Face detector dependencies cannot be downloaded due to low device storage", Toast.LENGTH_LONG).show();
                Log.w(TAG, "Face detector dependencies cannot be downloaded due to low device storage");
            }
        }

        mCameraSource = DalnovexMultiDetector.getCameraSource(this, detector, ApplicationSingelton.getInstance().getQrCodeReader(this.getApplicationContext()).getCameraId());
    }

    //==============================================================================================
    // Camera Source Preview
    //==============================================================================================

    /**
     * Starts the camera source in the preview, if the camera source exists.
     */
    private void startCameraSource() throws SecurityException {

        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getApplicationContext());
        // Missing or outdated Play services only shows the platform error dialog; the method
        // continues and still tries to start the preview.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            dlg.show();
        }

        // If starting the preview fails, the camera source is released and cleared so later code
        // sees no source.
        if (mCameraSource != null) {
            try {
                mPreview.start(mCameraSource, mGraphicOverlay);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    @Override
    public void onBarcodeDetected(final Barcode barcode) {
        Log.i(TAG, "onBarcodeDetected.");
        // Only QR-format codes are handled. The 2000 ms throttle is measured from the last QR code
        // that passed it. Example: accepted at 5,000 ms, a code at 6,500 ms is dropped without
        // moving the timestamp, and one at 7,100 ms passes because 2,100 ≥ 2,000.
        if (barcode.format == Barcode.QR_CODE) {
            if (SystemClock.elapsedRealtime() - mLastBarcodeTime < 2000) {
                return;
            }
            mLastBarcodeTime = SystemClock.elapsedRealtime();
            // Nothing is sent while ServerManager reports a request in progress; a code must also
            // have a trimmed length of 6 or 64, as in loadQrCodeFromServer.
            if (!sManager.isProcessing()) {
                String code = barcode.rawValue;
                if (!TextUtils.isEmpty(code) && (code.trim().length() == 6 || code.trim().length() == 64)) {
                    if (toneGen == null) {
                        toneGen = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
                    }
                    // Plays a 150 ms beep on the music stream at volume 100 to confirm the scan
                    // before the request is posted.
                    toneGen.startTone(ToneGenerator.TONE_CDMA_PIP, 150);
                    // The request is posted to the UI thread, and the progress message is taken
                    // from the translation cache, falling back to the English text.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final String finalCode = barcode.rawValue;
                            try {
                                String message = TranslateCache.getInstance().get("msgAnalysingQrCode", "Analysing provided code");
                                sManager.loadQrCode(finalCode, message);
                            } catch (ServerException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                }


            }

        }
    }


    /**
     * Decodes an image file downsampled toward a target size and, when needed, scales it so it
     * fits inside that size. The first decode only reads the dimensions into options.outWidth and
     * outHeight.
     */
    public static Bitmap fileToBitmap(String pathName, int targetWidth, int targetHeight) {
        long totalPixels = targetWidth * targetHeight;
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);
        long pixelCount = options.outWidth * options.outHeight;
        // Picks the sample size from the source pixel count: below the target area it uses 1,
        // below four times the target area it uses 2, otherwise 4.
        if (pixelCount < totalPixels) {
            options.inSampleSize = 1;
        } else if (pixelCount < (totalPixels * 2 * 2)) {
            options.inSampleSize = 2;
        } else {
            options.inSampleSize = 4;
        }


        Matrix matrix = new Matrix();
        float bitmapWidth = options.outWidth;
        float bitmapHeight = options.outHeight;
        // The fit ratio is computed from the original dimensions; the smaller of the width and
        // height ratios keeps the aspect ratio.
        float scalingFactor = Math.min(targetWidth / bitmapWidth, targetHeight / bitmapHeight); // option to reduce the size
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(pathName, options);
        if (bitmap != null && scalingFactor < 1) { // only scale down
            //scale the bitmap
            float metrix = scalingFactor * options.inSampleSize;
            matrix.postScale(metrix, metrix);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        }
        return bitmap;
    }
}
