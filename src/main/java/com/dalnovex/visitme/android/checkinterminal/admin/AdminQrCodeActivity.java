/*
 * Provides an admin screen for setting up and testing the QR code reader. onCreate fills the type
 * spinner from the settings model and the camera spinner with indexes. onResume copies the stored
 * settings into the widgets and creates two reader managers, and onPause closes both serial ports
 * and drops them. One manager reads codes in debug mode and the other sends configuration commands
 * such as activation and light switching. The public methods showQrReaderResonse and showToast
 * append reader output as hex, colour marker sequences, show an ASCII rendering and flag one exact
 * message, while saveForm writes the settings back to the application singleton.
 */
package com.dalnovex.visitme.android.checkinterminal.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnovex.visitme.android.checkinterminal.LoginActivity;
import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.apphelper.Errormessage;
import com.dalnovex.visitme.android.checkinterminal.apphelper.PermissionRequestor;
import com.dalnovex.visitme.android.checkinterminal.apphelper.DalnovexSmartConverter;
import com.dalnovex.visitme.android.checkinterminal.models.SettingsQrCodeReader;
import com.dalnovex.visitme.android.checkinterminal.multireader.camera.CameraSource;
import com.dalnovex.visitme.android.checkinterminal.services.QrCodeReaderManager;
import com.dalnovex.visitme.android.checkinterminal.services.ServerException;

import java.util.ArrayList;

public class AdminQrCodeActivity extends Activity {

    /**
     * Adapter over the reader type names; onResume looks up the saved type's position in it.
     */
    ArrayAdapter<String> spinnerArrayAdapter;
    /**
     * Inline error view that showErrorDialogBox fills.
     */
    TextView error;
    /**
     * Adapter over camera indexes stored as strings from "0" to count-1.
     */
    ArrayAdapter<String> spinnerArrayAdapterCameraId;
    /**
     * Used for test reading; a start click replaces it with a new instance, and onPause releases
     * it.
     */
    private QrCodeReaderManager qrCodeReadingManager;
    /**
     * Used for configuration commands; it is null between onPause and onResume, so the
     * configuration buttons rely on onResume having created it.
     */
    private QrCodeReaderManager qrCodeConfigureManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.admin_qr_code);
        error = (TextView) findViewById(R.id.txtError);

        Spinner spinnerType = (Spinner) findViewById(R.id.spinner_admin_qr_reader_type);
        ArrayList<String> defaultQrCodeTypes = SettingsQrCodeReader.getQrCodeTypes();
        spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, defaultQrCodeTypes);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
        spinnerType.setAdapter(spinnerArrayAdapter);

        // Camera ids are list positions written as text, e.g. a count of 2 gives "0" and "1".
        // onResume can then find a saved id by its text, and saveForm can parse it back with
        // Integer.valueOf; a count of 0 leaves the spinner empty.
        int cameraCount = CameraSource.getRequestedCamerasCount();
        ArrayList<String> cameraIdList = new ArrayList<>();
        for (int i = 0; i < cameraCount; i++) {
            cameraIdList.add("" + i);
        }

        Spinner spinnerCameraId = (Spinner) findViewById(R.id.spinner_admin_qr_camera_id);
        spinnerArrayAdapterCameraId = new ArrayAdapter<String>(this, R.layout.spinner_item, cameraIdList);
        spinnerArrayAdapterCameraId.setDropDownViewResource(R.layout.spinner_item);
        spinnerCameraId.setAdapter(spinnerArrayAdapterCameraId);

        // Visibility follows the selected type, including the selection that onResume sets from
        // the stored settings.
        spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedType = parent.getItemAtPosition(position).toString();
                LinearLayout kioskReaderLayout = (LinearLayout) findViewById(R.id.linearLayoutQrTesting);
                Spinner spinnerCameraId = (Spinner) findViewById(R.id.spinner_admin_qr_camera_id);
                TextView cameraIdTxt = (TextView) findViewById(R.id.txtAdminQrCameraId);
                CheckBox showCameraPreview = (CheckBox) findViewById(R.id.chk_admin_qr_show_camera_preview);
                CheckBox cameraPremission = (CheckBox) findViewById(R.id.chk_admin_qr_camera_premission);
                // Camera controls are hidden first so each case only turns on what it needs; an
                // unmatched type leaves them hidden and leaves the testing layout as it was.
                spinnerCameraId.setVisibility(View.GONE);
                cameraIdTxt.setVisibility(View.GONE);
                showCameraPreview.setVisibility(View.GONE);
                cameraPremission.setVisibility(View.GONE);
                switch (selectedType) {
                    case "DALNOVEX Kiosk READER":
                        kioskReaderLayout.setVisibility(View.VISIBLE);
                        break;
                    case "CAMERA READER":
                        kioskReaderLayout.setVisibility(View.GONE);
                        spinnerCameraId.setVisibility(View.VISIBLE);
                        cameraIdTxt.setVisibility(View.VISIBLE);
                        showCameraPreview.setVisibility(View.VISIBLE);
                        cameraPremission.setVisibility(View.VISIBLE);
                        break;
                    default:
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Widgets are refreshed from stored settings on every resume, which overwrites any edits
        // that were not saved before leaving.
        SettingsQrCodeReader settingQrCodeReader = ApplicationSingelton.getInstance().getQrCodeReader(this);
        CheckBox activate = (CheckBox) findViewById(R.id.chk_admin_qr_activate);
        activate.setChecked(settingQrCodeReader.isActive());
        CheckBox scanOnHomeScreen = (CheckBox) findViewById(R.id.chk_admin_qr_scan_home_screen);
        scanOnHomeScreen.setChecked(settingQrCodeReader.scanOnHomeScreen());

        Spinner qrCodeTypeSpinner = (Spinner) findViewById(R.id.spinner_admin_qr_reader_type);
        qrCodeTypeSpinner.setSelection(spinnerArrayAdapter.getPosition(settingQrCodeReader.getType()));

        Spinner cameraIdSpinner = (Spinner) findViewById(R.id.spinner_admin_qr_camera_id);
        // The camera id is turned into text to match the adapter entries, e.g. 1 becomes "1".
        cameraIdSpinner.setSelection(spinnerArrayAdapterCameraId.getPosition("" + settingQrCodeReader.getCameraId()));
        CheckBox showCameraPreview = (CheckBox) findViewById(R.id.chk_admin_qr_show_camera_preview);
        showCameraPreview.setChecked(settingQrCodeReader.showCameraPreview());

        // Re-reads the granted state, so the permission checkbox reflects a grant made in the
        // system dialog while the screen was paused.
        checkPermissions();

        // Only the type spinner depends on the active flag.
        activateUiElements(settingQrCodeReader.isActive());
        // Managers are created here lazily because onPause sets both fields to null.
        if (qrCodeReadingManager == null)
            qrCodeReadingManager = new QrCodeReaderManager(this);
        if (qrCodeConfigureManager == null)
            qrCodeConfigureManager = new QrCodeReaderManager(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Both managers leave debug mode and close their serial port, and the fields are cleared
        // so the next onResume builds fresh ones.
        if (qrCodeReadingManager != null) {
            qrCodeReadingManager.setDebuMode(false);
            qrCodeReadingManager.closeSerialPort();
            qrCodeReadingManager = null;
        }
        if (qrCodeConfigureManager != null) {
            qrCodeConfigureManager.setDebuMode(false);
            qrCodeConfigureManager.closeSerialPort();
            qrCodeConfigureManager = null;
        }
    }

    public void onButtonClick(View view) {
        switch (view.getId()) {
            case R.id.btn_admin_qr_code_back:
                saveFormGoBack();
                break;
            // Hides the prompt text, builds a new reading manager in debug mode and starts
            // reading; the indicator text turns black until showToast receives the matching
            // message and turns it green.
            case R.id.btn_admin_qr_button_start_reading:
                try {
                    TextView tv = (TextView) findViewById(R.id.txt_press_start_readering);
                    tv.setVisibility(View.GONE);
                    qrCodeReadingManager = null;
                    qrCodeReadingManager = new QrCodeReaderManager(this);
                    qrCodeReadingManager.setDebuMode(true);
                    qrCodeReadingManager.readQrCode();

                    TextView tv2 = (TextView) findViewById(R.id.editTextTextPersonName);
                    tv2.setTextColor(Color.BLACK);

                } catch (ServerException e) {
                    e.printStackTrace();
                    startDialogBox(e.getMessage());
                }
                break;
            case R.id.btn_admin_qr_button_stop_reading:
                // Stop does nothing when no reading manager exists.
                if (qrCodeReadingManager != null)
                    qrCodeReadingManager.interruptReading();
                break;
            case R.id.btn_admin_qr_button_activate:
                try {
                    // Uses the configuration manager created in onResume.
                    qrCodeConfigureManager.activateReader();
                } catch (ServerException e) {
                    e.printStackTrace();
                    startDialogBox(e.getMessage());
                }
                break;
            case R.id.btn_admin_qr_deactivate:
                try {
                    qrCodeConfigureManager.deactivateReader();
                } catch (ServerException e) {
                    e.printStackTrace();
                    startDialogBox(e.getMessage());
                }
                break;
            case R.id.btn_admin_qr_switch_on:
                try {
                    qrCodeConfigureManager.switchOnLight();
                } catch (ServerException e) {
                    e.printStackTrace();
                    startDialogBox(e.getMessage());
                }
                break;
            case R.id.btn_admin_qr_switch_off:
                try {
                    qrCodeConfigureManager.switchOffLight();
                } catch (ServerException e) {
                    e.printStackTrace();
                    startDialogBox(e.getMessage());
                }
                break;
            // Empties both response fields, so the next response starts a fresh hex history.
            case R.id.btn_reader_response_clear:
                TextView copytxt = (TextView) findViewById(R.id.et_reader_response_hext);
                copytxt.setText("");
                copytxt = (TextView) findViewById(R.id.et_reader_response_text);
                copytxt.setText("");
                break;
            case R.id.btn_reader_response_copy_clipboard:
                TextView textHex = (TextView) findViewById(R.id.et_reader_response_hext);
                TextView textAscii = (TextView) findViewById(R.id.et_reader_response_text);
                StringBuilder sbCopyBoard = new StringBuilder();
                // Hex and ASCII are joined with no separator, e.g. "4142" and "AB" are copied as
                // "4142AB".
                sbCopyBoard.append(textHex.getText()).append(textAscii.getText());
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

                ClipData clipData = ClipData.newPlainText("Copied text", sbCopyBoard.toString());
                clipboard.setPrimaryClip(clipData);

                break;
        }

    }

    public void onCheckboxClicked(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        switch (view.getId()) {
            // Both branches only enable or disable the type spinner; the flag is stored later,
            // when saveForm runs on back or on another checkbox click.
            case R.id.chk_admin_qr_activate:
                if (checked) {
                    activateUiElements(checked);
                } else {
                    activateUiElements(checked);
                }
                break;
            case R.id.chk_admin_qr_show_camera_preview:
                // The preview choice is saved immediately.
                saveForm();
                break;
            case R.id.chk_admin_qr_camera_premission:
                // The form is saved before the system permission request, because onResume reloads
                // every widget from stored settings. Unchecking the box does nothing, and
                // checkPermissions resets it to the real state on the next resume.
                if (checked) {
                    saveForm();
                    PermissionRequestor.requestCameraPermission(this);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Writes the converted error text into the inline error view; no dialog is opened.
     */
    public void showErrorDialogBox(String message) {
        error.setText(new Errormessage(message,getApplicationContext()).get_errorText());
    }


    /**
     * Enables or disables only the type spinner; the other widgets keep their state.
     */
    public void activateUiElements(boolean checked) {
        Spinner qrCodeTypeSpinner = (Spinner) findViewById(R.id.spinner_admin_qr_reader_type);
        qrCodeTypeSpinner.setEnabled(checked);
        qrCodeTypeSpinner.setClickable(checked);
    }

    private void saveForm() {
        CheckBox activate = (CheckBox) findViewById(R.id.chk_admin_qr_activate);
        boolean isActive = activate.isChecked();
        CheckBox scanOnHomeScreen = (CheckBox) findViewById(R.id.chk_admin_qr_scan_home_screen);
        boolean scanOnHome = scanOnHomeScreen.isChecked();
        Spinner qrCodeTypeSpinner = (Spinner) findViewById(R.id.spinner_admin_qr_reader_type);
        String readerType = qrCodeTypeSpinner.getSelectedItem().toString();
        Spinner idSpinner = (Spinner) findViewById(R.id.spinner_admin_qr_camera_id);
        // Falls back to camera 0 when the spinner has no selection or an empty one, e.g. when no
        // cameras were listed.
        String cameraId = "0";
        if (idSpinner != null && idSpinner.getSelectedItem() != null && !TextUtils.isEmpty(idSpinner.getSelectedItem().toString())) {
            cameraId = idSpinner.getSelectedItem().toString();
        }

        CheckBox showCameraPreview = (CheckBox) findViewById(R.id.chk_admin_qr_show_camera_preview);
        boolean showCamera = showCameraPreview.isChecked();
        // A new settings object, built from all the widgets at once, replaces the stored one.
        SettingsQrCodeReader settingsQrCodeReader = new SettingsQrCodeReader(isActive, readerType, Integer.valueOf(cameraId), showCamera, scanOnHome);
        ApplicationSingelton.getInstance().setQrCodeReader(settingsQrCodeReader, this);
    }

    private void saveFormGoBack() {
        saveForm();
        goBack();
    }

    private void goBack() {
        // Returns to whichever testing menu the static flag selects and clears the activities
        // above it.
        if (LoginActivity.MANUFACTURER_TESTING)
            startActivity(new Intent(getApplicationContext(), ManufacturerTesting.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        else
            startActivity(new Intent(getApplicationContext(), DeviceTesting.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    public void startDialogBox(String msg) {

        // The Ok button's listener is empty, so pressing it only closes the dialog.
        new AlertDialog.Builder(AdminQrCodeActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("InfoBox").setMessage(msg).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    /**
     * Every message is shown as a toast; a reading stopped by hand ends with none. Only a message
     * exactly equal to the fixed code string also turns the indicator text green.
     */
    public void showToast(String msg) {
        // A null message returns before any toast is made.
        if (msg == null)
            return;
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        if (!TextUtils.isEmpty(msg) && msg.equals("704ed10ea6f57ee3a7bc6a1d2254ced5241f41e9433ee5087ddac892a01a7415")) {
            TextView tv2 = (TextView) findViewById(R.id.editTextTextPersonName);
            tv2.setTextColor(Color.GREEN);
        }
    }

    /**
     * Mirrors the runtime camera permission into its checkbox, overriding whatever the user
     * ticked.
     */
    public void checkPermissions() {
        CheckBox checkBox = (CheckBox) findViewById(R.id.chk_admin_qr_camera_premission);
        boolean isGranted = PermissionRequestor.hasCameraPermission(this);
        if (isGranted) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }
    }

    public void showQrReaderResonse(String msg) {
        // The three marker strings are searched for in the accumulated hex text, and each match
        // gets a coloured span.
        String KMarroonColor = "55AA";
        String KGreenColor = "55AA3000";
        String KGreyColor = "704ed10ea6f57ee3a7bc6a1d2254ced5241f41e9433ee5087ddac892a01a7415";
        int pos = 0;

        TextView tv = (TextView) findViewById(R.id.txt_press_start_readering);
        tv.setVisibility(View.VISIBLE);
        TextView textViewHex = (TextView) findViewById(R.id.et_reader_response_hext);
        // New output is appended to what the hex field already shows, so the spans are rebuilt
        // over the whole history on every call.
        StringBuilder sbHex = new StringBuilder();
        sbHex.append(textViewHex.getText()).append(msg);

        SpannableString ssHex = new SpannableString(sbHex.toString());
        // Colouring happens only when "55AA" occurs somewhere; the other two markers are searched
        // for only inside this check.
        if (sbHex.toString().indexOf(KMarroonColor) > -1) {
            // Each search resumes just past the previous match, so matches never overlap: in
            // "55AA55AA" the red spans cover 0–4 and 4–8.
            for (int  idx = sbHex.toString().indexOf(KMarroonColor); idx >= 0;) {
                ForegroundColorSpan fcs = new ForegroundColorSpan(Color.RED);
                ssHex.setSpan(fcs, idx, idx+KMarroonColor.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                System.out.println(idx);
                pos = idx;
                idx = sbHex.toString().indexOf(KMarroonColor,pos +  KMarroonColor.length());
            }
            // Green spans are added after the red ones, so a match of "55AA3000" carries a red
            // span on its first four characters and a green span over all eight; e.g. in
            // "0155AA3000" red covers 2–6 and green covers 2–10.
            for (int  idx2 = sbHex.toString().indexOf(KGreenColor); idx2 >= 0;) {
                ForegroundColorSpan fcs = new ForegroundColorSpan(Color.GREEN);
                ssHex.setSpan(fcs, idx2, idx2+KGreenColor.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                System.out.println(idx2);
                pos = idx2;
                idx2 = sbHex.toString().indexOf(KGreenColor,pos +  KGreenColor.length());
            }
            for (int  idx3 = sbHex.toString().indexOf(KGreyColor); idx3 >= 0;) {
                ForegroundColorSpan fcs = new ForegroundColorSpan(Color.GREEN);
                ssHex.setSpan(fcs, idx3, idx3+KGreyColor.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                System.out.println(idx3);
                pos = idx3;
                idx3 = sbHex.toString().indexOf(KGreyColor,pos +  KGreyColor.length());
            }

        }

        // Setting the new SpannableString replaces the old text together with its old spans.
        textViewHex.setText(ssHex);
        TextView textViewText = (TextView) findViewById(R.id.et_reader_response_text);

        // The ASCII field is rebuilt from the whole accumulated hex, not only from the new
        // message.
        textViewText.setText(DalnovexSmartConverter.hexToAscii(sbHex.toString()));
    }

}
