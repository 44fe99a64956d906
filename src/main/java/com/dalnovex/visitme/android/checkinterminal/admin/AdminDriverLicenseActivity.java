/*
 * Admin screen for the driver license reader settings, which also runs a live camera preview so
 * the admin can test the reader. onCreate fills the camera orientation and camera id spinners, and
 * onResume then copies the stored settings into the checkboxes and spinners through loadForm. The
 * back button runs saveForm, which writes the form back through ApplicationSingelton and returns
 * to DeviceTesting. The camera source in mCameraSource is built by createCameraSource, started by
 * startCameraSource, stopped in onPause and released in onDestroy. Barcode, face and OCR
 * detections arrive through the three listener interfaces.
 */
package com.dalnovex.visitme.android.checkinterminal.admin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.MultiDetector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.text.Text;
import com.google.android.gms.vision.text.TextBlock;
import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.apphelper.Errormessage;
import com.dalnovex.visitme.android.checkinterminal.apphelper.PermissionRequestor;
import com.dalnovex.visitme.android.checkinterminal.models.SettingsDriverLicenseReader;
import com.dalnovex.visitme.android.checkinterminal.multireader.GraphicOverlay;
import com.dalnovex.visitme.android.checkinterminal.multireader.DalnovexMultiDetector;
import com.dalnovex.visitme.android.checkinterminal.multireader.barcode.BarcodeGraphicTracker;
import com.dalnovex.visitme.android.checkinterminal.multireader.camera.CameraSource;
import com.dalnovex.visitme.android.checkinterminal.multireader.camera.CameraSourcePreview;
import com.dalnovex.visitme.android.checkinterminal.multireader.face.FaceGraphicTracker;
import com.dalnovex.visitme.android.checkinterminal.multireader.ocr.OcrGraphicTracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AdminDriverLicenseActivity extends Activity implements BarcodeGraphicTracker.BarcodeUpdateListener, FaceGraphicTracker.FaceUpdateListener, OcrGraphicTracker.OcrUpdateListenere {

    /**
     * Log tag shared by all log calls in this activity.
     */
    private static final String TAG = "driver-license-reader";

    // permission request codes need to be < 256
    private static final int RC_HANDLE_CAMERA_PERM = PermissionRequestor.REQUEST_CAMERA;
    /**
     * Request code handed to the Play services error dialog in startCameraSource.
     */
    private static final int RC_HANDLE_GMS = 9001;
    /**
     * Null until createCameraSource runs, and set back to null when the preview fails to start;
     * onDestroy releases it only when it is non-null.
     */
    private CameraSource mCameraSource;
    private CameraSourcePreview mPreview;
    private GraphicOverlay mGraphicOverlay;
    private TextView txtDriverLicenseContent;
    private Activity activity;


    /**
     * Text view where showErrorDialogBox writes error text.
     */
    TextView error;

    /**
     * The adapters are kept as fields so that loadForm can turn stored values back into spinner
     * positions with getPosition.
     */
    ArrayAdapter<String> spinnerArrayAdapterCameraId;
    ArrayAdapter<String> spinnerArrayAdapterCameraOrientations;

    /**
     * Initializes the UI and fills the camera orientation and camera id spinners.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.admin_driver_license);
        error = (TextView) findViewById(R.id.txtError);
        activity = this;
        mPreview = (CameraSourcePreview) findViewById(R.id.prev_driver_license);
        mGraphicOverlay = (GraphicOverlay) findViewById(R.id.graphicOverlayDriverLicense);
        txtDriverLicenseContent = (TextView) findViewById(R.id.txtDriverLicenseContent);

        Spinner spinnerCameraOrientations = (Spinner) findViewById(R.id.spinner_admin_driver_license_camera_orientation);
        // Orientation entries come from SettingsDriverLicenseReader, and loadForm later looks up
        // the stored rotation string among them.
        List<String> spinnerArrayCameraOrientations = SettingsDriverLicenseReader.getCameraOrientations();
        spinnerArrayAdapterCameraOrientations = new ArrayAdapter<String>(
                this, R.layout.spinner_item, spinnerArrayCameraOrientations);
        spinnerArrayAdapterCameraOrientations.setDropDownViewResource(R.layout.spinner_item);
        spinnerCameraOrientations.setAdapter(spinnerArrayAdapterCameraOrientations);

        // Camera ids are the strings "0" up to count minus one, so a count of 2 gives "0" and "1";
        // saveForm parses the selected one with Integer.valueOf, and loadForm matches the stored
        // id after turning it into a string.
        int camCount = CameraSource.getRequestedCamerasCount();
        List<String> spinnerArrayCameraId = new ArrayList<String>();
        for (int i=0; i< camCount; i++)
        {
            spinnerArrayCameraId.add("" +i);
        }
        Spinner spinnerCameraId = (Spinner) findViewById(R.id.spinner_admin_driver_license_camera_id);
        spinnerArrayAdapterCameraId = new ArrayAdapter<String>(
                this, R.layout.spinner_item, spinnerArrayCameraId);
        spinnerArrayAdapterCameraId.setDropDownViewResource(R.layout.spinner_item);
        spinnerCameraId.setAdapter(spinnerArrayAdapterCameraId);

    }
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Restarts the camera.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The form is loaded before the camera is set up, so the widgets show the stored settings
        // on every resume, not only on the first.
        loadForm(this);
        // With permission granted, the source is built with autofocus on and flash off; otherwise
        // permission is requested and onRequestPermissionsResult builds the source once it is
        // granted.
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (rc == PackageManager.PERMISSION_GRANTED) {
            createCameraSource(true, false);
        } else {
            PermissionRequestor.requestCameraPermission(this);
        }

        // Runs on both branches; startCameraSource does nothing while mCameraSource is still null.
        startCameraSource();
    }
    /**
     * Stops the camera.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Only the preview is stopped here, so the camera source object stays and can be started
        // again on resume.
        mPreview.stop();
    }

    /**
     * Releases the resources associated with the camera source, the associated detector, and the
     * rest of the processing pipeline.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCameraSource != null) {
            mCameraSource.release();
        }
    }

    public void switchActivity(View view)
    {
        // Only the back button is handled; any other sender id does nothing.
        int idOfSender = view.getId();
        if (idOfSender == R.id.btn_admin_driver_license_back)
        {
            saveForm();
        }
    }

    // Onclick events
    public void onCheckboxClicked(View view) {
        // Is the view now checked?
        boolean checked = ((CheckBox) view).isChecked();
        // Only the activation checkbox is handled, and it enables or disables the dependent
        // controls to match its new state.
        int idOfSender = view.getId();
        // activateUiElements
        if (idOfSender == R.id.chk_admin_driver_license_activate)
        {
            if (checked)
                activateUiElements(true);
            else
                activateUiElements(false);
        }
    }

    public void showErrorDialogBox(String error_code)
    {
        // The code is turned into text through Errormessage and shown in the error text view, not
        // in a dialog.
        Errormessage er_msg = new Errormessage(error_code, getApplicationContext());
        error.setText(er_msg.get_errorText());
    }


    /**
     * Switches both checkboxes and both spinners together, while the activation checkbox stays
     * enabled so the admin can turn the reader back on.
     */
    public void activateUiElements(boolean newActivityValue)
    {
        Spinner spinnerCameraOrientations = (Spinner) findViewById(R.id.spinner_admin_driver_license_camera_orientation);
        CheckBox chk_admin_show_camera_preview = (CheckBox) findViewById(R.id.chk_admin_show_camera_preview);
        CheckBox chk_admin_visualisation = (CheckBox) findViewById(R.id.chk_admin_visualisation_activate);
        chk_admin_show_camera_preview.setEnabled(newActivityValue);
        chk_admin_visualisation.setEnabled(newActivityValue);
        spinnerCameraOrientations.setEnabled(newActivityValue);
        spinnerCameraOrientations.setClickable(newActivityValue);
        // camera id
        Spinner spinnerCameraId = (Spinner) findViewById(R.id.spinner_admin_driver_license_camera_id);
        spinnerCameraId.setEnabled(newActivityValue);
        spinnerCameraId.setClickable(newActivityValue);

    }
    private void saveForm()
    {
        CheckBox chkActivateDriverLicenseReader= (CheckBox) findViewById(R.id.chk_admin_driver_license_activate);
        CheckBox chkAdminVisualisation= (CheckBox) findViewById(R.id.chk_admin_visualisation_activate);
        CheckBox chkAdminCameraPreview= (CheckBox) findViewById(R.id.chk_admin_show_camera_preview);

        // Widget state is read in a different order from the constructor arguments below, which
        // take active, orientation, camera id, visualisation and then preview.
        boolean active = chkActivateDriverLicenseReader.isChecked();
        boolean showCameraPreview = chkAdminCameraPreview.isChecked();
        boolean showVisualisation = chkAdminVisualisation.isChecked();

        Spinner spinnerCameraOrientation = (Spinner) findViewById(R.id.spinner_admin_driver_license_camera_orientation);
        String cameraOrientation = spinnerCameraOrientation.getSelectedItem().toString();

        Spinner spinnerCameraId = (Spinner) findViewById(R.id.spinner_admin_driver_license_camera_id);
        String cameraId = spinnerCameraId.getSelectedItem().toString();

        // The camera id goes from the spinner string to an int, so "1" is stored as 1.
        SettingsDriverLicenseReader settingsDriverLicenseReader = new SettingsDriverLicenseReader(active, cameraOrientation, Integer.valueOf(cameraId), showVisualisation, showCameraPreview);
        ApplicationSingelton.getInstance().setDriverLicenseReaderSettings(settingsDriverLicenseReader, this);

        // Navigation happens only after the settings have been handed to the singleton.
        goBack();

    }
    private void loadForm(Context context)
    {
        SettingsDriverLicenseReader settingsDriverLicenseReader = ApplicationSingelton.getInstance().getDriverLicenseReaderSettings(this);

        CheckBox chk_admin_driver_license_activate = (CheckBox) findViewById(R.id.chk_admin_driver_license_activate);
        CheckBox chkAdminCameraPreview= (CheckBox) findViewById(R.id.chk_admin_show_camera_preview);
        CheckBox chkAdminVisualisation= (CheckBox) findViewById(R.id.chk_admin_visualisation_activate);

        chk_admin_driver_license_activate.setChecked(settingsDriverLicenseReader.isActive());
        chkAdminCameraPreview.setChecked(settingsDriverLicenseReader.isShowCameraPreview());
        chkAdminVisualisation.setChecked(settingsDriverLicenseReader.isShowVisualisation());

        Spinner spinnerCameraOrientation = (Spinner) findViewById(R.id.spinner_admin_driver_license_camera_orientation);
        // The stored rotation string is matched against the adapter entries to find its index.
        int spinnerPosition = spinnerArrayAdapterCameraOrientations.getPosition(settingsDriverLicenseReader.getCameraRotation());
        spinnerCameraOrientation.setSelection(spinnerPosition);

        Spinner spinnerCameraId = (Spinner) findViewById(R.id.spinner_admin_driver_license_camera_id);
        // The stored id is turned back into a string before the lookup, so id 1 becomes "1" and
        // selects position 1.
        int spinnerPositionCamerId = spinnerArrayAdapterCameraId.getPosition(settingsDriverLicenseReader.getCameraId() + "");
        spinnerCameraId.setSelection(spinnerPositionCamerId);

        // The enabled state follows the stored active flag, the same way as a click on the
        // activation checkbox.
        activateUiElements(settingsDriverLicenseReader.isActive());
    }

    private void goBack()
    {
        Context context = getApplicationContext();
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing DeviceTesting in the task to the front and
        // clears the activities above it, instead of stacking a new copy.
        Intent intent = new Intent(context, DeviceTesting.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);;
        startActivity(intent);
    }

    public void startDialogBox(String inMessage)
    {
        final String message = inMessage;
        // Plain info dialog; the OK listener is empty because the dialog dismisses itself when the
        // button is pressed.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("InfoBox")
                .setMessage(message)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }

                        }
                )
                .show();
    }

    private void createCameraSource(boolean autoFocus, boolean useFlash) {
        // Create the multi detector
        MultiDetector multiDetector = DalnovexMultiDetector.getMultiDetector(this, mGraphicOverlay, ApplicationSingelton.getInstance().getDriverLicenseReaderSettings(this).isShowVisualisation(), true, true, true, true);

        // Check if dependencies are available
        if (!multiDetector.isOperational()) {
            // Note: The first time that an app using face API is installed on a device, GMS will
            // download a native library to the device in order to do detection.  Usually this
            // completes before the app is run for the first time.  But if that download has not yet
            // completed, then the above call will not detect any faces.
            //
            // isOperational() can be used to check if the required native library is currently
            // available.  The detector will automatically become operational once the library
            // download completes on device.
            Log.w(TAG, "Detector dependencies are not yet available.");

            // Check for low storage.  If there is low storage, the native library will not be
            // downloaded, so detection will not become operational.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering with a null receiver only returns the current sticky low-storage
            // broadcast, and a non-null result means the device is low on storage at this moment.
            boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;
            if (hasLowStorage) {
                Toast.makeText(this, "Face detector dependencies cannot be downloaded due to low device storage", Toast.LENGTH_LONG).show();
                Log.w(TAG, "Face detector dependencies cannot be downloaded due to low device storage");
            }
        }

        // The source is built even when the detector is not yet operational, because the detector
        // starts working on its own once its library becomes available. Camera id and rotation
        // come from the stored settings.
        mCameraSource = DalnovexMultiDetector.getCameraSource(this, multiDetector, ApplicationSingelton.getInstance().getDriverLicenseReaderSettings(this).getCameraId(), ApplicationSingelton.getInstance().getDriverLicenseReaderSettings(this).getCameraRotationValue());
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes are passed to the superclass unchanged.
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            Log.d(TAG, "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty result array means the request was cancelled, and it is treated the same as a
        // denial.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Camera permission granted - initialize the camera source");
            // we have permission, so create the camera source
            createCameraSource(true, false);
            return;
        }

        Log.e(TAG, "Permission not granted: results len = " + grantResults.length + " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Pressing OK on the denial dialog closes this activity.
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
     * Starts or restarts the camera source, if it exists.
     */
    private void startCameraSource() throws SecurityException {
        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        // When Play services is unavailable, its error dialog is shown, but the method still goes
        // on to start the preview.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            dlg.show();
        }

        if (mCameraSource != null) {
            try {
                // Starting the preview can throw IOException; the source is then released and set
                // to null, so later starts skip it until createCameraSource runs again.
                mPreview.start(mCameraSource, mGraphicOverlay);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    @Override
    public void onBarcodeDetected(final com.google.android.gms.vision.barcode.Barcode barcode) {
        // Detections arrive on the detector's thread; the toast and the text belong to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // showBarcode touches the toast and the text view, so it runs on the UI thread.
                showBarcode(barcode);
            }
        });
    }

    private void showBarcode(final com.google.android.gms.vision.barcode.Barcode barcode) {
        Log.i(TAG, "onBarcodeDetected.");
        // QR codes beep and show their raw value in a toast; PDF417 codes that parse as driver
        // licenses fill the text view; all other barcodes are ignored.
        if (barcode.format == Barcode.QR_CODE)
        {
            // ToneGenerator takes a volume from 0 to 100 and a tone length in milliseconds, so
            // this plays a full-volume pip for 150 ms.
            new ToneGenerator(AudioManager.STREAM_MUSIC, 100).startTone(ToneGenerator.TONE_CDMA_PIP,
                    150);
            Toast.makeText(this, barcode.rawValue, Toast.LENGTH_LONG).show();
        }else if (barcode.format == Barcode.PDF417 && barcode.valueFormat == Barcode.DRIVER_LICENSE)
        {
            new ToneGenerator(AudioManager.STREAM_MUSIC, 100).startTone(ToneGenerator.TONE_CDMA_PIP,
                    150);
            // Builds three lines, for example "First name : A", "Last name : B" and "birth date :
            // C", each ending in a newline, and replaces the text view's previous content with
            // them.
            String content = "";
            content += "First name : " + barcode.driverLicense.firstName + "\n";
            content += "Last name : " + barcode.driverLicense.lastName + "\n";
            content += "birth date : " + barcode.driverLicense.birthDate + "\n";

            txtDriverLicenseContent.setText(content);
        }
    }

    @Override
    public void onFaceDetected(Face face) {
        // Face detections are only logged.
        Log.w(TAG, "onFaceDetected.");

    }

    @Override
    public void onOcrDetected(TextBlock textBlock)
    {
        Log.w(TAG, "onOcrDetected.");
        // Each component value of the text block is printed to standard output with no separator
        // between the values.
        List<? extends Text> textComponents = textBlock.getComponents();
        for(Text currentText : textComponents) {
            String textFromComponent = currentText.getValue();
            System.out.print(textFromComponent);
        }
    }
}
