/*
 * Manages the camera settings: one checkbox turns the camera on or off and is stored as a
 * SettingsCamera through ApplicationSingelton. A second checkbox shows the camera permission and
 * requests it through PermissionRequestor. The permission box and the test button can be used only
 * while the camera is active. The test button, which opens the picture screen, is made visible
 * only in manufacturer testing mode. Leaving through the back button saves the setting and returns
 * to the manufacturer test screen or to DeviceTesting.
 */
package com.dalnovex.visitme.android.checkinterminal.admin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.dalnovex.visitme.android.checkinterminal.LoginActivity;
import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.apphelper.PermissionRequestor;
import com.dalnovex.visitme.android.checkinterminal.models.SettingsCamera;
import com.dalnovex.visitme.android.checkinterminal.visit.VisitTakePictureActivity;

public class AdminCameraActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.admin_camera);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both the activate checkbox and the enabled state of the dependent controls come from the
        // stored SettingsCamera.
        SettingsCamera settingsCamera = ApplicationSingelton.getInstance().getCameraSettings(this);
        CheckBox chkActivateCamera = (CheckBox) findViewById(R.id.chk_admin_camera_activate);
        chkActivateCamera.setChecked(settingsCamera.isActive());
        // The permission is read again on each resume, so the permission box shows the current
        // grant state whenever the screen comes back.
        checkPermissions();
        activateUiElements(settingsCamera.isActive());
        // This only makes the test button visible; whether it can be pressed still follows the
        // camera setting.
        if (LoginActivity.MANUFACTURER_TESTING) {
            Button btnAdminCameraTesting = (Button) findViewById(R.id.btn_admin_camera_testing);
            btnAdminCameraTesting.setVisibility(View.VISIBLE);
        }
    }

    public void onButtonClick(View v) {
        switch (v.getId()) {
            case R.id.btn_admin_camera_cancel:
                saveFormGoBack();
                break;
            case R.id.btn_admin_camera_testing:
                startActivity(new Intent(getApplicationContext(), VisitTakePictureActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            default:
                break;
        }
    }

    public void onCheckboxClicked(View view) {
        // Is the view now checked?
        boolean isChecked = ((CheckBox) view).isChecked();
        // Check which checkbox was clicked
        switch (view.getId()) {
            // Saves first, then enables or disables the permission box and the test button to
            // match the new state.
            case R.id.chk_admin_camera_activate:
                saveForm();
                if (isChecked) {
                    activateUiElements(isChecked);
                } else {
                    activateUiElements(isChecked);
                }
                break;
            case R.id.chk_admin_camera_premission:
                // Checking the box requests the permission; unchecking it revokes nothing, and the
                // next checkPermissions sets the box back to the real grant state.
                if (isChecked)
                    PermissionRequestor.requestCameraPermission(this);
                break;
        }
    }

    /**
     * Enables the permission box and the test button when the camera is active and disables them
     * when it is not.
     */
    public void activateUiElements(boolean value) {
        CheckBox chkPermission = (CheckBox) findViewById(R.id.chk_admin_camera_premission);
        chkPermission.setEnabled(value);
        Button btnAdminCameraTesting = (Button) findViewById(R.id.btn_admin_camera_testing);
        btnAdminCameraTesting.setEnabled(value);
    }

    /**
     * Save data from form to local class
     */
    private void saveForm() {
        boolean active = ((CheckBox) findViewById(R.id.chk_admin_camera_activate))
                .isChecked();
        // The new SettingsCamera holds only the active flag read from the checkbox.
        SettingsCamera settingCamera = new SettingsCamera(active);
        ApplicationSingelton.getInstance().setCameraSettings(settingCamera, this);
    }

    private void saveFormGoBack() {

        saveForm();
        goBack();

    }

    private void goBack() {

        // Returns to the manufacturer test screen in testing mode, otherwise to DeviceTesting.
        if (LoginActivity.MANUFACTURER_TESTING) {
            startActivity(new Intent(getApplicationContext(),
                    ManufacturerTesting.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } else {
            startActivity(new Intent(getApplicationContext(),
                    DeviceTesting.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }

    }

    /**
     * Sets the permission box from PermissionRequestor.hasCameraPermission, overwriting any state
     * the user clicked.
     */
    public void checkPermissions() {
        CheckBox chkPermission = (CheckBox) findViewById(R.id.chk_admin_camera_premission);
        boolean permissionGranted = PermissionRequestor.hasCameraPermission(this);
        if(permissionGranted)
            chkPermission.setChecked(true);
        else
            chkPermission.setChecked(false);
    }
}
