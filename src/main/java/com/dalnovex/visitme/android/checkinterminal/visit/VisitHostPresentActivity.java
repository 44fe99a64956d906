/*
 * Shows a kiosk screen that asks the visitor whether their host is present, records the answer and
 * starts the next check-in step. A tap on either answer button stores the yes/no answer in the
 * visitor workflow. If force escort is on, the arrival is reported to the server straight away.
 * Otherwise the visitor gets an access card when the card dispenser is active, else a badge
 * request when the printer is active, else the direct arrival report. The printer, card dispenser
 * and server managers are rebuilt in onResume and set to null in onPause.
 */
package com.dalnovex.visitme.android.checkinterminal.visit;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.apphelper.HeaderBuilder;
import com.dalnovex.visitme.android.checkinterminal.apphelper.HostAuthenticatorTargetUi;
import com.dalnovex.visitme.android.checkinterminal.apphelper.cache.TranslateCache;
import com.dalnovex.visitme.android.checkinterminal.components.ComponentType;
import com.dalnovex.visitme.android.checkinterminal.models.SettingsPrinter;
import com.dalnovex.visitme.android.checkinterminal.services.PrintingManager;
import com.dalnovex.visitme.android.checkinterminal.services.ServerManager;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserManager;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserSettings;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserType;
import com.dalnovex.visitme.android.checkinterminal.workflow.VisitDataWorkflowSingelton;
import com.dalnovex.visitme.android.checkinterminal.workflow.VisitorDataWorkflowSingeltonPref;
import com.dalnovex.visitme.android.checkinterminal.workflow.VisitorWorkflowSingelton;
import com.dalnovex.visitme.android.checkinterminal.workflow.WorkflowActivity;

import java.text.DateFormat;
import java.util.Date;

public class VisitHostPresentActivity extends WorkflowActivity{

    /**
     * Created once at construction, created again by initVariables on every resume, and set to
     * null in onPause.
     */
    private PrintingManager printingManager = new PrintingManager(this);
    private CardDispenserManager cardDispenser = new CardDispenserManager(this, CardDispenserType.CardDispenser310N, ApplicationSingelton.getInstance().getCardDispenserSettings(this));
    private ServerManager sManager;
    /**
     * Nothing in this class changes it, so every dispense attempt gets the same limit.
     */
    private int timeCountInMilliSeconds = 10000;
    /**
     * Elapsed-realtime stamp of the last accepted tap. It starts at 0, so the first tap passes,
     * because elapsedRealtime counts from boot and is normally far above 5000.
     */
    private long mLastClickTime = 0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.visit_host_present);
        transFormComponents();
    }

    /**
     * Registers this screen as the current UI and applies the configured theme colors, pairing
     * each view id with a theme key and component type.
     */
    private void transFormComponents(){
        ApplicationSingelton.getInstance().setCurrentUI(this.getClass().getSimpleName(), getApplicationContext());
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.lblPreRegisterInfo, "lblPreRegisterInfo", ComponentType.TEXT_VIEW_TOP);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnHostPresentYes, "btnYes", ComponentType.BUTTON_END);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnHostPresentNo, "btnNo", ComponentType.BUTTON_BACK);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.txtVisitHostPresentQuestion, "boxHostPresent", ComponentType.TEXT_VIEW_TOP);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.background, "background", ComponentType.BACKGROUND);
    }

    private void initVariables(){
        sManager = new ServerManager(this);
        printingManager = new PrintingManager(this);
        cardDispenser = new CardDispenserManager(this, CardDispenserType.CardDispenser310N, ApplicationSingelton.getInstance().getCardDispenserSettings(this));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the countdown started in onResume so it cannot fire once the activity is
        // destroyed; clearing the field makes a second pass here skip the cancel.
        if(countDownTimerSomeBodyThere != null) {
            countDownTimerSomeBodyThere.cancel();
            countDownTimerSomeBodyThere = null;
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        hideToolbar();
        HeaderBuilder.buildHeaderNoPageStatus(this);
        // The managers are recreated on every resume because onPause clears them.
        initVariables();
        // Starts the countdown afresh each time the screen returns; onButtonClick stops it when
        // the visitor answers.
        restartCountDownTimerSomebodyThere();
    }

    @Override
    public void onPause(){
        super.onPause();
        if(printingManager != null){
            printingManager = null;
        }
        if(cardDispenser!=null){
            cardDispenser = null;
        }
        if(sManager != null){
            sManager = null;
        }
    }

    /**
     * Left empty so the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
    }

    public void onButtonClick(View v) {
        // Ignore repeated taps within 5 seconds
        if (SystemClock.elapsedRealtime() - mLastClickTime < 5000){
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        // Stopped before branching so the countdown does not keep running while the chosen step is
        // under way.
        stopCountDownTimerSomebodyThere();
        // Read once per tap; when true, the card and badge steps are skipped for either answer.
        boolean onForceEscort = VisitorWorkflowSingelton.getInstance().hasCurrentWorkflowForceEscortEnabled(getApplicationContext());

        switch (v.getId()) {

            case R.id.btnHostPresentNo:
                // Stored before any branch because hostPresent reads the answer back through
                // getHostPresent.
                VisitorWorkflowSingelton.getInstance().setHostPresent(getApplicationContext(), false);
                if (onForceEscort)
                    hostPresent();
                else {
                    CardDispenserSettings cardSettings = ApplicationSingelton.getInstance().getCardDispenserSettings(getApplicationContext());
                    SettingsPrinter printSettings = ApplicationSingelton.getInstance().getPrinterSettings(getApplicationContext());
                    // The card dispenser wins: with both devices active, only the card path runs
                    // from here.
                    if (cardSettings.isActive())
                        assignAccessCardToVisitor();
                    else if (printSettings.isActive())
                        getLabelForVisitor();
                    else
                        hostPresent();
                }
                break;
            // Same branching as the No case; only the stored answer differs.
            case R.id.btnHostPresentYes:
                VisitorWorkflowSingelton.getInstance().setHostPresent(getApplicationContext(), true);
                if (onForceEscort)
                    hostPresent();
                else {
                    CardDispenserSettings cardSettings = ApplicationSingelton.getInstance().getCardDispenserSettings(getApplicationContext());
                    SettingsPrinter printSettings = ApplicationSingelton.getInstance().getPrinterSettings(getApplicationContext());
                    if (cardSettings.isActive())
                        assignAccessCardToVisitor();
                    else if (printSettings.isActive())
                        getLabelForVisitor();
                    else
                        hostPresent();
                }
                break;

            default:
                break;
        }
    }


    public void goToConfirmByHostNoAccessCard(){
        Intent visitConfirmScreen = new Intent(this, VisitVisitorToConfirmActivity.class);
        // CLEAR_TOP finishes any activities above an existing instance of the target in the task
        // instead of stacking a new copy on top.
        visitConfirmScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(visitConfirmScreen);
    }


    public void goToConfirmByHostAccessCard(){
        Intent visitConfirmScreen = new Intent(this, VisitHostAuthenticationActivity.class);
        // The VISITOR_CONFIRMATION target is passed as its string form under the ui_target extra.
        visitConfirmScreen.putExtra("ui_target", HostAuthenticatorTargetUi.VISITOR_CONFIRMATION.toString());
        visitConfirmScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(visitConfirmScreen);
    }


    public void goToRemoteConfirmationByHost(int internalHost){
        Intent visitConfirmScreen = new Intent(this, VisitHostRemoteConfirmationActivity.class);
        visitConfirmScreen.putExtra("ui_target", HostAuthenticatorTargetUi.VISITOR_CONFIRMATION.toString());
        // The host id travels as an int extra under remote_confirmation_id alongside the same
        // ui_target value.
        visitConfirmScreen.putExtra("remote_confirmation_id", internalHost);
        visitConfirmScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(visitConfirmScreen);
    }


    public void assignAccessCardToVisitor(){
        CardDispenserSettings cardSettings = ApplicationSingelton.getInstance().getCardDispenserSettings(getApplicationContext());
        // The settings are checked again, so a call made while the dispenser is inactive does
        // nothing and shows no dialog.
        if(cardSettings.isActive()) {
            try {
                // Passes a 10 000 ms timeout. A failure is logged and the front-desk dialog is
                // shown.
                cardDispenser.readFromBackDispenseAccessCard(timeCountInMilliSeconds);
            } catch (Exception e) {
                e.printStackTrace();
                ApplicationSingelton.getInstance().logException(e);
                showErrorDialogBoxOkGoHome("Something went wrong. Please see front desk.");
            }
        }
    }


    public void getLabelForVisitor(){
        SettingsPrinter printSettings = ApplicationSingelton.getInstance().getPrinterSettings(getApplicationContext());
        if(printSettings.isActive()){
            try{
                String idVisitor = VisitorDataWorkflowSingeltonPref.getInstance().getVisitorField(getApplicationContext(), "visitorId");
                // Integer.valueOf throws for a null, empty or non-numeric id such as "12a"; the
                // catch below then logs it and shows the front-desk dialog.
                int visitor_id = Integer.valueOf(idVisitor);
                // The badge is requested for the current visit id and the parsed visitor id.
                sManager.getVisitorBadge(VisitDataWorkflowSingelton.getInstance().getVisitId(), visitor_id);
            } catch(Exception e){
                e.printStackTrace();
                ApplicationSingelton.getInstance().logException(e);
                showErrorDialogBoxOkGoHome("Something went wrong. Please see front desk.");
            }
        }else{
            // With the printer inactive, the visitor sees the message for the lblKioskYouAreAllSet
            // key and is sent back home.
            showMessageAndBackToHome(TranslateCache.getInstance().get("lblKioskYouAreAllSet", "<center><br><font class=\"welcome-text-small-bold\" >Thank you you are all set</font><br></center>"));
        }
    }


    /**
     * Sends the given data to the badge printer. Unlike the other steps, a print failure here is
     * only logged and the visitor sees no error dialog.
     */
    public void printPadge(String applicationData){
        SettingsPrinter printSettings = ApplicationSingelton.getInstance().getPrinterSettings(getApplicationContext());
        // A call while the printer is inactive prints nothing and reports nothing.
        if(printSettings.isActive()){
            try{
                printingManager.printPadge(applicationData);
            } catch(Exception e){
                e.printStackTrace();
                ApplicationSingelton.getInstance().logException(e);
            }
        }
    }

    /**
     * Reports the visitor's arrival and the stored host-present answer to the server once both ids
     * pass their checks.
     */
    public void hostPresent(){
        try {
            int visit_id = VisitDataWorkflowSingelton.getInstance().getVisitId();
            String visitorIdString = VisitorDataWorkflowSingeltonPref.getInstance().getVisitorField(getApplicationContext(), "visitorId");
            // An empty stored visitor id is caught before parsing, so the dialog appears and a
            // specific exception is logged.
            if (TextUtils.isEmpty(visitorIdString)) {
                showErrorDialogBoxOkGoHome("Something went wrong. Please see front desk.");
                ApplicationSingelton.getInstance().logException(new Exception("hostPresent() visitorIdString is empty"));
            } else {
                // A visit id of 0 or below counts as missing, e.g. 0 when no visit has been set.
                if (visit_id <= 0) {
                    showErrorDialogBoxOkGoHome("Something went wrong. Please see front desk.");
                    ApplicationSingelton.getInstance().logException(new Exception("hostPresent() visitId <= 0"));
                } else {
                    // A non-empty but non-numeric id still throws here and lands in the catch
                    // block.
                    int visitor_id = Integer.valueOf(visitorIdString);
                    boolean isHostPresent = VisitorWorkflowSingelton.getInstance().getHostPresent(getApplicationContext());
                    sManager.getVisitorArrivedHostPresent(visit_id, visitor_id, isHostPresent);
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
            // The catch logs the visit id, visitor id, host answer and local time together, then
            // the exception itself, so the failing state can be matched to the stack trace.
            String timeHappened = DateFormat.getDateTimeInstance().format(new Date());
            String idVisitor = VisitorDataWorkflowSingeltonPref.getInstance().getVisitorField(getApplicationContext(), "visitorId");
            ApplicationSingelton.getInstance().log(0, "VisitHostPresentActivity", "VisitHostPresentActivity - hostPresent() - visit_id = " +  VisitDataWorkflowSingelton.getInstance().getVisitId() +
                    " visitor_id = " + idVisitor + " isPresent = " + VisitorWorkflowSingelton.getInstance().getHostPresent(getApplicationContext()) + " time happened = " + timeHappened);
            ApplicationSingelton.getInstance().logException(ex);
            showErrorDialogBoxOkGoHome("Something went wrong. Please see front desk.");
        }
    }
}
