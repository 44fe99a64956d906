/*
 * Authenticates a host by card, in one of two ways picked from the host-authentication card
 * dispenser settings. With reader type "mifare_1k" and dispenser permission, the card dispenser
 * manager reads the card. Otherwise a background task assembles a scanned code from key events
 * that onKeyUp pushes into a static queue, then sends it to HostAuthentication. onResume rebuilds
 * the views and starts reading, while onStop and onDestroy interrupt the dispenser, clear and null
 * the queue and cancel the task. goToVisitorsToConfirm picks the next screen from ui_target.
 */
package com.dalnovex.visitme.android.checkinterminal.visit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.WelcomeActivity;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.apphelper.HeaderBuilder;
import com.dalnovex.visitme.android.checkinterminal.apphelper.HostAuthentication;
import com.dalnovex.visitme.android.checkinterminal.apphelper.HostAuthenticatorTargetUi;
import com.dalnovex.visitme.android.checkinterminal.apphelper.PermissionRequestor;
import com.dalnovex.visitme.android.checkinterminal.apphelper.keyevents.DalnovexKeyEvent;
import com.dalnovex.visitme.android.checkinterminal.components.ComponentType;
import com.dalnovex.visitme.android.checkinterminal.services.AlertSendingManager;
import com.dalnovex.visitme.android.checkinterminal.services.ServerException;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserFactory;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserManager;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserSettings;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserType;
import com.dalnovex.visitme.android.checkinterminal.workflow.WorkflowActivity;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class VisitHostAuthenticationActivity extends WorkflowActivity {

	/**
	 * Shared between the UI thread, which adds in onKeyUp, and the background task, which polls.
	 * It is nulled on stop and destroy and recreated in startReadingCard and after each scan, so
	 * every reader checks for null first.
	 */
	private static ConcurrentLinkedQueue<DalnovexKeyEvent> eventQueue = new ConcurrentLinkedQueue<DalnovexKeyEvent>();
	private AnalysingKeyBoardInputTask mLongRunningTask;
	/**
	 * Set true in onStart and false in onStop and onDestroy; showErrorDialogBox only builds a
	 * dialog while it is true.
	 */
	static boolean activeityActive;
	private GifImageView gifKioskGiveCard;
	private GifImageView gifKioskWaveid;
	private int timeCountInMilliSeconds = 20000;
	private CardDispenserManager cardDispenser;
	/**
	 * Name of a HostAuthenticatorTargetUi value, read from the "ui_target" extra; it decides where
	 * goToVisitorsToConfirm navigates.
	 */
	private String ui_target;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.visit_host_authentication);
		transFormComponents();
		
		
		
		// Missing extras, or a missing or empty "ui_target", fall back to VISITOR_TO_CONFIRM_LIST,
		// so ui_target is never null when goToVisitorsToConfirm calls equals on it.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			this.ui_target = extras.getString("ui_target");
			
			if(TextUtils.isEmpty(this.ui_target)) {
				this.ui_target = HostAuthenticatorTargetUi.VISITOR_TO_CONFIRM_LIST.toString();
			}
		} else {
			this.ui_target = HostAuthenticatorTargetUi.VISITOR_TO_CONFIRM_LIST.toString();
		}
		
	}

	public void transFormComponents() {
		ApplicationSingelton.getInstance().setCurrentUI(this.getClass().getSimpleName(), this.getApplicationContext());
		
		ApplicationSingelton.getInstance().changeThemeColor(this, R.id.background, "background", ComponentType.BACKGROUND);
		ApplicationSingelton.getInstance().changeThemeColor(this, R.id.txtTabHost, "tabHost", ComponentType.TEXT_VIEW);
		ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnHostAuthCancel, "btnCancel", ComponentType.BUTTON);
		ApplicationSingelton.getInstance().changeThemeColor(this, R.id.lblHostInsertAccessCard, "lblInsertAccessCard", ComponentType.TEXT_VIEW_TOP);
	}
	
	/**Init the variables */
	public void initVariables() {
		gifKioskGiveCard = (GifImageView)this.findViewById(R.id.gifKioskGiveCard);
		String kioskModel = ApplicationSingelton.getInstance().getKioskModel(this.getApplicationContext());

		gifKioskWaveid = (GifImageView)this.findViewById(R.id.gifKioskWaveid);

		try {
			// Each known kiosk model string selects its own swipe animation; any other model gets
			// the v1_1 animation.
			if(kioskModel.equals("1_1")) {
	            GifDrawable gifWaveid = new GifDrawable( getResources(), R.drawable.kiosk_v1_1_waveid_swipe);
	            gifKioskWaveid.setImageDrawable(gifWaveid);
			} else if(kioskModel.equals("1_2")) {
	            GifDrawable gifWaveid = new GifDrawable( getResources(), R.drawable.kiosk_v1_2_waveid_swipe);
	            gifKioskWaveid.setImageDrawable(gifWaveid);
			} else if(kioskModel.equals("2_1")) {
	            GifDrawable gifWaveid = new GifDrawable( getResources(), R.drawable.kiosk_v2_1_waveid_swipe);
	            gifKioskWaveid.setImageDrawable(gifWaveid);
			} else if(kioskModel.equals("2_2")) {
	            GifDrawable gifWaveid = new GifDrawable( getResources(), R.drawable.kiosk_v2_2_waveid_swipe);
	            gifKioskWaveid.setImageDrawable(gifWaveid);
			} else { 
				// default like v1_1
	            GifDrawable gifWaveid = new GifDrawable( getResources(), R.drawable.kiosk_v1_1_waveid_swipe);
	            gifKioskWaveid.setImageDrawable(gifWaveid);
			}
		} catch(IOException e) {
			// A GIF that fails to load is only printed, leaving the wave-id view without an
			// animation while reading still goes on.
			e.printStackTrace();
		}
		
		// This manager is the one that receives key events in onKeyUp and is interrupted by
		// cancelClickedBackHome, onStop and onDestroy.
		this.cardDispenser = new CardDispenserManager(this,CardDispenserType.CardDispenser310N,ApplicationSingelton.getInstance().getCardDispenserHostAuthenticationSettings(this));
		
	}

	/**
	 * {@inheritDoc}
	 * Initialize the variables and start reading the card
	 */
	@Override
	public void onResume() {
		super.onResume();
		hideToolbar();
		// initViews calls startReadingCard, so reading starts again on every resume after the
		// header and views are rebuilt.
		HeaderBuilder.buildHeader(this);
		initVariables();
		initViews();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		activeityActive = false;

		// release the card reader ----------------------------
		if (this.cardDispenser != null) {
			// Interrupting the dispenser first stops a read from the front slot that is still
			// running before references are dropped.
			this.cardDispenser.interrupReading();
			this.cardDispenser = null;
		}
		// ------------------------------


		if (eventQueue != null) {
			eventQueue.clear();
			// With the static queue null, onKeyUp stops queueing keys and the task's loop polls
			// nothing.
			eventQueue = null;			
		}
		
		if (mLongRunningTask != null && !mLongRunningTask.isCancelled()) {
			mLongRunningTask.cancel(true);
			// cancel(true) marks the task cancelled, so this loop spins only until isCancelled
			// reports true; doInBackground also checks isCancelled to leave its polling loop.
			while (!mLongRunningTask.isCancelled()) {
				// Wait for cancel to be completed
			}
			mLongRunningTask = null;
		}
		
		if(this.gifKioskGiveCard != null) {
			this.gifKioskGiveCard = null;
		}
		
		if(this.gifKioskWaveid != null) {
			this.gifKioskWaveid = null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onStart() {
		super.onStart();
		activeityActive = true;
	}

	/**
	 * Release the card reader and stop the keyboard input task before stopping
	 * {@inheritDoc}
	 */
	@Override
	public void onStop() {
		super.onStop();
		activeityActive = false;

		// release the card reader ----------------------------
		if (this.cardDispenser != null) {
			this.cardDispenser.interrupReading();
			this.cardDispenser = null;
		}
		// ------------------------------


		if (eventQueue != null) {
			eventQueue.clear();
			eventQueue = null;			
		}
		
		if (mLongRunningTask != null && !mLongRunningTask.isCancelled()) {
			mLongRunningTask.cancel(true);
			while (!mLongRunningTask.isCancelled()) {
				// Wait for cancel to be completed
			}
			mLongRunningTask = null;
		}
		
		if(this.gifKioskGiveCard != null) {
			this.gifKioskGiveCard = null;
		}
		
		if(this.gifKioskWaveid != null) {
			this.gifKioskWaveid = null;
		}
	}

	public void onButtonClick(View v) {
		switch (v.getId()) {
		case R.id.btnHostAuthCancel:
			cancelClickedBackHome();
			break;
		case R.id.btnHostAuthTryAgain: 
			// Restarts reading with the current views and dispenser manager, without running
			// initVariables again.
			startReadingCard();
			break;
		}
	}


	private void startReadingCard() {
		CardDispenserSettings cardDispenserSettings = ApplicationSingelton.getInstance().getCardDispenserHostAuthenticationSettings(this.getApplicationContext());

		try {
			// Only "mifare_1k" uses the dispenser's reader; every other reader type is treated as
			// keyboard input read by the background task.
			if(cardDispenserSettings.getCardReaderType().equals("mifare_1k")) {
				
				// check if we have permission to dispense the access card
				boolean hasPermission = PermissionRequestor.hasCardDispenserPermission(this.getApplicationContext());
				
				if ( hasPermission ) {
					// for show gif
					gifKioskGiveCard.setVisibility(View.VISIBLE);
					gifKioskWaveid.setVisibility(View.GONE);

					// Dropping keys queued in the dispenser before a new read keeps earlier input
					// out of this card's number.
					cardDispenser.resetKeyEventQueue();
					cardDispenser.readFromFrontAndDispenseAccessCard(0,-1);
				} else {
					// Without permission, an alert naming the front desk id and device id goes to
					// the server, then the error dialog shows; its OK button calls initViews and
					// so tries again.
					AlertSendingManager alertSender = new AlertSendingManager(VisitHostAuthenticationActivity.this);
					try {
						alertSender.applicationAlert("The application does not has the proper card dispenser permissions ! "+ApplicationSingelton.getInstance().getFrontDesk(this.getApplicationContext()).getFrontDeskId()+" - "+ApplicationSingelton.getInstance().getDeviceID() , "Card dispenser permission issue");
					} catch (ServerException e) {
						// A failed alert send is logged but does not stop the error dialog from
						// showing.
						e.printStackTrace();
						ApplicationSingelton.getInstance().logException(e);
					}
					showErrorDialogBox("The application does not has the proper card dispenser permissions !");
				}
			} else {
				// for show gif
				gifKioskGiveCard.setVisibility(View.GONE);
				gifKioskWaveid.setVisibility(View.VISIBLE);

				// The old task is cancelled before a new queue is installed, so two tasks never
				// poll the same static queue.
				if (mLongRunningTask != null) {
					mLongRunningTask.cancel(true);
				}
				eventQueue = new ConcurrentLinkedQueue<DalnovexKeyEvent>();
				mLongRunningTask = new AnalysingKeyBoardInputTask(this);
				mLongRunningTask.execute();
			}
		} catch(ServerException e) {
			e.printStackTrace();
			// Any ServerException while starting the reader ends in the retrying error dialog.
			showErrorDialogBox("The card reader could not be started: " + e.getMessage());
		}
	}

	private void initViews() {
		initVariables();
		
		startReadingCard();
	}
	
	@Override
	public void cancelClickedBackHome(){
		
		// check if card dispencer is still busy
		if (this.cardDispenser != null) {
			// Stops a read still in progress so the dispenser is not left busy when the welcome
			// screen opens.
			this.cardDispenser.interrupReading();
		}
		
		// FLAG_ACTIVITY_CLEAR_TOP clears the workflow screens above an existing WelcomeActivity.
		startActivity(new Intent(getApplicationContext(),WelcomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}
	
	@Override
	public void showErrorDialogBox(String msg) {
		if (activeityActive) {
			new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(getResources().getString(R.string.db_title))
			.setMessage(msg)
			.setPositiveButton(getResources().getString(R.string.db_okay), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Every error dialog acts as a retry: OK reruns initViews, which re-creates
					// the dispenser manager and starts reading again.
					initViews();
				}
			})
			.show();
		}
	}
	
	public void goToVisitorsToConfirm(Integer hostId, Integer visitorId) {
		// For the list target, hostId goes under "host_id" and visitorId under "visit_id"; the
		// confirmation target opens with no extras, and any other target value navigates nowhere.
		if(this.ui_target.equals(HostAuthenticatorTargetUi.VISITOR_TO_CONFIRM_LIST.toString())) {
			Intent moveToNextScreen = new Intent(getApplicationContext(), VisitVisitorsToConfirmListActivity.class);
			moveToNextScreen.putExtra("host_id",hostId);
			moveToNextScreen.putExtra("visit_id",visitorId);
			moveToNextScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(moveToNextScreen);
		} else if(this.ui_target.equals(HostAuthenticatorTargetUi.VISITOR_CONFIRMATION.toString())) {
			Intent moveToNextScreen = new Intent(getApplicationContext(), VisitVisitorToConfirmActivity.class);
			moveToNextScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(moveToNextScreen);
		}
	}

	@Override
	public void onBackPressed() {
		// disable back button
		
	}
	
	/**
	 * When key events are pressed, this app will save the pressed keys into a 
	 * queue that can be read asynchroniously by the AnalysingKeyBoardInputTask
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.d("KEY PRESSED","-------------------------");
		switch ( keyCode ) {
		// Shift and Enter are skipped, so only character keys reach the queue and the dispenser.
		case KeyEvent.KEYCODE_SHIFT_LEFT:
		case KeyEvent.KEYCODE_SHIFT_RIGHT:
		case KeyEvent.KEYCODE_ENTER:
			// skip this button
			break;
		default:
			// The key is turned into its Unicode character; keys with none give getUnicodeChar 0,
			// which is added to the code like any other character.
			char c = (char) event.getUnicodeChar();
			DalnovexKeyEvent keyEvent = new DalnovexKeyEvent(keyCode, c,true, event);
			Log.d("KEY PRESSED",""+keyEvent.unicodeChar);
			if (eventQueue != null) {
				eventQueue.add(keyEvent);
			}
			
			// Every character key goes to the dispenser as well, whether or not the queue exists.
			this.cardDispenser.addKeyEvent(keyEvent);
		}

		// Returning true marks every key-up as handled, including back.
		return true; // disable back button
	}

	/**
	 * This class will transform the key events to a srtring and authenticate
	 * the barcode with the server.
	 *
	 */
	private static class AnalysingKeyBoardInputTask extends AsyncTask<Void, Void, JSONObject> {

		private Context context;
		private Activity activity;
		public ProgressDialog progrDialog;
		private boolean duplicateBlocker;

		public AnalysingKeyBoardInputTask(Context context) {
			this.context = context;
			// The context must be an Activity, because onPostExecute passes it to
			// HostAuthentication.anaylyseResult.
			this.activity = (Activity)context;
			
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			duplicateBlocker = true;
			int i = 0;
			String barcodeString = "";
			// Polls without blocking until the code ends with the terminator "sss" or the task is
			// cancelled. Example: keys a, b, 1, s, s, s give "ab1sss", which becomes "ab1" and
			// then "AB1". replace removes every "sss" in the string, not only the trailing one.
			while (i == 0 && !isCancelled()) {
				// A local copy of the static field keeps the null check and poll on the same queue
				// even if the UI thread nulls or replaces the field meanwhile.
				ConcurrentLinkedQueue<DalnovexKeyEvent> queue = eventQueue;
				DalnovexKeyEvent item = queue != null ? queue.poll() : null;

				if (item != null) {
					if (item instanceof DalnovexKeyEvent) {
						barcodeString += item.unicodeChar;
						if (barcodeString.endsWith("sss")) {

							Log.d("end",barcodeString);
							
							barcodeString = barcodeString.replace("sss", "");
							barcodeString = barcodeString.toUpperCase();
							
							Log.d("",barcodeString);
							
							i = 1;
						}
					}
				}
			}

			/**
			 * Check if there is a card processor needed to be executed
			 */
			
			
			CardDispenserSettings cardDispenserSettings = ApplicationSingelton.getInstance().getCardDispenserHostAuthenticationSettings(context);
			
			String cardNumber = barcodeString;
			// The scanned code goes through the configured script only when settings exist, the
			// processor is active and the script is not empty; otherwise the uppercased code is
			// used as the card number.
			if( cardDispenserSettings != null ) {
				if( cardDispenserSettings.isCardProcessorActive() ) {
					if( !TextUtils.isEmpty(cardDispenserSettings.getCardProcessor()) ) {
						cardNumber = CardDispenserFactory.parseDynamicJavascript(barcodeString,cardDispenserSettings);

					}
				}
			}
			
			
			// A fresh queue drops any keys that arrived after the terminator before the next scan.
			eventQueue = new ConcurrentLinkedQueue<DalnovexKeyEvent>();
			
			
			// The server call runs here on the background thread; -1 is passed as the first
			// argument and the JSON result goes to onPostExecute.
			return HostAuthentication.authenticateHost(-1,cardNumber,context);
		}



		@Override
		protected void onPostExecute(final JSONObject result) {
			// Runs on the UI thread, so HostAuthentication can use the activity to act on the
			// server's answer.
			HostAuthentication.anaylyseResult(result,activity);
			Log.d("EVENT IN THREAD", "--------------onPostExecute-----------");
			// dismiss progress dialog and update ui
			if (progrDialog != null) {
				progrDialog.cancel();
			}
		}
	}
}
