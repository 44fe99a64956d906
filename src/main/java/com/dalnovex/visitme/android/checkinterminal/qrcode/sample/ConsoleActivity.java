/*
 * Serial console screen: the send button writes the typed hex text to the port, incoming data is
 * appended to a text box, and two buttons switch the light on or off through the base class.
 */
package com.dalnovex.visitme.android.checkinterminal.qrcode.sample;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dalnovex.visitme.android.checkinterminal.R;

import java.io.IOException;

public class ConsoleActivity extends SerialPortActivity {
	EditText mReception;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.console);
		mReception = (EditText) findViewById(R.id.EditTextReception);
		Button ButtonEmission = (Button) findViewById(R.id.ButtonEmission);
		ButtonEmission.setOnClickListener(new View.OnClickListener() {
			public void onClick (View arg0) {
				EditText EditTextEmission = (EditText) findViewById(R.id.EditTextEmission);
				CharSequence text = EditTextEmission.getText();
				if (text.length() > 0)
				{
					// Copies the text into a String that hexStringToBytes converts two characters
					// at a time, so an odd trailing character is dropped; for example, "55A" sends
					// one byte.
					char buffer[] = new char[text.length()];
					for (int i =0 ; i<text.length() ; i++) {
						buffer[i] = text.charAt(i);
					}
					// Returns when the port failed to open in onCreate.
					if (mOutputStream == null) {
						return;
					}
					try {
						mOutputStream.write(hexStringToBytes(new String(buffer)));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	protected void onDataReceived(final byte[] buffer, final int size) {
		// Called on the read thread, so the UI update is posted to the main thread. Each read uses
		// a new array, so later reads do not overwrite this one.
		runOnUiThread(new Runnable() {
			public void run() {
				if (mReception != null) {
					// Chunks longer than three bytes that start with 0x55, 0xAA are shown as
					// uppercase hex; anything else is decoded as text with the default charset.
					if (size > 3 && buffer[0] == (byte)0x55 && buffer[1] == (byte)0xAA) {
						mReception.append(bytesToHexString(buffer, size).toUpperCase());
					} else {
						mReception.append(new String(buffer, 0, size));
					}
				}
			}
		});
	}

	public void changeActivity(View view){
		switch (view.getId())
		{
			case R.id.btnLEDOn:
				switchOnLight();
				break;
			case R.id.btnLEDOff:
				switchOffLight();
				break;

			default:
				break;
		}
	}
 }
