/*
 * Manages one USB session with the card dispenser. startCommunication clears the cancel flag, and
 * init checks the shared info, builds a UsbConnection with its timeout if none exists, opens it
 * and starts a watchdog thread; the connection is then put in multi mode so finish leaves it open.
 * endCommunication turns multi mode off and calls finish, which closes and drops the connection
 * and waits for the watchdog to end. The info, result status and cancel flag are static and shared
 * by every instance, while the connection and watchdog belong to each instance.
 */
package com.Fenvavio.sdk;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.Fenvavio.sdk.CardDispenserInfo.ErrorCode;
import com.Fenvavio.sdk.connection.BaseConnect;
import com.Fenvavio.sdk.connection.UsbConnection;
import com.Fenvavio.sdk.connection.UsbConnectionSetting;
import com.brother.ptouch.sdk.Printer;
import com.brother.ptouch.sdk.util.Logger;

public class CardDispenser {
	
	private BaseConnect mConnect;
	
	/**
	 * Watchdog started by init; finish sets its stop flag and waits for it to end.
	 */
	private TimerThread timerTh;
	private static CardDispenserInfo mPrinterInfo;
	/**
	 * Shared status object that init, cancel and the connection write errors into; nothing here
	 * resets it to ERROR_NONE, so an earlier error stays until a caller changes it.
	 */
	private static CardDispenserStatus mResult = new CardDispenserStatus();
	/**
	 * Cancel flag polled by the watchdog; set by cancel and cleared when communication starts and
	 * ends.
	 */
	private static boolean mCancel = false;
	public static final String ACTION_USB_PERMISSION_CARD_DISPENSER = "com.Fenvavio.sdk.USB_PERMISSION";

	private class TimerThread extends Thread
	{
		private int mProcessTime = 0;
		/**
		 * Volatile because stopFlag is called from finish on another thread.
		 */
		private volatile boolean mTimerStop;
		
		public TimerThread(int time) {
			mProcessTime = time;
			mTimerStop = false;
		}
		
		public void stopFlag() {
			mTimerStop = true;
		}

		@Override
		public void run() {
			// Counts down in 500 ms steps, so a 3-second timeout gives 3000 / 500 = 6 sleeps. If
			// the count runs out with no stop or cancel, it turns multi mode off, records
			// ERROR_CANCEL and calls cancel. A timeout under 500 ms gives zero sleeps and cancels
			// at once, and a timeout of zero or less never fires.
			if (mProcessTime > 0)
			{
				for (int i=0; i<(mProcessTime / (int)500); i++)
				{
					if (isCancel())
					{
						return;
					}

					try {
						sleep(500);
					} catch (InterruptedException e) {
					}

					if (mTimerStop)
					{
						return;
					}
				}
				// Reads the field once into a local so a concurrent finish that nulls mConnect
				// cannot clear it between the check and the call.
				BaseConnect connect = mConnect;
				if (connect != null)
				{
					connect.setMulti(false);
				}
				mResult.errorCode = ErrorCode.ERROR_CANCEL;
				cancel();
			}
		}
	}

	  public static boolean isCancel() {
			return mCancel;
		}
		  
		public static void setCancel(boolean cancel) {
			CardDispenser.mCancel = cancel;
		}

	public static CardDispenserInfo getUserCardDispenserInfo() {
		return mPrinterInfo;
	}

	public static void setUserCardDispenserInfo(CardDispenserInfo UserPrinterInfo) {
		CardDispenser.mPrinterInfo = UserPrinterInfo;
	} 
	
	public boolean setCardDispenserInfo(CardDispenserInfo info) {
		setUserCardDispenserInfo(info);
		Logger.f_d("Brother Print SDK", "setCardDispenserInfo start");
		return true;
	}
	
	/**
	 * Creates a default info on first use, so this never returns null.
	 */
	public CardDispenserInfo getCardDIspenserInfo() {
		if (getUserCardDispenserInfo() == null)
		{
			setUserCardDispenserInfo(new CardDispenserInfo());
		}
		return getUserCardDispenserInfo();
	} 
	
	public static CardDispenserStatus getResult() {
		return mResult;
	}
	
	
    public UsbDevice getUsbDevice(UsbManager usbManager) {
    	// Stores the manager for the connection settings before looking up the device.
    	UsbConnectionSetting.setUsbManager(usbManager);
    	return UsbConnection.getUsbDevice(usbManager);
    }

	private boolean init()
	{
		Logger.f_d("Crt Reader SDK", "init start");
		// Without info there is no timeout to build a connection from, so this fails with
		// ERROR_INVALID_PARAMETER.
		if (getUserCardDispenserInfo() == null) {
			Logger.f_d("Crt Reader SDK", "mPrinterInfo == null");
			getResult().errorCode = ErrorCode.ERROR_INVALID_PARAMETER;
			return false;
		}
		if (mConnect == null) {
			Logger.f_d("Brother Print SDK", "getCom == null");
			// If there is no connection information, create it from Printer information
			UsbConnectionSetting setting = new UsbConnectionSetting(Printer.getSpec());
			// An existing connection is reused; a new one takes its timeouts from the shared info.
			mConnect = new UsbConnection(setting, getResult(), getUserCardDispenserInfo().timeout);
		}
		if (getUserCardDispenserInfo() != null) {
			// connect with printer
			if (!mConnect.open()) {
				// Multi mode is not yet set here, so finish closes the failed connection and stops
				// any watchdog.
				finish();
				return false;
			}
			if (timerTh == null) {
				// Seconds are converted to milliseconds for the watchdog's 500 ms steps.
				timerTh = new TimerThread(getUserCardDispenserInfo().timeout.processTimeoutSec * 1000);
				timerTh.start();
			}
		} else {
			Logger.f_d("Crt Reader SDK", "mConnect == null");
			if (getResult().errorCode == ErrorCode.ERROR_NONE) {
				getResult().errorCode = ErrorCode.ERROR_INVALID_PARAMETER;
			}
			return false;
		}
		return true;
	}
	  
	public boolean startCommunication() {
		setCancel(false);
		if(init()) {
			// Multi mode keeps the connection open between operations, because finish closes only
			// when it is off.
			mConnect.setMulti(true);
			return true;
		} else {
			return false;
		}
	}
	
	public boolean endCommunication() {
		setCancel(false);
		// Nothing to close when no connection was ever opened.
		if (mConnect == null) return true;
		mConnect.setMulti(false);
		return finish();
	}
	
	public boolean cancel() {
		getResult().errorCode = ErrorCode.ERROR_CANCEL;
		setCancel(true);
		BaseConnect connect = mConnect;
		if (connect != null) {
			connect.cancel();
		}
		return true;
	}
	
	private boolean finish() {
		// Any recorded error forces multi mode off so the connection is closed below.
		if (getResult().errorCode != ErrorCode.ERROR_NONE) {
			if (mConnect != null) {
				mConnect.setMulti(false);
			}
		}
		if (mConnect != null && !mConnect.getMulti()) {
			// close the connection with the printer
			mConnect.close();
			mConnect = null;
		}
		if (timerTh != null) {
			timerTh.stopFlag();
			// Polls every 100 ms; the watchdog checks its stop flag only after each 500 ms sleep,
			// so this can wait up to about that long.
			while (timerTh.isAlive()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {}
			}
			timerTh = null;
		}
		return true;
	}
}
