/*
 * Drives the check-out screen where a visitor returns an access card. Each resume builds a new
 * CardDispenserManager for the CardDispenser310N. If the card dispenser permission is present, it
 * then asks the manager to read and collect a card within 20 seconds. Key releases other than
 * shift and enter are queued into the manager, and that queue is reset before each read. Cancel
 * and onDestroy call interrupReading on the manager; cancel then returns to WelcomeActivity with
 * CLEAR_TOP, and a missing permission shows an error dialog whose OK button checks again.
 */
package com.dalnovex.visitme.android.checkinterminal.visit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.WelcomeActivity;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.apphelper.HeaderBuilder;
import com.dalnovex.visitme.android.checkinterminal.apphelper.PermissionRequestor;
import com.dalnovex.visitme.android.checkinterminal.apphelper.keyevents.DalnovexKeyEvent;
import com.dalnovex.visitme.android.checkinterminal.components.ComponentType;
import com.dalnovex.visitme.android.checkinterminal.services.ServerException;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserManager;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserType;
import com.dalnovex.visitme.android.checkinterminal.workflow.WorkflowActivity;

import java.util.concurrent.TimeUnit;

/**
 * Lets a visitor check out by returning the access card to the card dispenser.
 */
public class VisitVisitorCheckOutAccessCardActivity extends WorkflowActivity {

	/**
	 * Created anew on every onResume and set to null in onDestroy, so the methods that use it rely
	 * on onResume having run first.
	 */
	private CardDispenserManager cardDispenser;

	/**
	 * Timeout passed to readCollectAccessCard on every read: 20000 ms, that is 20 seconds.
	 */
	private int timeCountInMilliSeconds = 20000;

	/**
	 * Static, so it is shared by every instance of this activity; it is true between onStart and
	 * onStop and decides whether showErrorDialogBox shows anything.
	 */
	static boolean activeityActive;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.visit_read_access_card);
		transFormComponents();
	}

	public void transFormComponents(){
		ApplicationSingelton.getInstance().setCurrentUI(getClass().getSimpleName(),getApplicationContext());
		ApplicationSingelton.getInstance().changeThemeColor(this, R.id.background,"background", ComponentType.BACKGROUND);
	    ApplicationSingelton.getInstance().changeThemeColor(this, R.id.txtTabVisitor,"tabVisitor", ComponentType.TEXT_VIEW);
	    ApplicationSingelton.getInstance().changeThemeColor(this, R.id.lblVisitorInsertAccessCard,"lblInsertAccessCard", ComponentType.TEXT_VIEW_TOP);
	    ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnVisitorCheckoutCancel,"btnCancel", ComponentType.BUTTON);
	}
	
	/**
	 * Init every needed variable for this kiosk activity.
	 */
	public void initVariables() {
		// A manager left from an earlier resume is interrupted before it is replaced, so its read
		// is stopped before the new manager starts one.
		if (this.cardDispenser != null){
			this.cardDispenser.interrupReading();
		}
		this.cardDispenser = new CardDispenserManager(
				this,
				CardDispenserType.CardDispenser310N,
				ApplicationSingelton.getInstance().getCardDispenserSettings(
						getApplicationContext()));
	}

	@Override
	public void onResume() {
		super.onResume();
		hideToolbar();
        HeaderBuilder.buildHeader(this); 
		// initVariables must run before initViews, because initViews may start a read on the
		// manager that initVariables creates.
		this.initVariables();
		this.initViews();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		if (this.cardDispenser != null){
			this.cardDispenser.interrupReading();
			this.cardDispenser = null;
		}
	}
	
	@Override
	public void onStart(){
		super.onStart();
        activeityActive = true;
	}
	
	@Override
	public void onStop(){
		super.onStop();
		activeityActive = false;
	}

	/**
	 * Button caller and event listener for the several button within the
	 * application.
	 * 
	 * @param view
	 *            View | the current view.
	 */
	public void onButtonClick(View view) {
		switch (view.getId()) {
		// Starts a fresh read with the same 20-second timeout and a cleared key queue.
		case R.id.btnVisitorAuthTryAgain:
			this.startReadingCard();
			break;
		case R.id.btnVisitorCheckoutCancel:
			this.cancelClickedBackHome();
			break;
		}
	}


	private void startReadingCard(){
		try {
			// Key events queued by onKeyUp before this point are cleared before the new read
			// starts.
			this.cardDispenser.resetKeyEventQueue();
			this.cardDispenser.readCollectAccessCard(this.timeCountInMilliSeconds, "");
		} catch (ServerException e) {
			// A ServerException is only printed; no dialog is shown and the screen stays as it is.
			e.printStackTrace();
		}
	}

	private void initViews() {
		//check permissions
		if(PermissionRequestor.hasCardDispenserPermission(getApplicationContext())) {
			this.startReadingCard();
		}else{
			this.showErrorDialogBox("The application does not has the proper card dispenser permissions !");
		}
	}

	/**
	 * Move back to the home activity.
	 */
	@Override
	public void cancelClickedBackHome() {
		if (this.cardDispenser != null){
			this.cardDispenser.interrupReading();
		}
		Intent intent = new Intent(getApplicationContext(),
				WelcomeActivity.class);
		// CLEAR_TOP closes the activities above an existing WelcomeActivity in the task, so the
		// check-out screens are not left on the back stack.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * This helper function formats the seconds part of a time as a two-digit string.
	 * 
	 * @param milliSeconds
	 *            long | time in milliseconds.
	 * @return the seconds within the current minute, zero-padded.
	 */
	protected String hmsTimeFormatter(long milliSeconds) {
		// Keeps only the seconds within the current minute: 125000 ms gives 125 seconds minus 2
		// minutes × 60 = 5, formatted as "05"; whole minutes and hours are dropped.
		String hms = String.format(
				"%02d",
				TimeUnit.MILLISECONDS.toSeconds(milliSeconds)
						- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
								.toMinutes(milliSeconds)));
		return hms;
	}

	@Override
	public void onBackPressed() {
		// The back key is ignored, so this screen is left through the cancel button rather than
		// through back.
		return;
	}

	@Override
	public void showErrorDialogBox(final String errorMsg) {
		// The dialog is only built while this activity is started; otherwise the message is
		// dropped.
		if(activeityActive) {
			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getResources().getString(R.string.db_title))
					.setMessage(errorMsg)
					.setPositiveButton(getResources().getString(R.string.db_okay), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							initViews();
						}
					})
					.show();
		}
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.d("KEY PRESSED", "-----------check out--------------");
		// Shift and enter are consumed as well, because the method returns true for every key.
		if(keyCode == KeyEvent.KEYCODE_SHIFT_LEFT || keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT || keyCode == KeyEvent.KEYCODE_ENTER) {
			// shift and enter keys are not forwarded to the card dispenser
		}else{
			char pressedKey = (char) event.getUnicodeChar();
			DalnovexKeyEvent key = new DalnovexKeyEvent(keyCode, pressedKey, true, event);
			Log.d("KEY PRESSED", String.valueOf(key.unicodeChar));
			this.cardDispenser.addKeyEvent(key);
		}
		return true;
	}

}
