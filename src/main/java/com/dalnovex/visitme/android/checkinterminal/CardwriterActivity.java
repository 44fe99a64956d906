/*
 * Writes a badge id, passed in the launching intent's "badgeID" extra, into one block of a MIFARE
 * Classic tag held to the device. onCreate reads the extra and, if NFC is on, starts the waiting
 * animation and fills the static dispatch fields that onResume and onPause use to switch
 * foreground dispatch on and off. Each tag intent goes from onNewIntent to writeTag. writeTag
 * authenticates sector 2 and writes a zero-padded 16-byte block. It then stops the animation and,
 * on success, shows a dialog whose OK button closes the screen. mInWriteMode is set while a write
 * is under way so a second write is not started on top of it.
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

import com.dalnovex.visitme.android.checkinterminal.apphelper.Errormessage;

import java.io.IOException;

public class CardwriterActivity extends Activity {

	private static NfcAdapter mAdapter;

	private static IntentFilter[] mFilters;

	private static String[][] mTechLists;

	private static PendingIntent mPendingIntent;

	/**
	 * Replaced in each onCreate from the intent extra and read by writeTag when it builds the
	 * block.
	 */
	private static String badgeID = "";

	//TextView of the Reader Screen
	private TextView cardreader_txt;

	//ImageView of the Reader Screen
	private ImageView readerImage;

	//Animation of ImageView
	private AnimationDrawable readerAnimation;

	//boolean for writing operation
	private boolean mInWriteMode;

	//Sector for MifareClassic
	private static final int SECTOR = 2;

	//Block for MifareClassic
	private static final int BLOCK = 9;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Set card reader view
		setContentView(R.layout.cardreader);

		Bundle bundle = getIntent().getExtras();
		// The launching intent must carry a "badgeID" string extra, because writeTag turns this
		// value into bytes.
		badgeID = bundle.getString("badgeID");

		//Init TextView
		cardreader_txt = (TextView) findViewById(R.id.cardreader_txt);

		//Init ImageView
		readerImage = (ImageView) findViewById(R.id.iv);

		NfcManager manager = (NfcManager) getSystemService(Context.NFC_SERVICE);
		NfcAdapter defaultAdapter = manager.getDefaultAdapter();

		if (defaultAdapter == null) {
			cardreader_txt.setText(R.string.cardreader_nfc_not_supported);
			readerImage.setImageResource(R.drawable.cardreader_not_available);

		} else {

			if (defaultAdapter.isEnabled()) {

				//Show reader active text
				cardreader_txt.setText(R.string.cardreader_nfc_reader_avtive);

				//Set ImageView
				readerImage.setImageResource(R.drawable.readeranimation);
				//Get Animation of ImageView
				readerAnimation = (AnimationDrawable) readerImage.getDrawable();
				//start animation
				readerAnimation.start();

				mAdapter = NfcAdapter.getDefaultAdapter(this);
				mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(
						this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

				// Matches ACTION_TAG_DISCOVERED with no data type, unlike the reader screen's
				// tech-discovered filter; the tech list still names MifareClassic.
				IntentFilter tagDetected = new IntentFilter(
						NfcAdapter.ACTION_TAG_DISCOVERED);
				mFilters = new IntentFilter[] {tagDetected};

				mTechLists = new String[][] { new String[] {MifareClassic.class.getName()}};

			} else {
				cardreader_txt.setText(R.string.cardreader_nfc_disabled);
			}

		}
	}


	/**
	 * Returns silently when the tag does not support MifareClassic. A failed authentication writes
	 * nothing and shows no dialog; only a completed writeBlock leads to the success dialog.
	 */
	public void writeTag(Tag tag, String tagText) {

		MifareClassic mfc = MifareClassic.get(tag);
		if (mfc == null) {
			return;
		}
		boolean written = false;

		try {
			mfc.connect();
			boolean auth = false;
			auth = mfc.authenticateSectorWithKeyA(SECTOR,
					MifareClassic.KEY_DEFAULT);

			if (auth) {

				//Check wrinting operation
				if (!mInWriteMode) {
					// mInWriteMode is set before the block is built and cleared in finally after
					// close, so a write already in progress is not started again.
					mInWriteMode = true; //set mode to : block is currently beeing written to
					// WRITE THE BlOCK
					byte[] badgeIDByte = badgeID.getBytes();
					// Example: badgeID "AB12" gives the bytes 'A','B','1','2' followed by 12 zero
					// bytes; an id longer than 16 bytes is cut to its first 16, since a block
					// holds exactly 16.
					byte[] data = new byte[16];
					for (int i= 0; i < data.length; i++ ) {
						if (i < badgeIDByte.length) {
							data [i] = badgeIDByte[i];
						} else {
							data [i] = 0x00;
						}
					}
					// Block 9 lies in sector 2, which was authenticated above, so the write uses
					// that authentication.
					mfc.writeBlock(BLOCK, data);
					written = true;
				};

			}
		} catch (IOException e) {

			showErrorDialogBox("5000");
			mInWriteMode = false;


		} finally {
			try {
				mfc.close();
				mInWriteMode = false; // done

			} catch (IOException e) {
				showErrorDialogBox("5000");
			}
		}

		// Stops the waiting animation for every outcome that reaches this point, whether or not
		// the block was written.
		readerAnimation.stop();
		if (!written) {
			return;
		}

		//Show success dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.cardwriter_success));
		builder.setPositiveButton(getResources().getString(R.string.db_okay), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Confirming the success dialog closes the writer screen.
				mInWriteMode = false; // done
				finish();

			}

		});
		builder.show();

	}

	@Override
	public void onResume() {
		super.onResume();
		if (mAdapter != null) {
			if (mAdapter.isEnabled())
				mAdapter.enableForegroundDispatch(this, mPendingIntent,
						mFilters, mTechLists);
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		Log.i("Foreground dispatch", "Discovered tag with intent: " + intent);
		// Every intent delivered here is treated as a tag to write; the intent's action is not
		// checked.
		Tag tag =intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		writeTag(tag, "test");

	}

	@Override
	public void onPause() {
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
