/*
 * Lets a visitor enter a quick check-in code, either typed into a PIN field or read by a QR
 * reader, and sends it to ServerManager.loadQrCode. On each resume the screen clears earlier
 * visitor workflow data and sets up input from the configured QR reader. A reader type starting
 * with "DALNOVEX" uses QrCodeReaderManager over a serial port; any other type builds a camera
 * source whose detector calls onBarcodeDetected. Typed and scanned codes are sent only when their
 * trimmed length is 6 or 64. changeToNextQuickCheckInWorkflow and activateQrCodeReading are public
 * hooks that move on to the quick workflow or re-arm reading. onPause releases the serial port and
 * the camera, and onDestroy also releases the tone generator.
 */
package com.dalnovex.visitme.android.checkinterminal.visit;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.MultiDetector;
import com.google.android.gms.vision.barcode.Barcode;
import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.apphelper.AndroidBug5497Workaround;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.apphelper.Base64Helper;
import com.dalnovex.visitme.android.checkinterminal.apphelper.HeaderBuilder;
import com.dalnovex.visitme.android.checkinterminal.apphelper.PermissionRequestor;
import com.dalnovex.visitme.android.checkinterminal.apphelper.cache.TranslateCache;
import com.dalnovex.visitme.android.checkinterminal.components.ComponentType;
import com.dalnovex.visitme.android.checkinterminal.components.PinEntryEditText;
import com.dalnovex.visitme.android.checkinterminal.multireader.GraphicOverlay;
import com.dalnovex.visitme.android.checkinterminal.multireader.DalnovexMultiDetector;
import com.dalnovex.visitme.android.checkinterminal.multireader.barcode.BarcodeGraphicTracker;
import com.dalnovex.visitme.android.checkinterminal.multireader.camera.CameraSource;
import com.dalnovex.visitme.android.checkinterminal.multireader.camera.CameraSourcePreview;
import com.dalnovex.visitme.android.checkinterminal.services.QrCodeReaderManager;
import com.dalnovex.visitme.android.checkinterminal.services.ServerException;
import com.dalnovex.visitme.android.checkinterminal.services.ServerManager;
import com.dalnovex.visitme.android.checkinterminal.services.db.DatabaseHandler;
import com.dalnovex.visitme.android.checkinterminal.workflow.VisitorDataWorkflowSingeltonPref;
import com.dalnovex.visitme.android.checkinterminal.workflow.VisitorWorkflowSingelton;
import com.dalnovex.visitme.android.checkinterminal.workflow.WorkflowActivity;

import java.io.IOException;

/**
 * As a BarcodeUpdateListener, this activity gets each barcode that the camera detector pipeline
 * reports.
 */
public class VisitQuickCodeActivity extends WorkflowActivity implements BarcodeGraphicTracker.BarcodeUpdateListener {
    /**
     * Holds this activity so that the anonymous TextWatcher and the barcode callback can reach it.
     */
    private Activity activity;
    /**
     * Created anew by initVariables on every resume and set to null in onPause, so it is only set
     * between those two calls.
     */
    private ServerManager sManager;
    /**
     * Reads codes from the serial reader; onPause closes its port and drops it, and
     * activateQrCodeReading creates a new one when needed.
     */
    private QrCodeReaderManager qrCodeReadingManager;
    /**
     * A second instance, used only to activate the serial reader in onResume and to deactivate it
     * before leaving the screen.
     */
    private QrCodeReaderManager qrCodeConfigureManager;
    /**
     * Set only by createCameraSource, so it stays null until camera permission is granted and
     * again after a failed start or a pause.
     */
    private CameraSource mCameraSource;
    private CameraSourcePreview mPreview;
    private GraphicOverlay mGraphicOverlay;
    /**
     * elapsedRealtime in milliseconds of the last QR code that passed the throttle; 0 at start, so
     * the first scan after boot time passes.
     */
    private long mLastBarcodeTime = 0;
    /**
     * Created on the first valid scan and released only in onDestroy, so it outlives pauses.
     */
    private ToneGenerator toneGenerator;
    // intent request code to handle updating play services if needed.
    private static final int RC_HANDLE_GMS = 9001;
    // permission request codes need to be < 256
    private static final int RC_HANDLE_CAMERA_PERM = PermissionRequestor.REQUEST_CAMERA;
    /**
     * Log tag shared by the camera and permission messages.
     */
    private static final String TAG = "Barcode-reader";
    // constants used to pass extra data in the intent
    public static final String AutoFocus = "AutoFocus";
    public static final String UseFlash = "UseFlash";

    /**
     * Found again on each resume; a null value here marks the first call of initVariables.
     */
    private PinEntryEditText txtPinEntry;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // enableNextButton must run after setContentView because it looks up the button by id;
        // Next starts out disabled.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.visit_quick_code);
        transFormComponents();
        enableNextButton(false);
    }

    public void transFormComponents() {
        // Registers this screen as the current UI and then themes each view by id, key and
        // component type.
        ApplicationSingelton.getInstance().setCurrentUI(this.getClass().getSimpleName(), this.getApplicationContext());
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.background, "background", ComponentType.BACKGROUND);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.lblKioskScanQuickCode, "lblKioskScanQuickCode", ComponentType.TEXT_VIEW_TOP);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnQuickCodeNext, "btnNext", ComponentType.BUTTON_NEXT);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnQuickCodeCancel, "btnCancel", ComponentType.BUTTON_CANCEL);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnQuickCodeBack, "btnBack", ComponentType.BUTTON_BACK);
    }

    /**
     * Runs on every resume, so views and the ServerManager are looked up or created again each
     * time.
     */
    public void initVariables() {
        sManager = new ServerManager(this);
        activity = this;
        mPreview = (CameraSourcePreview) findViewById(R.id.prev_visit_quick_code);
        mGraphicOverlay = (GraphicOverlay) findViewById(R.id.graphicOverlay);
        // Only the first call finds txtPinEntry null, so the TextWatcher is added once even though
        // this method runs on every resume.
        boolean addPinWatcher = txtPinEntry == null;
        txtPinEntry = (PinEntryEditText) findViewById(R.id.pin_visit_quick_code_number);

        // Color.parseColor throws IllegalArgumentException if the configured font color cannot be
        // parsed.
        String color = ApplicationSingelton.getInstance().getFrontDesk(getApplicationContext()).getFrontDeskTerminalSettings().getFontColor();
        txtPinEntry.setTextColor(Color.parseColor(color));
        if (addPinWatcher) txtPinEntry.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any length other than the maximum disables Next; with a maximum of 6, typing the
                // fifth digit keeps it disabled.
                if (s.toString().length() != txtPinEntry.getmMaxLength())
                    enableNextButton(false);

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The font color is applied again after every edit.
                final String color = ApplicationSingelton.getInstance().getFrontDesk(activity).getFrontDeskTerminalSettings().getFontColor();
                txtPinEntry.setTextColor(Color.parseColor(color));
                // a complete code is submitted right away
                if (s.toString().length() == txtPinEntry.getmMaxLength())
                    ((Button) findViewById(R.id.btnQuickCodeNext)).performClick();
            }
        });
    }

    @Override
    public void onResume() {
        // initVariables has to run before the reader setup, because createCameraSource needs
        // mGraphicOverlay and startCameraSource needs mPreview.
        super.onResume();
        hideToolbar();
        HeaderBuilder.buildHeader(this);
        AndroidBug5497Workaround.getInstance().assistActivity(this);
        initVariables();
        // Clears stored visitor data and the workflow's visit and host rows, so every visit
        // through this screen starts empty.
        VisitorDataWorkflowSingeltonPref.getInstance().resetData(getApplicationContext());
        new DatabaseHandler(this).deleteWorkflowDataVisitVisitorHosts();


        /// READER

        ImageView qrCodeImage = (ImageView) findViewById(R.id.imgQrCode);
        TextView lblScanQuickCode = (TextView) findViewById(R.id.lblKioskScanQuickCode);
        LinearLayout topLayout=(LinearLayout)findViewById(R.id.topLayout);
        // When a QR reader is active, its sample image and scan label are shown; otherwise only
        // typed entry is offered.
        if (ApplicationSingelton.getInstance().getQrCodeReader(getApplicationContext()).isActive()) {
            ApplicationSingelton.getInstance().changeThemeColor(this, R.id.lblKioskEnterQuickCode, "lblKioskEnterQuickCodeOr", ComponentType.TEXT_VIEW);
            String defaultQr = ApplicationSingelton.getInstance().getQrCodeBase64(getApplicationContext());
            if (!TextUtils.isEmpty(defaultQr)) {
                // Strips a data-URI prefix: for "data:image/png;base64,AAAA", indexOf gives 15 and
                // adding 7 gives 22, leaving "AAAA". Without the marker, indexOf returns -1 and
                // the first six characters are dropped.
                Bitmap mark = Base64Helper.base64ToBitmap(defaultQr.substring(defaultQr.indexOf("base64,")+7), getApplicationContext());
                qrCodeImage = ((ImageView) findViewById(R.id.imgQrCode));
                qrCodeImage.setImageBitmap(mark);
            }
            qrCodeImage.setVisibility(View.VISIBLE);
            // A type starting with "DALNOVEX" selects the serial reader and hides the camera area;
            // every other type scans with the camera.
            if (ApplicationSingelton.getInstance().getQrCodeReader(getApplicationContext()).getType().toUpperCase().startsWith("DALNOVEX"))
            {
                // Two managers are created: the reading one is used by activateQrCodeReading and
                // onPause, the configuring one turns the reader on and off.
                qrCodeReadingManager = new QrCodeReaderManager(this);
                qrCodeConfigureManager = new QrCodeReaderManager(this);
                // A failed activation is only printed, and the screen goes on with typed entry
                // still available.
                try { qrCodeConfigureManager.activateReader(); } catch (ServerException e) {e.printStackTrace(); }
                lblScanQuickCode.setVisibility(View.VISIBLE);
                // The serial reader needs no camera area, so the camera layout is hidden.
                topLayout.setVisibility(View.GONE);
            }
            else
            {
                ApplicationSingelton.getInstance().changeThemeColor(this, R.id.lblKioskScanQuickCode, "lblKioskScanQuickCodeCamera", ComponentType.TEXT_VIEW_TOP);
                // The int overload of setAlpha takes 0 to 255, so 50 makes the sample QR image
                // faint.
                qrCodeImage.setAlpha(50);
                int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
                // Without permission, the camera source is created later in
                // onRequestPermissionsResult, using the intent extras.
                if (rc == PackageManager.PERMISSION_GRANTED) { createCameraSource(true, false);}
                else { PermissionRequestor.requestCameraPermission(this); }

                // Runs in both cases; with no camera source yet, it only checks Play Services.
                startCameraSource();

                // With the preview turned off, the camera still runs, but its layout shrinks to
                // 1x1 pixel. This replaces the layout params with RelativeLayout ones, so
                // topLayout's parent has to be a RelativeLayout.
                if(!ApplicationSingelton.getInstance().getQrCodeReader(getApplicationContext()).showCameraPreview())
                {
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(1, 1);
                    topLayout.setLayoutParams(layoutParams);
                    topLayout.setVisibility(View.VISIBLE);
                }
                else
                    topLayout.setVisibility(View.VISIBLE);

            }
        } else {
            // With no reader active, the image, scan label and camera area are hidden.
            qrCodeImage.setVisibility(View.GONE);
            lblScanQuickCode.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);
            ApplicationSingelton.getInstance().changeThemeColor(this, R.id.lblKioskEnterQuickCode, "lblKioskEnterQuickCode", ComponentType.TEXT_VIEW_TOP);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The reader configuration is read again here instead of checking the field. The serial
        // port is closed and the manager dropped, and activateQrCodeReading creates a new one when
        // needed.
        if (ApplicationSingelton.getInstance().getQrCodeReader(getApplicationContext()).isActive() && ApplicationSingelton.getInstance().getQrCodeReader(getApplicationContext()).getType().toUpperCase().startsWith("DALNOVEX")) {
            qrCodeReadingManager.closeSerialPort();
            qrCodeReadingManager = null;
        }
        if (mPreview != null) {
            // A NullPointerException from release is swallowed so that stop and the nulling still
            // run.
            try {
                mPreview.release();
            } catch (NullPointerException ex) {
            }
            mPreview.stop();
            mPreview = null;
        }
        if (mCameraSource != null) {
            try {
                // Same order as for the preview: release, then stop, then null, so the next resume
                // builds a new source.
                mCameraSource.release();
            } catch (NullPointerException ex) {
            }
            mCameraSource.stop();
            mCameraSource = null;
        }

        // Cleared on pause; initVariables creates a new ServerManager on the next resume.
        if (sManager != null)
            sManager = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The tone generator is released only here.
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
        if (sManager != null)
            sManager = null;
        // After a normal onPause the preview and camera fields are already null, so these blocks
        // usually do nothing.
        if (mPreview != null) {
            try {
                mPreview.release();
            } catch (NullPointerException ex) {
            }
            mPreview.stop();
            mPreview = null;
        }
        if (mCameraSource != null) {
            try {
                mCameraSource.release();
            } catch (NullPointerException ex) {
            }
            mCameraSource.stop();
            mCameraSource = null;
        }
    }

    /**
     * An empty body ignores the back key, so the screen is left only through the Back or Cancel
     * buttons or by moving on in the workflow.
     */
    @Override
    public void onBackPressed() {
    }

    public void onButtonClick(View v) {
        switch (v.getId()) {
            case R.id.btnQuickCodeNext: {
                // Next disables itself first, and an empty code then does nothing more.
                enableNextButton(false);
                final String code = txtPinEntry.getText().toString();
                if (!TextUtils.isEmpty(code)) {
                    try {
                        loadQrCodeFromServer(code);
                    } catch (ServerException e) {e.printStackTrace();}
                }
            }
            break;
            // Back and Cancel both leave through backHome.
            case R.id.btnQuickCodeBack:
            case R.id.btnQuickCodeCancel:
                backHome();
                break;
        }
    }

    /**
     * Length is checked on the trimmed code, but the untrimmed code is sent. "123456" is sent,
     * while "12345" is dropped without any message. The progress text here is a fixed English
     * string, not looked up in TranslateCache.
     */
    public void loadQrCodeFromServer(String code) throws ServerException {
        if (!TextUtils.isEmpty(code)) {
            if (code.trim().length() == 6|| code.trim().length()==64) {
                sManager.loadQrCode(code, "Analysing provided code");
            }
        }
    }

    /**
     * For the serial reader this only deactivates it, and the next screen starts only when
     * changeToNextQuickCheckInWorkflowAfterDeactivateReader is called. Any other reader type moves
     * on at once.
     */
    public void changeToNextQuickCheckInWorkflow() {
        try {
            if (ApplicationSingelton.getInstance().getQrCodeReader(getApplicationContext()).isActive() && ApplicationSingelton.getInstance().getQrCodeReader(getApplicationContext()).getType().toUpperCase().startsWith("DALNOVEX"))
                qrCodeConfigureManager.deactivateReader(true);
            else
                changeToNextQuickCheckInWorkflowAfterDeactivateReader();

        } catch (ServerException e) {
            e.printStackTrace();
        }
    }

    public void changeToNextQuickCheckInWorkflowAfterDeactivateReader() {
        // The quick workflow singleton decides which activity comes next.
        final Intent intent = VisitorWorkflowSingelton.getInstance().startQuickWorkflow(getApplicationContext());
        startActivity(intent);
    }


    /**
     * Re-arms input: the serial path makes a new reading manager if onPause cleared it and starts
     * a read, while the camera path restarts the preview with the existing source.
     */
    public void activateQrCodeReading() {
        try {
            if (ApplicationSingelton.getInstance().getQrCodeReader(getApplicationContext()).isActive() && ApplicationSingelton.getInstance().getQrCodeReader(getApplicationContext()).getType().toUpperCase().startsWith("DALNOVEX")) {
                if (qrCodeReadingManager == null)
                    qrCodeReadingManager = new QrCodeReaderManager(this);
                qrCodeReadingManager.readQrCode();
            }
            else
            {
                startCameraSource();
            }
        } catch (ServerException e) {
            e.printStackTrace();
        }
    }

    /**
     * The theme is applied again after each change of the enabled state.
     */
    public void enableNextButton(boolean status) {
        Button btnNext = ((Button) findViewById(R.id.btnQuickCodeNext));
        btnNext.setEnabled(status);
        btnNext.setClickable(status);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnQuickCodeNext, "btnNext", ComponentType.BUTTON_NEXT);
    }


    /**
     * Creates the camera source for the QR code detector.
     */
    private void createCameraSource(boolean autoFocus, boolean useFlash) {
        // The detector draws into mGraphicOverlay, so initVariables must have run first.
        MultiDetector multiDetectorQrCodeReader = DalnovexMultiDetector.getMultiDetectorQrCodeReader(this, mGraphicOverlay);

        // Check if the detector is available.
        if (!multiDetectorQrCodeReader.isOperational()) {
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
            // registerReceiver with a null receiver returns the current sticky broadcast, so a
            // non-null result means the device is low on storage.
            boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage) {
                Toast.makeText(this, "Face detector dependencies cannot be downloaded due to low device storage", Toast.LENGTH_LONG).show();
                Log.w(TAG, "Face detector dependencies cannot be downloaded due to low device storage");
            }
        }
        // The camera source is built even when the detector is not yet operational, using the
        // camera id from the reader configuration.
        mCameraSource = DalnovexMultiDetector.getCameraSource(this, multiDetectorQrCodeReader, ApplicationSingelton.getInstance().getQrCodeReader(getApplicationContext()).getCameraId());
    }

    /**
     * Callback for the result from requesting permissions. This method
     * is invoked for every call on {@link #requestPermissions(String[], int)}.
     * <p>
     * <strong>Note:</strong> It is possible that the permissions request interaction
     * with the user is interrupted. In this case you will receive empty permissions
     * and results arrays which should be treated as a cancellation.
     * </p>
     *
     * @param requestCode  The request code passed in {@link #requestPermissions(String[], int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     * @see #requestPermissions(String[], int)
     */

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Other request codes are passed on to the superclass.
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            Log.d(TAG, "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty result array, as from a cancelled request, counts as a denial and leads to the
        // exit dialog below.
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

        // On denial, OK finishes this activity.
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

    /**
     * Starts the camera source, if it exists.
     */
    private void startCameraSource() throws SecurityException {
        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getApplicationContext());
        // A missing or outdated Play Services shows its error dialog, but the code still tries to
        // start the camera.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            dlg.show();
        }

        // Nothing happens without a source. On IOException the source is released and set to null,
        // so later calls skip it until createCameraSource runs again.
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

    /**
     * Listener for barcode handler.
     */
    @Override
    public void onBarcodeDetected(final Barcode barcode) {

        Log.i(TAG, "onBarcodeDetected.");


        // Only QR codes are handled; other barcode formats are ignored.
        if (barcode.format == Barcode.QR_CODE) {
            /**
             * Prevent the qrCode check too often
             */
            if ((SystemClock.elapsedRealtime() - mLastBarcodeTime) < 2000) {
                return;
            }
            // The timestamp is updated before the processing and length checks, so a rejected code
            // also starts a new two-second window.
            mLastBarcodeTime = SystemClock.elapsedRealtime();
            // Scans are ignored while a server request is running.
            if (!sManager.isProcessing()) {
                String code = barcode.rawValue;
                if (!TextUtils.isEmpty(code)) {
                    code = code.trim();
                    // Same 6-or-64 rule as typed codes. The beep plays for 150 ms at volume 100 on
                    // the music stream.
                    if (code.length() == 6 || code.length()==64) {
                        if (toneGenerator == null)
                            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
                        toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 150);
                        // The server call is posted to the UI thread. It sends the untrimmed
                        // rawValue again, not the trimmed code that was checked.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String code = barcode.rawValue;
                                try {
                                    // The progress text is looked up in TranslateCache, with an
                                    // English fallback.
                                    final String msg = TranslateCache.getInstance().get("msgAnalysingQrCode", "Analysing provided code");
                                    sManager.loadQrCode(code, msg);
                                } catch (ServerException e) {e.printStackTrace();}

                            }
                        });
                    }
                }
            }
        }
    }
}
