/*
 * Lets an admin switch five application modes on or off: check-in, temporary card replacement,
 * card replacement, host photo and onboarding. Each mode is a checkbox backed by a boolean flag in
 * ApplicationSingelton. onResume fills the boxes from the stored flags. Each box click saves all
 * five boxes, but only while at least one is checked; otherwise check-in is re-checked and a
 * dialog explains the rule. The back button saves the boxes and returns either to the manufacturer
 * test screen or to the admin screen, depending on LoginActivity.MANUFACTURER_TESTING.
 */
package com.dalnovex.visitme.android.checkinterminal.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalnovex.visitme.android.checkinterminal.LoginActivity;
import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.apphelper.Errormessage;

public class AdminApplicationModeActivity extends Activity {
    /**
     * Inline error label that showErrorDialogBox writes to; the minimum-one rule uses a dialog
     * instead.
     */
    TextView error;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.admin_application_mode);
        error = (TextView) findViewById(R.id.txtError);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Reloads the checkboxes from the stored flags each time the screen becomes visible.
     */
    @Override
    protected void onResume() {
        super.onResume();

        loadForm();

    }

    @Override
    protected void onPause() {
        super.onPause();

    }


    /**
     * Only the back button is handled; it saves the current boxes before leaving.
     */
    public void onButtonClick(View v) {
        switch (v.getId()) {
            case R.id.btn_admin_application_mode_back:
                saveFormGoBack();
                break;
            default:
                break;
        }
    }

    /**
     * The five mode checkboxes share this handler, and each case saves the full set of boxes;
     * clicks on any other view do nothing.
     */
    public void onCheckboxClicked(View view) {
        // Is the view now checked?
        boolean isChecked = ((CheckBox) view).isChecked();
        // Check which checkbox was clicked
        switch (view.getId()) {

            case R.id.chk_admin_application_mode_check_in: {
                saveForm();
            }
            break;

            case R.id.chk_admin_application_mode_temporary_card_replacement: {
                saveForm();
            }
            break;
            case R.id.chk_admin_application_mode_card_replacement: {
                saveForm();
            }
            break;
            case R.id.chk_admin_application_mode_host_photo: {
                saveForm();
            }
            break;
            case R.id.chk_admin_application_mode_onboarding: {
                saveForm();
            }
            break;
        }
    }

    public void showErrorDialogBox(String errorText) {

        // Errormessage builds the text from the given message and the application context, and the
        // text is shown in the inline label rather than in a dialog.
        Errormessage _error = new Errormessage(errorText, getApplicationContext());
        error.setText(_error.get_errorText());

    }

    /**
     * Save data from form to local class
     */
    private void saveForm() {
        CheckBox chkCheckIn=(CheckBox) findViewById(R.id.chk_admin_application_mode_check_in);
        boolean checkIn=chkCheckIn.isChecked();
        boolean temporaryCardReplacement = ((CheckBox) findViewById(R.id.chk_admin_application_mode_temporary_card_replacement))
                .isChecked();
        boolean cardReplacement = ((CheckBox) findViewById(R.id.chk_admin_application_mode_card_replacement))
                .isChecked();
        boolean hostPhoto = ((CheckBox) findViewById(R.id.chk_admin_application_mode_host_photo))
                .isChecked();
        boolean Onboarding = ((CheckBox) findViewById(R.id.chk_admin_application_mode_onboarding))
                .isChecked();

        // At least one mode must stay on. Example: with only onboarding set, unchecking it makes
        // all five false, so check-in is re-checked on screen and a dialog is shown; no setter
        // runs on that click, so the stored flags stay as they were.
        if(!checkIn && !cardReplacement && !hostPhoto && !Onboarding && !temporaryCardReplacement) {
            chkCheckIn.setChecked(true);
            this.startDialogBox("Minimum one application mode must be selected");
        }
        else{

            // Each flag is written separately, so all five are stored whenever at least one box is
            // checked.
            ApplicationSingelton.getInstance().setApplicationModeCheckIn(checkIn,getApplicationContext());
            ApplicationSingelton.getInstance().setApplicationModeTemporaryCardReplacement(temporaryCardReplacement,getApplicationContext());
            ApplicationSingelton.getInstance().setApplicationModeCardReplacement(cardReplacement,getApplicationContext());
            ApplicationSingelton.getInstance().setApplicationModePhotoStation(hostPhoto,getApplicationContext());
            ApplicationSingelton.getInstance().setApplicationModeOnboarding(Onboarding,getApplicationContext());
        }

    }

    /**
     * load data from local class to form
     */
    private void loadForm() {
        // Mirrors saveForm box for box; adding a mode needs a checkbox, a getter call here and a
        // setter call in saveForm.
        CheckBox chkCheckIn=(CheckBox) findViewById(R.id.chk_admin_application_mode_check_in);
        chkCheckIn.setChecked(ApplicationSingelton.getInstance().isApplicationModeCheckIn(getApplicationContext()));
        CheckBox chkTemporaryCardReplacment=(CheckBox) findViewById(R.id.chk_admin_application_mode_temporary_card_replacement);
        chkTemporaryCardReplacment.setChecked(ApplicationSingelton.getInstance().isApplicationModeTemporaryCardReplacement(getApplicationContext()));
        CheckBox chkCardReplacement=(CheckBox) findViewById(R.id.chk_admin_application_mode_card_replacement);
        chkCardReplacement.setChecked(ApplicationSingelton.getInstance().isApplicationModeCardReplacement(getApplicationContext()));
        CheckBox chkphotoStation=(CheckBox) findViewById(R.id.chk_admin_application_mode_host_photo);
        chkphotoStation.setChecked(ApplicationSingelton.getInstance().isApplicationModePhotoStation(getApplicationContext()));
        CheckBox chkOnboarding=(CheckBox) findViewById(R.id.chk_admin_application_mode_onboarding);
        chkOnboarding.setChecked(ApplicationSingelton.getInstance().isApplicationModeOnboarding(getApplicationContext()));

    }

    /**
     * Saves before navigating, so leaving through the back button also applies the minimum-one
     * rule.
     */
    private void saveFormGoBack() {

        saveForm();
        goBack();

    }

    private void goBack() {

        // The static LoginActivity.MANUFACTURER_TESTING flag picks the return screen: manufacturer
        // testing when set, otherwise the admin screen.
        if (LoginActivity.MANUFACTURER_TESTING) {
            startActivity(new Intent(getApplicationContext(),
                    ManufacturerTesting.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } else {
            startActivity(new Intent(getApplicationContext(),
                    AdminActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }

    }

    /**
     * Same alert as in AdminActivity; its Ok button only closes it.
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
}
