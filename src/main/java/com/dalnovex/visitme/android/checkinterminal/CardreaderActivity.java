/*
 * Shows a card-reader screen that, when the device has NFC switched on, uses foreground dispatch
 * so MIFARE Classic tags seen while this screen is in front are delivered to it. onCreate picks
 * the screen state (unsupported, disabled, or waiting with an animation) and builds the pending
 * intent, filters and tech list kept in static fields. onResume and onPause switch dispatch on and
 * off with those fields. Each delivered intent goes from onNewIntent to resolveIntent, which
 * authenticates one sector, reads one block and shows it as text, or shows an error dialog.
 * checkAccess swaps in an allow or deny image and brings the animation back about five seconds
 * later.
 */
package com.dalnovex.visitme.android.checkinterminal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.apphelper.Errormessage;

import java.io.IOException;

public class CardreaderActivity extends Activity {

	/**
	 * Static, so the adapter and the three dispatch settings below are shared across instances;
	 * onCreate sets them and onResume and onPause read them.
	 */
	private static NfcAdapter mAdapter;

	private static IntentFilter[] mFilters;

	private static String[][] mTechLists;

	private static PendingIntent mPendingIntent;

	//TextView of the Reader Screen
	private TextView cardreader_txt;

	//ImageView of the Reader Screen
	private ImageView readerImage;

	//Animation of ImageView
	private AnimationDrawable readerAnimation;

	//Sector for MifareClassic
	private static final int SECTOR = 2;

	//Block for MifareClassic
	private static final int BLOCK = 9;

	private ApplicationSingelton service = ApplicationSingelton.getInstance(); 


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Set card reader view
		setContentView(R.layout.cardreader);

		//Init TextView
		cardreader_txt = (TextView) findViewById(R.id.cardreader_txt);

		//Init ImageView
		readerImage = (ImageView) findViewById(R.id.iv);

		// The manager returns a null adapter on a device without NFC hardware, which selects the
		// unsupported branch below.
		NfcManager manager = (NfcManager) getSystemService(Context.NFC_SERVICE);
		mAdapter = manager.getDefaultAdapter();

		if (mAdapter == null) {
			cardreader_txt.setText(R.string.cardreader_nfc_not_supported);
			readerImage.setImageResource(R.drawable.cardreader_not_available);

		} else {

			// When NFC is present but switched off, only the disabled text is set; mPendingIntent
			// stays null unless an earlier instance set it, and onResume then skips dispatch.
			if (mAdapter.isEnabled()) {

				//Show reader active text
				cardreader_txt.setText(R.string.cardreader_nfc_reader_avtive);

				//Set ImageView
				readerImage.setImageResource(R.drawable.readeranimation);
				//Get Animation of ImageView
				readerAnimation = (AnimationDrawable) readerImage.getDrawable();
				//start animation
				readerAnimation.start();

				mAdapter = NfcAdapter.getDefaultAdapter(this);
				// FLAG_ACTIVITY_SINGLE_TOP routes each tag intent to this running instance through
				// onNewIntent instead of starting a new copy of the activity.
				mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(
						this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

				// Accepts tech-discovered intents of any MIME type; the tech list below narrows
				// dispatch to tags that support MifareClassic.
				IntentFilter ndef = new IntentFilter(
						NfcAdapter.ACTION_TECH_DISCOVERED);
				try {
					ndef.addDataType("*/*");
				} catch (IntentFilter.MalformedMimeTypeException e) {
					// Wraps the checked exception so onCreate does not have to declare it.
					throw new RuntimeException("fail", e);
				}
				mFilters = new IntentFilter[] { ndef, };

				mTechLists = new String[][] { new String[] {
						MifareClassic.class.getName(), }, };

			} else {
				cardreader_txt.setText(R.string.cardreader_nfc_disabled);
			}

		}

	}
	
	
	 /**
	  * Ignores every action other than ACTION_TECH_DISCOVERED. It authenticates SECTOR 2 with the
	  * library's default key A and then reads BLOCK 9. Block 9 is the second block of sector 2,
	  * because sectors at the start of a Classic card hold four blocks each, so sector 2 spans
	  * blocks 8 to 11.
	  */
	 void resolveIntent(Intent intent) {
	        
	        String action = intent.getAction();
	        
	        //TECH_DISCOVERED
	        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
	            
	            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
	            
	            MifareClassic mfc = MifareClassic.get(tag);
	            try {
	                mfc.connect();
	                
	                String content = "";
	                
	                boolean auth = false;
	                
	                byte[] data;
	                
	                // auth sector
	                auth = mfc.authenticateSectorWithKeyA(SECTOR, MifareClassic.KEY_DEFAULT);
	                
	                if (auth) {
	                	// read the block
	                	data = mfc.readBlock(BLOCK);
	                	// All 16 block bytes are decoded with the platform default charset, so
	                	// zero padding after a shorter id also ends up in the shown text.
	                	content = new String(data);
	                	cardreader_txt.setText(content);
	                } else {
	                	// A failed authentication and an I/O error both lead to the same error
	                	// code.
	                	showErrorDialogBox("5000");
	                }
	               
	            } catch (IOException e) {
	                e.printStackTrace();
	                
	                showErrorDialogBox("5000");		                    	

	            } finally {
	                // Closing in finally releases the tag connection whether the read succeeded or
	                // threw.
	                try {
	                    mfc.close();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	            }
	        }  
	    }

	@Override
	public void onResume() {
		super.onResume();
		// Dispatch is enabled only after onCreate has built the pending intent, which happens only
		// when NFC was on.
		if (mAdapter != null) {
			if (mAdapter.isEnabled() && mPendingIntent != null)
				mAdapter.enableForegroundDispatch(this, mPendingIntent,
						mFilters, mTechLists);
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		Log.i("Foreground dispatch", "Discovered tag with intent: " + intent);
		resolveIntent(intent);
	}

	@Override
	public void onPause() {
		// Dispatch enabled in onResume has to be disabled again before the activity leaves the
		// foreground.
		super.onPause();
		if (mAdapter != null) {
			if (mAdapter.isEnabled())
				mAdapter.disableForegroundDispatch(this);
		}
	}


	public void OnBackIconClick(View view)
	{
		finish();
	}
	
	/**
	 * Needs readerAnimation, which onCreate sets only when NFC was on. After stopping it and
	 * showing green or red, a background thread waits 5000 ms and then posts returnRes to the UI
	 * thread.
	 */
	public void checkAccess(boolean allow) {
		
		readerAnimation.stop();
		
		if (allow) {
						
			readerImage.setImageResource(R.drawable.cardreader_green);
			
		}
		else {
			
			readerImage.setImageResource(R.drawable.cardreader_red);

		}
		
		Runnable r = new Runnable(){
			public void run(){	
				
				try {
					// The wait runs off the UI thread so the screen stays responsive; if the
					// thread is interrupted, returnRes is still posted, only sooner.
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();				}

			    runOnUiThread(returnRes);
			}
		};
		
		//restart the reader animation after 5 seconds
		Thread _thread = new Thread(null, r,"MagentoBackground");		
		_thread.start();
		
		
		
	}

	/**
	 * setImageResource installs a new drawable, so the animation is fetched again and started on
	 * that new instance.
	 */
	private Runnable returnRes = new Runnable(){
		public void run(){
			
			//Set ImageView
			readerImage.setImageResource(R.drawable.readeranimation);
			//Get Animation of ImageView
			readerAnimation = (AnimationDrawable) readerImage.getDrawable();
			//start animation
			readerAnimation.start();
		}	
	};
	
	
	/**
	 * The message text comes from Errormessage for the given code; the OK listener is empty
	 * because an AlertDialog button already dismisses the dialog.
	 */
	public void showErrorDialogBox(String errorCode) {

		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(getResources().getString(R.string.db_title))
		.setMessage(new Errormessage(errorCode, getApplicationContext()).get_errorText())

		.setPositiveButton(getResources().getString(R.string.db_okay),  new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

			}
		})

		.show();

	}


}
