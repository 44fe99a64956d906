/*
 * Base activity that opens the serial port from the Application in onCreate, reads it on a
 * background thread and hands each chunk to the subclass through onDataReceived. Output goes
 * through mOutputStream, which subclasses and the two light-switch methods use to write bytes.
 * onDestroy interrupts the reader and closes the port. Static and instance helpers convert between
 * byte arrays and hex strings.
 */
package com.dalnovex.visitme.android.checkinterminal.qrcode.sample;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.dalnovex.visitme.android.checkinterminal.qrcode.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;

public abstract class SerialPortActivity extends Activity {

	protected Application mApplication;
	protected SerialPort mSerialPort;
	protected OutputStream mOutputStream;
	private InputStream mInputStream;
	private ReadThread mReadThread;
	private boolean readingQrCodeRunning;

	/**
	 * Loops until interrupted, reading up to 64 bytes per call. It stops on an IOException or when
	 * no input stream exists.
	 */
	private class ReadThread extends Thread {
		@Override
		public void run() {
			super.run();
			while(!isInterrupted()) {
				int size;
				try {
					// A new array is allocated on each pass, so a buffer handed to onDataReceived
					// is not reused by the next read.
					byte[] buffer = new byte[64];
					if (mInputStream == null) return;
					size = mInputStream.read(buffer);
					// Only reads that return at least one byte are passed on.
					if (size > 0) {
						onDataReceived(buffer, size);
					}
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
			}
		}
	}
	private void DisplayError(CharSequence message) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle("Error");
		b.setMessage(message);
		b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// OK finishes this activity, so a port error ends the screen.
				SerialPortActivity.this.finish();
			}
		});
		b.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApplication = (Application) getApplication();

		// If opening fails, an error dialog is shown that finishes the activity, the streams stay
		// null and no read thread starts. switchOnLight and switchOffLight then return false.
		try {
			mSerialPort = mApplication.getSerialPort();
			mOutputStream = mSerialPort.getOutputStream();
			mInputStream = mSerialPort.getInputStream();

			/* Create a receiving thread */
			mReadThread = new ReadThread();
			mReadThread.start();
		} catch (SecurityException | IOException | InvalidParameterException e) {
			DisplayError(e.toString());
		}
	}

	/**
	 * Runs on the read thread, not the UI thread; size is the count of valid bytes at the start of
	 * buffer.
	 */
	protected abstract void onDataReceived(final byte[] buffer, final int size);

	@Override
	protected void onDestroy() {
		// The thread may be null if opening failed, in which case only the port close runs.
		if (mReadThread != null)
			mReadThread.interrupt();
		mApplication.closeSerialPort();
		mSerialPort = null;
		super.onDestroy();
	}

	/**
	 * Returns lowercase hex, two digits per byte, for the first size bytes; for example, {0x0A,
	 * 0xFF} with size 2 gives "0aff". Returns null for a null or empty array.
	 */
	public static String bytesToHexString(byte[] bytes, int size) {
		StringBuilder buffer = new StringBuilder("");
		if (bytes == null || bytes.length <= 0) {
			return null;
		}
		for (int i = 0; i < bytes.length && i < size; i++) {
			int v = bytes[i] & 0xFF;
			String hv = Integer.toHexString(v);
			// Pads single-digit values: 10 gives "a" from toHexString, which becomes "0a".
			if (hv.length() < 2) {
				buffer.append(0);
			}
			buffer.append(hv);
		}
		return buffer.toString();
	}

	/**
	 * Reads two characters per byte, high nibble first: "0aff" is uppercased to "0AFF" and gives
	 * {0x0A, (byte)0xFF}. Returns null for null or empty input.
	 */
	public byte[] hexStringToBytes(String hexString) {
		if (hexString == null || hexString.equals("")) {
			return null;
		}
		hexString = hexString.toUpperCase();
		int length = hexString.length() / 2;
		char[] hexChars = hexString.toCharArray();
		byte[] d = new byte[length];
		for (int i = 0; i < length; i++) {
			int pos = i * 2;
			d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
		}
		return d;
	}

	public byte charToByte(char c) {
		// The position in the digit string is the nibble value, e.g. 'B' gives 11. Uppercase input
		// is expected, which hexStringToBytes ensures.
		return (byte) "0123456789ABCDEF".indexOf(c);
	}

	public boolean switchOffLight() {
		// Writes this fixed hex command. Returns false when the port is not open or the write
		// throws, and true after a successful write.
		String offTemplate = "55AA24010000DA";
		if (mOutputStream == null || offTemplate.length() <= 0) {
			return false;
		}
		char buffer[] = new char[offTemplate.length()];
		for (int i = 0; i < offTemplate.length(); i++) {
			buffer[i] = offTemplate.charAt(i);
		}
		try {
			mOutputStream.write(hexStringToBytes(new String(buffer)));
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public boolean switchOnLight() {
		// Works like switchOffLight but sends the other fixed command.
		String onTemplate = "55AA24010001DB";
		if (mOutputStream == null || onTemplate.length() <= 0) {
			return false;
		}
		char buffer[] = new char[onTemplate.length()];
		for (int i = 0; i < onTemplate.length(); i++) {
			buffer[i] = onTemplate.charAt(i);
		}
		try {
			mOutputStream.write(hexStringToBytes(new String(buffer)));
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
