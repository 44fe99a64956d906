/*
 * Drives a serial-attached QR code reader for the Activity passed to the constructor. Each public
 * command method starts a ServerConnector task on the shared thread pool, passing a method name
 * and a JSON options string. In the background the task opens the port, then either writes
 * hex-encoded reader commands or loops on reads until a 64-character code has been assembled. It
 * then closes the port and returns a result map. On the UI thread, onPostExecute routes that map
 * to callbacks on the current screen, chosen by the activity's class name. The port, its streams,
 * the stillReading flag and the receivedData buffer belong to the outer manager, so every task
 * shares them.
 */
package com.dalnovex.visitme.android.checkinterminal.services;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.dalnovex.visitme.android.checkinterminal.WelcomeActivity;
import com.dalnovex.visitme.android.checkinterminal.admin.AdminQrCodeActivity;
import com.dalnovex.visitme.android.checkinterminal.apphelper.DalnovexSmartConverter;
import com.dalnovex.visitme.android.checkinterminal.qrcode.SerialPort;
import com.dalnovex.visitme.android.checkinterminal.services.qr.QrCommand;
import com.dalnovex.visitme.android.checkinterminal.services.qr.QrReaderResponse;
import com.dalnovex.visitme.android.checkinterminal.visit.VisitQuickCodeActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class QrCodeReaderManager {

	private Activity activity;
	private Context context;
	/**
	 * Hex text gathered by onDataReceived, reset when each read starts; after the read the admin
	 * screen displays it.
	 */
	private StringBuilder receivedData;
	/**
	 * When true, receivedData is kept after a code is found, so the admin screen sees every byte
	 * read rather than only what followed the last code.
	 */
	private boolean debuMode = false;
	public ProgressDialog progrDialog;
	protected volatile SerialPort mSerialPort;
	protected volatile OutputStream mOutputStream;
	private volatile InputStream mInputStream;
	private final int bufferSize = 1024;
	/**
	 * Volatile because the read loop runs on a pool thread while interruptReading and
	 * closeSerialPort clear it from other threads; the loop checks it only between reads.
	 */
	private volatile boolean stillReading = false;

	/**
	 * The context must be an Activity, or the cast throws ClassCastException.
	 */
	public QrCodeReaderManager(Context context) {
		this.context = context;
		this.activity = (Activity) context;
	}
	
	public boolean isDebuMode() {
		return debuMode;
	}
	
	public void setDebuMode(boolean debuMode) {
		this.debuMode = debuMode;
	}
	
	public void interruptReading() {
		this.stillReading = false;
	}
	
	public boolean isStillReading() {
		return this.stillReading;
	}
	
	/**
	 * Exceptions are swallowed here, so a failed open leaves the port or stream fields null;
	 * doInBackground detects that with its null check.
	 */
	public void initSerialCommunication() {
		try {
			this.mSerialPort = this.getSerialPort();
			this.mOutputStream = this.mSerialPort.getOutputStream();
			this.mInputStream = this.mSerialPort.getInputStream();
		} catch (SecurityException | IOException | InvalidParameterException e) {
				
		}
	}
	
	/**
	 * Opens the port lazily and caches it in mSerialPort, so later calls return the same port
	 * until closeSerialPort sets the field back to null.
	 */
	public SerialPort getSerialPort()
			throws SecurityException, IOException, InvalidParameterException {
		if (mSerialPort == null) {
			/* Read serial mPort parameters */
			SharedPreferences sp = this.context.getSharedPreferences(
					"android_serialport_api.sample_preferences", Context.MODE_PRIVATE);
			String mPort = sp.getString("DEVICE", "");
			
			String baudrate = sp.getString("BAUDRATE", "-1");
			int mBaudrate = Integer.decode(baudrate).intValue();
			mSerialPort = new SerialPort(new File("/dev/ttyS4"), 9600, 0);
		}
		return mSerialPort;
	}

	/**
	 * Clearing stillReading ends any running read loop after its current read; nulling the port
	 * makes the next getSerialPort open a new one.
	 */
	public void closeSerialPort() {
		if (this.stillReading) {
			this.stillReading = false;
		}
		if (mSerialPort != null) {
			mSerialPort.close();
			mSerialPort = null;
		}
	}
	
	/**
	 * The options string is parsed in doInBackground but only deactivate_reader reads values from
	 * it.
	 */
	public void readQrCode() throws ServerException {
		new ServerConnector().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, "read_qr_code", "action=get_session_id_json");
	}
	
	public void switchOnLight() throws ServerException {
		new ServerConnector().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, "switch_on_led", "action=get_session_id_json");
	}
	
	public void switchOffLight() throws ServerException {
		new ServerConnector().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, "switch_off_led", "action=get_session_id_json");
	}
	
	public void activateReader() throws ServerException {
		new ServerConnector().executeOnExecutor(
			AsyncTask.THREAD_POOL_EXECUTOR, "activate_reader", "action=get_session_id_json");
	}
	
	public void deactivateReader() throws ServerException {
		this.deactivateReader(false, false, false);
	}
	
	public void deactivateReader(boolean isQuickFlow, boolean toQuickCheckInView) throws ServerException {
		this.deactivateReader(isQuickFlow, toQuickCheckInView, false);
	}
	
	public void deactivateReader(boolean isQuickFlow) throws ServerException {
		this.deactivateReader(isQuickFlow, false, false);
	}
	
	/**
	 * The three flags go into the options JSON and are copied into the result map, so
	 * onPostExecute can pick the next screen without other state.
	 */
	public void deactivateReader(boolean isQuickFlow, boolean toQuickCheckInView, boolean toHostView) throws ServerException {
		JSONObject options = new JSONObject();
		try {
			options.put("isQuickFlow", isQuickFlow);
			options.put("toQuickCheckInView", toQuickCheckInView);
			options.put("toHostView", toHostView);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new ServerConnector().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, "deactivate_reader", options.toString());
	}

	/**
	 * One instance runs one command. Tasks run on THREAD_POOL_EXECUTOR, so several can be active
	 * at once and act on the same outer port fields.
	 */
	private class ServerConnector extends AsyncTask<String, Void, HashMap<String, Object>> {

		private final int bufferSize = 1024;
		QrReaderResponse qrReaderResponse = new QrReaderResponse();

		protected void onPreExecute() {}

		@Override
		protected HashMap<String, Object> doInBackground(String... params) {
			String method = params[0];
			JSONObject options = new JSONObject();
			try {
				String json = params[1];
				if(params.length >= 2 && StringUtils.isNotBlank(json)) {
					options = new JSONObject(json);
				}
			} catch (JSONException e1) {
				options = new JSONObject();
			}
			
			// Keys used: success, method, message, qr_code_content, and for deactivate_reader the
			// three routing flags.
			HashMap<String, Object> rMap = new HashMap<String, Object>();
			initSerialCommunication();
			try {
				// The flags are copied before the connection check so they are in the map even
				// when the device cannot be reached.
				if(method.equals("deactivate_reader")) {
					rMap.put("isQuickFlow", options.getBoolean("isQuickFlow"));
					rMap.put("toQuickCheckInView", options.getBoolean("toQuickCheckInView"));
					rMap.put("toHostView", options.getBoolean("toHostView"));
				}
				// All three must be set, which holds only if initSerialCommunication succeeded on
				// this or an earlier call.
				if (mSerialPort == null || mOutputStream == null || mInputStream == null) {
					Log.i("", "");
					throw new Exception("Cannot connect to device");
				}
				if (method.equals("activate_reader")) {
					this.switchOnLight();
					this.switchOnBuzzer();
					this.activateQrReadering();
					rMap.put("success", true);
				} else if (method.equals("deactivate_reader")) {
					this.switchOffLight();
					this.switchOffBuzzer();
					this.deactivateQrReadering();
					rMap.put("success", true);
				} else if (method.equals("switch_on_led")) {
					this.switchOnLight();
					// Switching the LED reports success false even when the write worked;
					// onPostExecute ignores these methods.
					rMap.put("success", false);
				} else if (method.equals("switch_off_led")) {
					this.switchOffLight();
					rMap.put("success", false);
				} else {
					stillReading = true;
					this.qrReaderResponse = new QrReaderResponse();
					receivedData = new StringBuilder();
					while(stillReading) {
						try {
							byte[] buffer = new byte[bufferSize];
		
							if(mInputStream == null) {
								stillReading = false;
								break;
							}
		
							int available = mInputStream.available();
							int size = mInputStream.read(buffer);
		
							// A read returning zero or -1 adds nothing and the loop tries again.
							if (size > 0) {
								this.onDataReceived(buffer, size);
							}
		
							// The loop stops once the response object reports that its end has
							// been reached. The code becomes qr_code_content.
							if (this.qrReaderResponse.isEndReached()) {
								Log.i("", this.qrReaderResponse.getQrCodeContent());
								String qrCodeContent = qrReaderResponse.getQrCodeContent();
								rMap.put("success", true);
								rMap.put("qr_code_content", qrCodeContent);
								stillReading = false;
								this.qrReaderResponse = null;
							}
						} catch (IOException e) {
							e.printStackTrace();
							break;
						}
					}
				}
	
				// The port is closed after every command, so each task opens it again through
				// initSerialCommunication.
				closeSerialPort();
			} catch (Exception e) {
				Log.e("", "");
				rMap.put("message", e.getMessage());
			}
			// Makes sure onPostExecute always finds a success value.
			if(!rMap.containsKey("success")) {
				rMap.put("success", false);
			}
			rMap.put("method", method);
			return rMap;
		}
		
		/**
		 * The whole 1024-byte buffer is turned into hex, then only the first size*2 characters are
		 * kept. For example, a 3-byte read adds 6 characters. Nothing is parsed until the
		 * accumulated text holds the marker and is longer than 140 characters.
		 */
		protected synchronized void onDataReceived(byte[] buffer, int size) {
			String rawResponse = this.bytesToHexString(buffer, buffer.length);
			rawResponse = rawResponse.toUpperCase();
			Log.d("QR VALUE", "//////////////////////////////////////////");
			Log.d("QR VALUE", rawResponse);
			Log.d("QR VALUE", "//////////////////////////////////////////");
			if(rawResponse.length() > 0) {
				receivedData.append(rawResponse.substring(0, size*2));
			}
			String rawData = receivedData.toString();
			
			// lastIndexOf takes the newest response when several have built up, and the +8 skips
			// the 8-character marker itself.
			if(rawData.contains("55AA3000") && rawData.length() > 140) {
				/*Get hex-string of body of the last qr-code response */
				String hexRawData = rawData.substring(rawData.lastIndexOf("55AA3000") + 8, rawData.length());
				String asciiRawData = DalnovexSmartConverter.hexToAscii(hexRawData);
				String qrCode = this.qrReaderResponse.cleanUpQrCode(asciiRawData);
				// Only a cleaned code of at least 64 characters counts as complete and is cut to
				// exactly 64; a shorter result waits for more bytes, and a later response replaces it.
				if(qrCode.length() >= 64) {
					qrCode = qrCode.substring(0, 64);
					this.qrReaderResponse.addResponseData(qrCode);
					if(!debuMode) {
						// Emptying the buffer makes the next response start on its own; in debug
						// mode the old text stays for display.
						receivedData.setLength(0);
					}
				}
				
			}
		}
		
		/**
		 * Copies the sequence into a String and turns each hex pair into one byte. Returns false
		 * when there is no stream, the sequence is empty or the write fails; the helper methods
		 * below ignore that result.
		 */
		private boolean sendCommand(CharSequence sequenceToBySend) {
			Log.i("QrCodeReaderManager", "Try to send code " + sequenceToBySend);
			boolean rValue = false;
			if (mOutputStream != null && sequenceToBySend.length() > 0) {
				char[] sequenceToBySendArr = new char[sequenceToBySend.length()];
				for (int i = 0; i < sequenceToBySend.length(); i++) {
					sequenceToBySendArr[i] = sequenceToBySend.charAt(i);
				}
				try {
					mOutputStream.write(this.hexStringToBytes(new String(sequenceToBySendArr)));
					Log.i("QrCodeReaderManager", "Send success " + sequenceToBySend);
					rValue = true;
				} catch (IOException e) {
					rValue = false;
					e.printStackTrace();
				}
				
			}
			return rValue;
		}
		
		/**
		 * Reads up to 64 bytes and logs them as hex. Returns true unless an IOException occurs,
		 * even when nothing was read.
		 */
		private boolean readResponse(CharSequence write) {
			boolean rValue = false;
			try {
				byte[] buffer = new byte[64];
				if (mInputStream != null) {
					int size = mInputStream.read(buffer);
					if (size > 0) {
						String usedBytes = this.bytesToHexString(buffer, 64);
						Log.i("read", usedBytes);
					}

				}
				rValue = true;
			} catch (IOException e) {
				rValue = false;
				e.printStackTrace();
			}
			return rValue;
		}
		
		/**
		 * This and the other command helpers return true whatever sendCommand reports.
		 */
		public boolean switchOnLight() {
			this.sendCommand(QrCommand.SWITCH_ON_LIGHT);
			return true;
		}
		
		public boolean switchOffLight() {
			this.sendCommand(QrCommand.SWITCH_OFF_LIGHT);
			return true;
		}
		
		public boolean switchOnBuzzer() {
			this.sendCommand(QrCommand.SWITCH_ON_BUZZER);
			return true;
		}
		
		public boolean switchOffBuzzer() {
			this.sendCommand(QrCommand.SWITCH_OFF_BUZZER);
			return true;
		}
		
		public boolean activateQrReadering() {
			this.sendCommand(QrCommand.SWITCH_ON_CODE_READING);
			return true;
		}
		
		public boolean deactivateQrReadering() {
			this.sendCommand(QrCommand.SWITCH_OFF_CODE_READING);
			return true;
		}
		
		/**
		 * Each byte is masked to 0-255 and zero-padded to two lowercase digits. For example, bytes
		 * 0x0A and 0xF3 become "0af3". An empty array gives null, not "".
		 */
		private String bytesToHexString(byte[] src, int size) {
			StringBuilder stringBuilder = new StringBuilder("");
			if (src == null || src.length <= 0) {
				return null;
			}
			for (int i = 0; i < src.length && i < size; i++) {
				int v = src[i] & 0xFF;
				String hv = Integer.toHexString(v);
				if (hv.length() < 2) {
					stringBuilder.append(0);
				}
				stringBuilder.append(hv);
			}
			return stringBuilder.toString();
		}

		/**
		 * Runs on the UI thread. It dismisses the progress dialog, then dispatches on the method
		 * and on the activity's class name compared with fully qualified names.
		 */
		protected void onPostExecute(HashMap<String, Object> payload) {

			if (progrDialog != null) {
				progrDialog.cancel();
			}

			String method = (String) payload.get("method");

			String activityName = activity.getLocalClassName();

			if (method.equals("switch_on_led")) {
			} else if (method.equals("switch_off_led")) {
			} else if (method.equals("activate_reader")) {
				if (activityName.equals("com.dalnovex.visitme.android.checkinterminal.WelcomeActivity")) {
					try {
						// On the welcome screen, activation chains straight into a read task, so
						// reading begins only after the activation commands have been sent.
						readQrCode();
					} catch (ServerException e) {
						e.printStackTrace();
					}
				}
				if (activityName.equals("com.dalnovex.visitme.android.checkinterminal.visit.VisitQuickCodeActivity")) {
					VisitQuickCodeActivity cActivity = (VisitQuickCodeActivity) activity;
					cActivity.activateQrCodeReading();
				}
			} else if (method.equals("deactivate_reader")) {
				Log.i("", "");
				// toHostView is checked first and wins over isQuickFlow.
				if((Boolean) payload.get("toHostView")) {
					if (activityName.equals("com.dalnovex.visitme.android.checkinterminal.WelcomeActivity")) {
						WelcomeActivity cActivity = (WelcomeActivity) activity;
						cActivity.changeToHostFeaturesView();
					}
				} else {
					if((Boolean) payload.get("isQuickFlow")) {
						if((Boolean) payload.get("toQuickCheckInView")) {
							if (activityName.equals("com.dalnovex.visitme.android.checkinterminal.WelcomeActivity")) {
								WelcomeActivity cActivity = (WelcomeActivity) activity;
								cActivity.changeToQuickCheckInActivityAfterDeactivateReader();
							}
						} else {
							if (activityName.equals("com.dalnovex.visitme.android.checkinterminal.WelcomeActivity")) {	
								WelcomeActivity cActivity = (WelcomeActivity) activity;
								cActivity.changeToNextQuickCheckInWorkflowAfterDeactivateReader();
							}
							if (activityName.equals("com.dalnovex.visitme.android.checkinterminal.visit.VisitQuickCodeActivity")) {	
								VisitQuickCodeActivity cActivity = (VisitQuickCodeActivity) activity;
								cActivity.changeToNextQuickCheckInWorkflowAfterDeactivateReader();
							}
						}
					} else {
						if (activityName.equals("com.dalnovex.visitme.android.checkinterminal.WelcomeActivity")) {
							WelcomeActivity cActivity = (WelcomeActivity) activity;
							cActivity.changeToNextCheckInWorkflowAfterReaderWasDeactivated();
						}
					}
				}
			} else {
				
				// Null when no code was found, for example after an interrupt, an I/O error or a
				// failed connection; the value is passed on as it is.
				String qrCodeContent = (String) payload.get("qr_code_content");
				if (activityName.equals("com.dalnovex.visitme.android.checkinterminal.WelcomeActivity")) {
					WelcomeActivity cActivity = (WelcomeActivity) activity;
					try {
						cActivity.loadQrCodeFromServer(qrCodeContent);
					} catch (ServerException e) {
						e.printStackTrace();
					}
				}
				if (activityName.equals("com.dalnovex.visitme.android.checkinterminal.visit.VisitQuickCodeActivity")) {
					VisitQuickCodeActivity cActivity = (VisitQuickCodeActivity) activity;
					try {
						cActivity.loadQrCodeFromServer(qrCodeContent);
					} catch (ServerException e) {
						e.printStackTrace();
					}
				}
				if (activityName.equals("com.dalnovex.visitme.android.checkinterminal.admin.AdminQrCodeActivity")) {
					AdminQrCodeActivity cActivity = (AdminQrCodeActivity) activity;
					// Shows the raw hex gathered by the read.
					if(receivedData != null) {
						cActivity.showQrReaderResonse(receivedData.toString());
					}
					boolean success = (boolean) payload.get("success");
					// On failure the toast shows the stored message, which may be null when the
					// loop only stopped.
					if(!success) {
						cActivity.showToast((String) payload.get("message"));
					} else {
						cActivity.showToast(qrCodeContent);
					}
					
				}

			}
		}

		/**
		 * Reads two hex digits per byte. For example, "1F0A" gives 0x1F and 0x0A. A trailing odd
		 * digit is dropped, and null or "" gives null.
		 */
		public byte[] hexStringToBytes(String hexString) {
			if (hexString == null || hexString.equals("")) {
				return null;
			}
			hexString = hexString.toUpperCase();
			int length = hexString.length()/2;
			char[] hexChars = hexString.toCharArray();
			byte[] d = new byte[length];
			for (int i = 0; i < length; i++) {
				int pos = i * 2;
				d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
			}
			return d;
		}
		
		public byte charToByte(char c) {
			// Upper-case hex digits map to 0-15; any other character gives -1.
			return (byte) "0123456789ABCDEF".indexOf(c);
		}

	}

}
