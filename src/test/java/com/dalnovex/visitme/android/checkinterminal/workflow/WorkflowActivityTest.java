package com.dalnovex.visitme.android.checkinterminal.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.dalnovex.visitme.android.checkinterminal.WelcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WorkflowActivityTest {

    private WorkflowActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(WorkflowActivity.class).setup().get();
    }

    private void waitSeconds(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String nextScreen() {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void inactivityTimerReturnsHome() {
        activity.restartCountDownTimerSomebodyThere();
        waitSeconds(59);
        assertNull(nextScreen());
        waitSeconds(2);
        assertEquals(WelcomeActivity.class.getName(), nextScreen());
    }

    @Test
    public void stoppedTimerStaysOnScreen() {
        activity.restartCountDownTimerSomebodyThere();
        activity.stopCountDownTimerSomebodyThere();
        waitSeconds(120);
        assertNull(nextScreen());
    }

    @Test
    public void cancelDialogYesGoesHomeAndNoRestartsTheTimer() {
        activity.showCancelDialogBox();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nextScreen());
        assertNotNull(activity.countDownTimerSomeBodyThere);
        waitSeconds(61);
        assertEquals(WelcomeActivity.class.getName(), nextScreen());

        activity.showCancelDialogBox();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WelcomeActivity.class.getName(), nextScreen());
    }
}
