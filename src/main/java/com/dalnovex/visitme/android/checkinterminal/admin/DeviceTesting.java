/*
 * Provides a menu of device test screens. switchActivity maps each button to its admin activity
 * and starts it with FLAG_ACTIVITY_CLEAR_TOP. Two invisible buttons pass taps to the shared
 * touch-combo handler, and when it returns true the driver license and crash test buttons are
 * revealed.
 */
package com.dalnovex.visitme.android.checkinterminal.admin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.admin.identiv.DeviceListActivity;
import com.dalnovex.visitme.android.checkinterminal.apphelper.TouchComboHandler;

public class DeviceTesting extends Activity {

    /**
     * Every tap on either invisible button goes to this instance, and its return value decides
     * when the hidden buttons appear.
     */
    private TouchComboHandler comboHandler = TouchComboHandler.getInstance();

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.device_testing);
    }

    public void OnSettingsClick(View v) {
    }

    /**
     * Ends the whole app process, not only this screen.
     */
    public void OnLogoutClick(View v) {
        android.os.Process.killProcess(android.os.Process.myPid());
        this.finish();
    }

    /**
     * Back behaves exactly like logout.
     */
    public void OnBackIconClick(View v) {
        android.os.Process.killProcess(android.os.Process.myPid());
        this.finish();
    }

    /**
     * The button id selects the target screen; CLEAR_TOP clears the activities above an existing
     * instance of that screen in the back stack.
     */
    public void switchActivity(View view) {
        switch (view.getId()) {
            case R.id.btn_testing_ts_reader:
                startActivity(new Intent(getApplicationContext(), DeviceListActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            case R.id.btn_testing_webcam:
                startActivity(new Intent(getApplicationContext(), AdminCameraActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            case R.id.btn_testing_printing:
                startActivity(new Intent(getApplicationContext(), AdminPrintActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            case R.id.btn_testing_smart_card:
                startActivity(new Intent(getApplicationContext(), SmartCardTesting.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            case R.id.btn_testing_crt:
                startActivity(new Intent(getApplicationContext(), AdminCardDispenserActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            case R.id.btn_testing_crt_host_authentication:
                startActivity(new Intent(getApplicationContext(), AdminCardDispenserHostAuthenticationActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            case R.id.btn_testing_crt_card_replacement:
                startActivity(new Intent(getApplicationContext(), AdminCardDispenserCardReplacementActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            case R.id.btn_testing_qrcode:
                startActivity(new Intent(getApplicationContext(), AdminQrCodeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            // Cancel returns to the main admin screen.
            case R.id.btn_testing_cancel:
                startActivity(new Intent(getApplicationContext(), AdminActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            case R.id.btn_preh_key_tex_reader:
                startActivity(new Intent(getApplicationContext(), DaltaVelTesting.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            case R.id.btn_admin_driver_license:
                startActivity(new Intent(getApplicationContext(), AdminDriverLicenseActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            case R.id.btn_admin_sensore_board:
                startActivity(new Intent(getApplicationContext(), AdminSensorBoardActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            case R.id.btn_admin_crash_test:
                // Throws an unchecked exception out of the click handler, which crashes the app.
                throw new RuntimeException("Test Crash");
            case R.id.btnDeviceTestingInvisibleLeft:
                // The hidden buttons appear only when touchLeft or touchRight returns true.
                if(comboHandler.touchLeft()){
                    showHiddenElements();
                }
                break;
            case R.id.btnDeviceTestingInvisibleRight:
                if(comboHandler.touchRight()){
                    showHiddenElements();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the two buttons; nothing in this class hides them again.
     */
    public void showHiddenElements(){
        Button adminDriverLicense = (Button) findViewById(R.id.btn_admin_driver_license);
        adminDriverLicense.setVisibility(View.VISIBLE);
        Button adminCrashTest = (Button) findViewById(R.id.btn_admin_crash_test);
        adminCrashTest.setVisibility(View.VISIBLE);

    }


}
