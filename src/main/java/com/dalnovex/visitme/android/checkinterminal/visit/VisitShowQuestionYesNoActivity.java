/*
 * Shows a yes/no question step of the visitor workflow and makes its two checkboxes act as a
 * single choice. It saves the answer and moves to the next or previous step. onCreate sets the
 * layout and theme colours once. onResume reloads the current workflow element, applies the
 * translated caption and answer labels, sets the saved or default answer and restarts the
 * inactivity timer. The Next handler then reads the caption and the two labels, which onResume
 * filled, to build the stored text, kept as one record per visitor id and element hash.
 */
package com.dalnovex.visitme.android.checkinterminal.visit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalnovex.visitme.android.checkinterminal.LoginActivity;
import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.admin.ManufacturerTesting;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.apphelper.HeaderBuilder;
import com.dalnovex.visitme.android.checkinterminal.apphelper.cache.TranslateCache;
import com.dalnovex.visitme.android.checkinterminal.components.ComponentType;
import com.dalnovex.visitme.android.checkinterminal.models.VisitorWorkflowEngineTypeEnum;
import com.dalnovex.visitme.android.checkinterminal.services.db.DBWorkflowPicture;
import com.dalnovex.visitme.android.checkinterminal.services.db.DBWorkflowResourceData;
import com.dalnovex.visitme.android.checkinterminal.services.db.DatabaseHandler;
import com.dalnovex.visitme.android.checkinterminal.visit.config.VisitorQuestionYesNoConfiguration;
import com.dalnovex.visitme.android.checkinterminal.workflow.VisitorDataWorkflowSingeltonPref;
import com.dalnovex.visitme.android.checkinterminal.workflow.VisitorWorkflowSingelton;
import com.dalnovex.visitme.android.checkinterminal.workflow.WorkflowActivity;

import java.util.concurrent.TimeUnit;

public class VisitShowQuestionYesNoActivity extends WorkflowActivity {
    /**
     * Static and shared by all instances. onStart sets it and onStop clears it, so the latest of
     * those calls across instances decides its value.
     */
    static boolean activeityActive = false;
    private Context context;
    DBWorkflowResourceData element = null;
    private long mLastClickTime = 0;
    String title = "";
    /**
     * Default answer labels, replaced in onResume when translations exist. Whichever label is
     * current goes into the saved display text.
     */
    String yes = "Yes";
    String no = "No";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.visit_view_question_yes_no);

        transFormComponents();
        context = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (countDownTimerSomeBodyThere != null) {
            countDownTimerSomeBodyThere.cancel();
            countDownTimerSomeBodyThere = null;
        }
    }

    /**
     * Registers this screen as the current UI and applies theme colours to the buttons,
     * background, labels and both answer checkboxes.
     */
    public void transFormComponents() {
        ApplicationSingelton appSingel = ApplicationSingelton.getInstance();
        appSingel.setCurrentUI(this.getClass().getSimpleName(), this.getApplicationContext());

        appSingel.changeThemeColor(VisitShowQuestionYesNoActivity.this, R.id.btnVisitVisitorQuestionYesNoNext, "btnNext", ComponentType.BUTTON_NEXT);
        appSingel.changeThemeColor(VisitShowQuestionYesNoActivity.this, R.id.btnVisitVisitorQuestionYesNoCancel, "btnCancel", ComponentType.BUTTON_CANCEL);
        appSingel.changeThemeColor(VisitShowQuestionYesNoActivity.this, R.id.btnVisitVisitorQuestionYesNoBack, "btnBack", ComponentType.BUTTON_BACK);
        appSingel.changeThemeColor(VisitShowQuestionYesNoActivity.this, R.id.background, "background", ComponentType.BACKGROUND);
        appSingel.changeThemeColor(VisitShowQuestionYesNoActivity.this, R.id.txtVisitVisitorQuestionYesNoTitle, "lblVisitorQuestionTitle", ComponentType.TEXT_VIEW_TOP);
        appSingel.changeThemeColor(VisitShowQuestionYesNoActivity.this, R.id.lblVisitVisitorQuestionYesNoTop, "lblQuestion", ComponentType.TEXT_VIEW);
        appSingel.changeThemeColor(VisitShowQuestionYesNoActivity.this, R.id.chkQuestionYesNoYes, "btnYes", ComponentType.CHECKBOX);
        appSingel.changeThemeColor(VisitShowQuestionYesNoActivity.this, R.id.chkQuestionYesNoNo, "btnNo", ComponentType.CHECKBOX);
    }


    @Override
    protected void onResume() {
        super.onResume();
        hideToolbar();
        HeaderBuilder.buildHeader(VisitShowQuestionYesNoActivity.this);

        element = VisitorWorkflowSingelton.getInstance().getCurrentWorkflowListElement(this.getApplicationContext());

        title = TranslateCache.getInstance().get(element.getHash() + "_caption");
        if (!TextUtils.isEmpty(title)) {
            TextView lblTitle = (TextView) this.findViewById(R.id.lblVisitVisitorQuestionYesNoTop);
            lblTitle.setText(title);
        }
        // Translation keys are the element hash plus "_yes_title" or "_no_title". An empty
        // translation keeps the default label and the layout text.
        String yesTitle = TranslateCache.getInstance().get(element.getHash() + "_yes_title");
        if (!TextUtils.isEmpty(yesTitle)) {
            yes = yesTitle;
            CheckBox questionYes = (CheckBox) this.findViewById(R.id.chkQuestionYesNoYes);
            questionYes.setText(yes);
        }
        String noTitle = TranslateCache.getInstance().get(element.getHash() + "_no_title");
        if (!TextUtils.isEmpty(noTitle)) {
            no = noTitle;
            TextView questionNo = (TextView) this.findViewById(R.id.chkQuestionYesNoNo);
            questionNo.setText(no);
        }

        // Runs after element is loaded, because initViews reads the element's configuration,
        // engine type and hash.
        initViews();
        this.restartCountDownTimerSomebodyThere();
    }

    @Override
    public void onStart() {
        super.onStart();
        activeityActive = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        activeityActive = false;
    }

    /**
     * Handles the buttons wired to this method. Each case first stops the inactivity timer, before
     * the 1500 ms click guard, so even a click the guard drops still stops the timer.
     */
    public void onButtonClick(View v) {
        switch (v.getId()) {

            case R.id.btnVisitVisitorQuestionYesNoCancel:
                stopCountDownTimerSomebodyThere();
                showCancelDialogBox();
                break;
            case R.id.btnVisitVisitorQuestionYesNoNext:
                stopCountDownTimerSomebodyThere();
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1500) {
                    return;
                }

                mLastClickTime = SystemClock.elapsedRealtime();


                CheckBox questionYes = (CheckBox) this.findViewById(R.id.chkQuestionYesNoYes);
                // The display text is the caption, a space, a break and the chosen label in bold,
                // for example "Q </br> <b>Yes</b>". Whenever the Yes box is unchecked, the No
                // label and the value "no" are used, whether or not the No box is checked.
                String content = title + " ";
                if (questionYes.isChecked()) {
                    content += "</br> <b>" + yes + "</b>";
                } else {
                    content += "</br> <b>" + no + "</b>";
                }

                String visitorId = VisitorDataWorkflowSingeltonPref.getInstance().getVisitorField(this.getApplicationContext(), "visitorId");
                DatabaseHandler db = new DatabaseHandler(getApplicationContext());
                DBWorkflowPicture pic = new DBWorkflowPicture();
                pic.setVisitorId(Integer.valueOf(visitorId));
                pic.setEngineType(VisitorWorkflowEngineTypeEnum.question_yes_no.toString());
                pic.setEngineHash(element.getHash());
                pic.setContent(VisitorQuestionYesNoConfiguration.saveValue(questionYes.isChecked() ? "yes" : "no", content).toString());
                // Deleting the earlier record for this visitor and element before adding a new one
                // keeps a single stored answer per step.
                db.deletePicture(Integer.valueOf(visitorId), element.getHash());
                db.addPicture(pic);

                startActivity(VisitorWorkflowSingelton.getInstance().nextWorkflowComponent(VisitShowQuestionYesNoActivity.this));
                break;
            case R.id.btnVisitVisitorQuestionYesNoBack:
                stopCountDownTimerSomebodyThere();
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1500) {
                    return;
                }

                mLastClickTime = SystemClock.elapsedRealtime();
                // In manufacturer testing mode, Back opens the testing screen with
                // FLAG_ACTIVITY_CLEAR_TOP instead of the previous workflow step.
                if (LoginActivity.MANUFACTURER_TESTING) {
                    startActivity(new Intent(this.getApplicationContext(), ManufacturerTesting.class)
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                } else {
                    startActivity(VisitorWorkflowSingelton.getInstance().backWorkflowComponent(VisitShowQuestionYesNoActivity.this));
                }
                break;
            default:
                break;
        }
    }


    /**
     * Click handler for both answer boxes. It restarts the inactivity timer, then forces the
     * clicked box checked and the other unchecked. This means clicking an already checked box
     * cannot leave both boxes empty.
     */
    public void onCheckboxClicked(View view) {
        this.restartCountDownTimerSomebodyThere();
        boolean checked = ((CheckBox) view).isChecked();

        CheckBox questionYes = (CheckBox) this.findViewById(R.id.chkQuestionYesNoYes);
        CheckBox questionNo = (CheckBox) this.findViewById(R.id.chkQuestionYesNoNo);
        switch (view.getId()) {
            case R.id.chkQuestionYesNoNo:
                questionYes.setChecked(false);
                questionNo.setChecked(true);
                break;
            case R.id.chkQuestionYesNoYes:
                questionYes.setChecked(true);
                questionNo.setChecked(false);
                break;
            default:
                break;
        }
    }

    /**
     * Left empty, so the system back key does nothing; navigation goes through the screen's own
     * buttons.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Sets the starting answer. The configuration may preselect No, and a saved answer then
     * overrides it: "yes" checks Yes, and any other non-empty value checks No.
     */
    private void initViews() {

        changeNextButtonStatusActive(false);
        VisitorQuestionYesNoConfiguration config = element.getQuestionYesNoConfiguration();

        CheckBox questionYes = (CheckBox) this.findViewById(R.id.chkQuestionYesNoYes);
        CheckBox questionNo = (CheckBox) this.findViewById(R.id.chkQuestionYesNoNo);

        if (config.isNoSelectedDefault()) {
            questionYes.setChecked(false);
            questionNo.setChecked(true);
        }
        String visitorId = VisitorDataWorkflowSingeltonPref.getInstance().getVisitorField(this.getApplicationContext(), "visitorId");
        DatabaseHandler db = new DatabaseHandler(getApplicationContext());
        DBWorkflowPicture storememory = db.getPicture(Integer.valueOf(visitorId), element.getEngineType(), element.getHash());
        if (storememory != null && !TextUtils.isEmpty(storememory.getContent())) {
            String selectedValue = VisitorQuestionYesNoConfiguration.getSelectedValue(storememory.getContent());
            if (!TextUtils.isEmpty(selectedValue)) {
                if (selectedValue.equals("yes")) {
                    questionYes.setChecked(true);
                    questionNo.setChecked(false);
                } else {
                    questionYes.setChecked(false);
                    questionNo.setChecked(true);
                }
            }
        }


    }

    /**
     * Returns the seconds within the current minute as two digits. For 61000 ms this is 61 - 60 =
     * 1, giving "01".
     */
    protected String hmsTimeFormatter(long milliSeconds) {
        String hms = String.format("%02d",
                TimeUnit.MILLISECONDS.toSeconds(milliSeconds) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
                                .toMinutes(milliSeconds)));
        return hms;
    }

    private void changeNextButtonStatusActive(boolean active) {

    }

}
