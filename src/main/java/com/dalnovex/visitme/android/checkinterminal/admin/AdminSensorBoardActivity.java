/*
 * Provides an admin screen for the sensor board settings with a live view of the last door status
 * and temperature. On each resume loadForm copies the stored settings into three checkboxes, and
 * saveForm writes them back while keeping the last readings. While the stored settings are active,
 * a background handler thread refreshes the display about once a second by rereading the settings
 * from the application singleton. onPause ends that loop by quitting the thread and clearing the
 * shared field that the loop checks.
 */
package com.dalnovex.visitme.android.checkinterminal.admin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalnovex.visitme.android.checkinterminal.LoginActivity;
import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.models.SettingsSensorBoard;

public class AdminSensorBoardActivity extends Activity {


    public static Context context1;
    /**
     * Written on the UI thread and read by the polling loop on the handler thread; being volatile
     * lets the loop see the null that stopThread sets.
     */
    private volatile HandlerThread hldThread;
    private Handler hld;
    /**
     * Message code that starts the polling loop.
     */
    int HLD_CHECK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.admin_sensore_board);
    }

    /**
     * Only HLD_CHECK messages start Check; any other message is ignored.
     */
    private void HandlerExc(Message msg) {
        if (msg.what == HLD_CHECK)
            Check();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadForm();
        // Polling starts only if the stored settings are active; ticking the activate box starts
        // nothing until a save and a later resume.
        if(ApplicationSingelton.getInstance().getSensorBoardSettings(getApplicationContext()).isActive())
            startThread();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopThread();
    }

    public void onButtonClick(View view) {
        switch (view.getId()) {
            case R.id.btn_admin_sensore_board_back:
                saveFormGoBack();
                break;
            default:
                break;
        }
    }

    private void startThread()

    {

        hldThread = new HandlerThread("Serial");//建構函數為一個執行緒指定指定一個名字

        hldThread.start();//建立了新的執行緒,然後調用它的run()方法

        hld = new Handler(hldThread.getLooper()) {//Handler介面用於在對宿主執行緒與子執行緒進行通訊的,子執行緒的資訊就是由該介面進行處理

            @Override

            public void handleMessage(Message msg) {

                HandlerExc(msg);


            }

        };

        try {
            // A single delayed message starts Check on the new thread after 1000 ms. Check then
            // keeps that thread busy, so the first refresh comes about 2000 ms after resume.
            hld.sendEmptyMessageDelayed(HLD_CHECK, 1000);

        } catch (Exception ex) {
            Log.e("", ex.toString());
        }


    }


    private void stopThread()//關閉執行緒的功能

    {

        if (hldThread != null) {

            // Quitting the looper does not stop the running Check; clearing the field is what
            // makes its loop condition fail.
            hldThread.quit();

            hldThread = null;

        }


    }

    /**
     * Runs on the handler thread until onPause stops it. Each pass waits 1000 ms and then asks the
     * UI thread to refresh the displayed values.
     */
    private void Check() {

        // If the field is cleared during the sleep, one more refresh still runs before the
        // condition is checked again.
        while (hldThread == Thread.currentThread()) {
            try {
                Sleep(1000);

                onDataReceived();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void onDataReceived() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Settings are reread on every tick, so new values stored in the singleton show up
                // here. Any status other than "closed", including null, is displayed as "open".
                SettingsSensorBoard settingsSensorBoard = ApplicationSingelton.getInstance().getSensorBoardSettings(getApplicationContext());
                TextView txt = (TextView) findViewById(R.id.txtActualDoorStatus);
                if("closed".equals(settingsSensorBoard.getLastDoorStatus())){
                    txt.setText("closed");
                }else{
                    txt.setText("open");
                }
                txt = (TextView) findViewById(R.id.txtActualTemperature);
                txt.setText(settingsSensorBoard.getLastTemperature() + " °C");
            }
        });
    }

    public void onCheckboxClicked(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        switch (view.getId()) {
            // Both branches only enable or disable the door-status box; nothing is saved here.
            case R.id.chk_admin_sensore_board_activate:
                if (checked) {
                    activateUiElements(checked);
                } else {
                    activateUiElements(checked);
                }
                break;
            // Clicks on either monitor checkbox save the whole form at once.
            case R.id.chk_admin_sensore_monitor_door_status:
                saveForm();
            case R.id.chk_admin_sensore_monitor_temperature:
                saveForm();
            default:
                break;
        }
    }

    /**
     * Only the door-status box follows activation; the temperature box stays enabled.
     */
    public void activateUiElements(boolean checked) {
        CheckBox chkMonitorDoorStatus = (CheckBox) findViewById(R.id.chk_admin_sensore_monitor_door_status);
        chkMonitorDoorStatus.setEnabled(checked);
    }


    private void saveForm() {
        CheckBox activate = (CheckBox) findViewById(R.id.chk_admin_sensore_board_activate);
        boolean isActive = activate.isChecked();
        CheckBox monitorDoorStatus = (CheckBox) findViewById(R.id.chk_admin_sensore_monitor_door_status);
        boolean isMonitorDoorStatus = monitorDoorStatus.isChecked();

        CheckBox monitorTemperature = (CheckBox) findViewById(R.id.chk_admin_sensore_monitor_temperature);
        boolean isMonitorTemperature = monitorTemperature.isChecked();
        SettingsSensorBoard currentValues = ApplicationSingelton.getInstance().getSensorBoardSettings(getApplicationContext());
        // Copies the last door status and temperature from the stored settings and replaces only
        // the three flags.
        SettingsSensorBoard settingsSensorBoard = new SettingsSensorBoard(isActive, isMonitorDoorStatus, currentValues.getLastDoorStatus(),isMonitorTemperature,currentValues.getLastTemperature());
        ApplicationSingelton.getInstance().setSensorBoardSettings(settingsSensorBoard, this);
    }

    private void loadForm() {
        SettingsSensorBoard settingsSensorBoard = ApplicationSingelton.getInstance().getSensorBoardSettings(getApplicationContext());
        CheckBox activate = (CheckBox) findViewById(R.id.chk_admin_sensore_board_activate);
        activate.setChecked(settingsSensorBoard.isActive());
        CheckBox monitorDoorStatus = (CheckBox) findViewById(R.id.chk_admin_sensore_monitor_door_status);
        monitorDoorStatus.setChecked(settingsSensorBoard.isMonitorDoorSensor());
        CheckBox monitorTemperature = (CheckBox) findViewById(R.id.chk_admin_sensore_monitor_temperature);
        monitorTemperature.setChecked(settingsSensorBoard.isMonitorRemperature());
        activateUiElements(settingsSensorBoard.isActive());
    }

    private void saveFormGoBack() {
        saveForm();
        goBack();
    }


    private void goBack() {
        if (LoginActivity.MANUFACTURER_TESTING)
            startActivity(new Intent(getApplicationContext(), ManufacturerTesting.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        else
            startActivity(new Intent(getApplicationContext(), DeviceTesting.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }


    /**
     * Exceptions, including interruption, are printed and swallowed, so the caller always carries
     * on after the pause.
     */
    public void Sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception ex) {
            ex.printStackTrace();

        }

    }

}
