/*
 * Lets a visitor pick their visitor type on a wheel picker and then moves the check-in workflow
 * forward. onCreate copies the type names from the front desk terminal settings into the picker's
 * displayed values, so the picker value is an index into that same list. The Next handler maps
 * that index back through the settings and stores the chosen type in the visitor data preferences
 * and in the workflow singleton. It then starts the next workflow screen. The inherited inactivity
 * timer is restarted on each resume, stopped when a button is handled, and cancelled on destroy.
 */
package com.dalnovex.visitme.android.checkinterminal.visit;

import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.NumberPicker;

import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.apphelper.HeaderBuilder;
import com.dalnovex.visitme.android.checkinterminal.components.ComponentType;
import com.dalnovex.visitme.android.checkinterminal.models.FrontDeskTerminalSettings;
import com.dalnovex.visitme.android.checkinterminal.models.VisitorType;
import com.dalnovex.visitme.android.checkinterminal.workflow.VisitorDataWorkflowSingeltonPref;
import com.dalnovex.visitme.android.checkinterminal.workflow.VisitorWorkflowSingelton;
import com.dalnovex.visitme.android.checkinterminal.workflow.WorkflowActivity;

public class VisitVisitorTypeActivity extends WorkflowActivity {
    /**
     * Time of the last accepted Next click, taken from the elapsed-realtime clock; the starting
     * value of 0 lets the first click through.
     */
    private long mLastClickTime = 0;
    NumberPicker numberPickerVisitorType;
    String[] spinnerElements;
    boolean initVisitorType = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.visit_visitor_type);
        transFormComponents();
        numberPickerVisitorType = (NumberPicker) findViewById(R.id.spinner_visitor_type);
        // create the data
        spinnerElements = new String[0];

        FrontDeskTerminalSettings frontDeskTerminalSettings = ApplicationSingelton.getInstance()
                .getFrontDesk(getApplicationContext()).getFrontDeskTerminalSettings();
        // Without configured visitor types the array stays empty and the picker keeps only its
        // minimum value.
        if (frontDeskTerminalSettings.getVisitorTypes() != null
                && frontDeskTerminalSettings.getVisitorTypes().size() > 0) {
            spinnerElements = new String[frontDeskTerminalSettings.getVisitorTypes().size()];
            for (int i = 0; i < frontDeskTerminalSettings.getVisitorTypes().size(); i++) {
                // Index i in the displayed array matches index i in the settings list, which is
                // what lets onButtonClick map the picker value back to a VisitorType.
                spinnerElements[i] = ((VisitorType) frontDeskTerminalSettings.getVisitorTypes().get(i))
                        .getVisitorType();
            }
        }
        // NumberPicker start with min 0 and end with hole size - 1. (same as spinner item
        // list).
        numberPickerVisitorType.setMinValue(0);
        // The maximum is only set when there is at least one name: with 3 types the range becomes
        // 0 to 2, one value per displayed name.
        if (spinnerElements.length > 0) {
            numberPickerVisitorType.setMaxValue(spinnerElements.length - 1);
            numberPickerVisitorType.setDisplayedValues(spinnerElements);
        }
        // handle focus, no softkeyboard.
        numberPickerVisitorType.clearFocus();
        numberPickerVisitorType.setFocusableInTouchMode(true);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // IF ACTIVITY DESTROY ----> STOP TIMERS.
        if (countDownTimerSomeBodyThere != null) {
            countDownTimerSomeBodyThere.cancel();
            countDownTimerSomeBodyThere = null;
        }
    }

    /**
     * Registers this screen as the current UI, then applies the themed colors to the buttons,
     * title, label, background and picker, each keyed by the string name passed along.
     */
    public void transFormComponents() {
        ApplicationSingelton.getInstance().setCurrentUI(getClass().getSimpleName(), getApplicationContext());
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnVisitVisitorTypeNext, "btnNext",
                ComponentType.BUTTON_NEXT);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnVisitVisitorTypeCancel, "btnCancel",
                ComponentType.BUTTON_CANCEL);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnVisitVisitorTypeBack, "btnBack",
                ComponentType.BUTTON_BACK);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.txtVisitVisitorTypeTitle,
                "txtVisitVisitorTypeTitle", ComponentType.TEXT_VIEW_TOP);

        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.background, "background",
                ComponentType.BACKGROUND);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.lblVisitVisitorTypeTop, "lblVisitorType",
                ComponentType.TEXT_VIEW);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.spinner_visitor_type, "spinnerVisitorType",
                ComponentType.NUMBERPICKER);
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideToolbar();
        HeaderBuilder.buildHeader(this);
        // Focus is cleared again on every resume, not only on create, so returning to the screen
        // does not give the picker focus.
        numberPickerVisitorType.clearFocus();

        // Starts the inherited inactivity timer anew each time the screen comes to the front;
        // onButtonClick and onDestroy are where it is stopped.
        restartCountDownTimerSomebodyThere();
    }

    public void onButtonClick(View v) {

        switch (v.getId()) {
        // Back and Cancel behave the same here: the timer is stopped and the cancel dialog is
        // shown instead of stepping back in the workflow.
        case R.id.btnVisitVisitorTypeBack: {
            stopCountDownTimerSomebodyThere();
            showCancelDialogBox();
            break;
        }

        case R.id.btnVisitVisitorTypeCancel: {
            stopCountDownTimerSomebodyThere();
            showCancelDialogBox();
        }

            break;

        case R.id.btnVisitVisitorTypeNext: {
            stopCountDownTimerSomebodyThere();
            // Double-click guard: a click at 10000 ms followed by one at 11200 ms is 1200 ms
            // apart, under 1500, so the second one returns without doing anything.
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1500) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            NumberPicker itemsPicker = (NumberPicker) findViewById(R.id.spinner_visitor_type);
            int itemNo = itemsPicker.getValue();
            FrontDeskTerminalSettings frontDeskTerminalSettings = ApplicationSingelton.getInstance()
                    .getFrontDesk(getApplicationContext()).getFrontDeskTerminalSettings();

            // The picker value is used directly as an index into the settings' visitor types, so
            // it relies on that list still matching what onCreate displayed.
            VisitorDataWorkflowSingeltonPref.getInstance().setVisitorField(this.getApplication(),
                    "visitor_visitor_type",
                    ((VisitorType) frontDeskTerminalSettings.getVisitorTypes().get(itemNo)).getVisitorType());
            // The same type name also goes to the workflow singleton before it is asked for the
            // next screen, so the selection is recorded before nextWorkflowComponent runs.
            VisitorWorkflowSingelton.getInstance().setSelectedVisitorType(getApplicationContext(),
                    ((VisitorType) frontDeskTerminalSettings.getVisitorTypes().get(itemNo)).getVisitorType());
            // nextWorkflowComponent supplies the Intent for the next workflow step, and this
            // screen starts it.
            startActivity(VisitorWorkflowSingelton.getInstance().nextWorkflowComponent(this));
            break;
        }

        }
    }

    @Override
    public void onBackPressed() {
        // DISABLED BACK BUTTON.

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A Home key press is only logged; the event still goes on to the default handler.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            Log.d("Test", "Home button pressed!");
        }
        return super.onKeyDown(keyCode, event);
    }

    private void changeNextButtonStatusActive() {
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnAgreeTerms, "btnNext",
                ComponentType.BUTTON_NEXT);
    }

}
