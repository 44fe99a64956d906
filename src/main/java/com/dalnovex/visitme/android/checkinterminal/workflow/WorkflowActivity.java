package com.dalnovex.visitme.android.checkinterminal.workflow;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.CountDownTimer;
import android.view.View;

import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.ShowMessageActivity;
import com.dalnovex.visitme.android.checkinterminal.WelcomeActivity;
import com.dalnovex.visitme.android.checkinterminal.apphelper.cache.TranslateCache;

/**
 * Base of the kiosk's screens: full screen without toolbar, the inactivity ("is somebody there?")
 * timer that returns to the home screen, and the dialogs and messages every screen shares.
 */
public class WorkflowActivity extends Activity {

    /**
     * How long a screen waits for a touch before it returns home, in milliseconds.
     */
    public static final long SOMEBODY_THERE_TIMEOUT = 60000;

    /**
     * The inactivity timer. It stays null until the first restart, so subclasses null-check it.
     */
    protected CountDownTimer countDownTimerSomeBodyThere;

    /**
     * Hides the action bar and puts the window in kiosk full screen. Safe to call any number of
     * times.
     */
    public void hideToolbar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Cancels a running countdown and starts a full one. When it runs out the screen leaves the
     * visitor flow through cancelClickedBackHome, so overrides that stop hardware run too. Must be
     * called on the main thread.
     */
    public void restartCountDownTimerSomebodyThere() {
        stopCountDownTimerSomebodyThere();
        countDownTimerSomeBodyThere = new CountDownTimer(SOMEBODY_THERE_TIMEOUT, SOMEBODY_THERE_TIMEOUT) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                countDownTimerSomeBodyThere = null;
                cancelClickedBackHome();
            }
        };
        countDownTimerSomeBodyThere.start();
    }

    public void startStopSomebodyThere() {
        restartCountDownTimerSomebodyThere();
    }

    /**
     * Stops the countdown until the next restart.
     */
    public void stopCountDownTimerSomebodyThere() {
        if (countDownTimerSomeBodyThere != null) {
            countDownTimerSomeBodyThere.cancel();
            countDownTimerSomeBodyThere = null;
        }
    }

    /**
     * Asks whether the visitor wants to cancel. Yes goes home, No closes the dialog and starts the
     * countdown again, which the caller stopped before opening it.
     */
    public void showCancelDialogBox() {
        TranslateCache translate = TranslateCache.getInstance();
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getResources().getString(R.string.db_title))
                .setMessage(translate.get("cancel_check_in_question", "Do you want to cancel?"))
                .setCancelable(false)
                .setPositiveButton(translate.get("yes", "Yes"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        cancelClickedBackHome();
                    }
                })
                .setNegativeButton(translate.get("no", "No"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        restartCountDownTimerSomebodyThere();
                    }
                })
                .show();
    }

    public void cancelClickedBackHome() {
        backHome();
    }

    public void backHome() {
        stopCountDownTimerSomebodyThere();
        startActivity(new Intent(getApplicationContext(), WelcomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    /**
     * Shows the text; OK only closes the dialog. Must run on the UI thread.
     */
    public void showErrorDialogBox(String message) {
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getResources().getString(R.string.db_title))
                    .setMessage(message)
                    .setPositiveButton(getResources().getString(R.string.db_okay), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }
    }

    /**
     * Shows the text; OK goes home. It cannot be dismissed otherwise, so the kiosk never stays on
     * the screen.
     */
    public void showErrorDialogBoxOkGoHome(String message) {
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getResources().getString(R.string.db_title))
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.db_okay), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            backHome();
                        }
                    })
                    .show();
        }
    }

    /**
     * Shows the HTML message on ShowMessageActivity, which returns home after its default time.
     */
    public void showMessageAndBackToHome(String message) {
        stopCountDownTimerSomebodyThere();
        Intent i = new Intent(getApplicationContext(), ShowMessageActivity.class);
        i.putExtra("message", message);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    /**
     * As above, shown for the given number of seconds.
     */
    public void showMessageAndBackToHome(String message, int seconds) {
        stopCountDownTimerSomebodyThere();
        Intent i = new Intent(getApplicationContext(), ShowMessageActivity.class);
        i.putExtra("message", message);
        i.putExtra("time", seconds);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    /**
     * An information box; OK only closes it.
     */
    public void startDialogBox(String message) {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("InfoBox")
                .setMessage(message)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Where a screen that identifies a host by card goes on with the host found
     * (HostAuthentication); screens that read host cards override it.
     */
    public void goToVisitorsToConfirm(Integer hostId, Integer visitId) {
    }
}
