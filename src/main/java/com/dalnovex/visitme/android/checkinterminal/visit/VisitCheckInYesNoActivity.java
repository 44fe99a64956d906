package com.dalnovex.visitme.android.checkinterminal.visit;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;

import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.components.ComponentType;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserSettings;
import com.dalnovex.visitme.android.checkinterminal.workflow.VisitorWorkflowSingelton;
import com.dalnovex.visitme.android.checkinterminal.workflow.WorkflowActivity;

/**
 * User interface asking the visitor whether to check in or check out
 * Note : if the card dispenser is activated and has no cards left, the check in button is disabled
 *
 */
public class VisitCheckInYesNoActivity extends WorkflowActivity {

	/** Tracking double clicks */
	private long mLastClickTime = 0L;

	/**
	 * When the initial activity is created, all view components are loading based on the current theme
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.visit_check_in_yes_no);
		transFormComponents();
		
		hideToolbar();
		
		CardDispenserSettings cardDispenserSettings = ApplicationSingelton.getInstance().getCardDispenserSettings(getApplicationContext());
		
		Button btnCheckIn = (Button) findViewById(R.id.btnCheckIn);
		// Check-in is disabled only when the dispenser is active and its card count is 0 or lower.
		// When the dispenser is inactive, the count is never read.
		if ( cardDispenserSettings.isActive() ) {
			if ( cardDispenserSettings.getCardCount() > 0 ) {
				btnCheckIn.setEnabled(true);
			} else {
				btnCheckIn.setEnabled(false);
			}
		} else {
			btnCheckIn.setEnabled(true);
		}
		
		
	}

	/**
	 * Read the variables from ApplicationSingelton with the current extracted theme code
	 * Change view components such as text, color, font, etc. based on theme
	 */
	private void transFormComponents() {
		ApplicationSingelton.getInstance().setCurrentUI(this.getClass().getSimpleName(), this.getApplicationContext());
		
		ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnCheckIn, "btnCheckIn", ComponentType.BUTTON);
		ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnCheckOut, "btnCheckOut", ComponentType.BUTTON);
		ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnVisitCheckInCancel, "btnCancel", ComponentType.BUTTON);
		ApplicationSingelton.getInstance().changeThemeColor(this, R.id.txtVisitCheckInYesNoQuestion, "boxCheckInCheckOut", ComponentType.TEXT_VIEW);
		
		ApplicationSingelton.getInstance().changeThemeColor(this, R.id.background, "background", ComponentType.BACKGROUND);

	}
	
	/**
	 * Navigation listener for the visitor based on current buttons
	 */
	public void onButtonClick(View v) {
		// Clicks less than 1500 ms after the last accepted click are dropped, and they do not move
		// the timer. If a click is accepted at 10000 ms, a tap at 11000 ms is ignored and the next
		// one is accepted from 11500 ms on. This keeps a double tap from starting two activities.
		if (SystemClock.elapsedRealtime() - mLastClickTime < 1500) {
			return;
		}
		mLastClickTime = SystemClock.elapsedRealtime();
		switch(v.getId()){
			case R.id.btnCheckIn:
				// The workflow singleton picks the next screen, so check-in does not name a fixed
				// activity here.
				startActivity(VisitorWorkflowSingelton.getInstance().nextWorkflowComponent(this));
				break;
			case R.id.btnCheckOut:
				
				CardDispenserSettings cardDispenserSettings = ApplicationSingelton.getInstance().getCardDispenserSettings(getApplicationContext());
				// Which check-out screen opens depends on the dispenser's active flag. Both
				// screens are started with CLEAR_TOP.
				if ( cardDispenserSettings.isActive() ) {
					startActivity(new Intent(getApplicationContext(), VisitVisitorCheckOutAccessCardActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				} else {
					startActivity(new Intent(getApplicationContext(), VisitVisitorCheckOutLookUpActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				}
				
				
				break;
			case R.id.btnVisitCheckInCancel:
				cancelClickedBackHome();
				break;
		}
	}

	/**
	 * The back key is swallowed, so the visitor can leave only through the three buttons.
	 */
	@Override
	public void onBackPressed() {
		// disable back button
		
	}
    
}
