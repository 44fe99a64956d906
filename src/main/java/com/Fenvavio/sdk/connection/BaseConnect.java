/*
 * Shared base for dispenser connections. It holds the status object that collects error codes,
 * connection flags that are static and so shared by every instance, a helper that loads a file
 * into bytes, and the countTimer watchdog. A subclass builds a ConnectionThread for each transfer
 * and hands it to countTimer, either directly for a blocking call or through TimerThreadDispenser
 * for a background one. countTimer starts the worker, polls its flags every 100 ms, and calls the
 * subclass's timeout() when the worker shows no progress in time.
 */
package com.Fenvavio.sdk.connection;

import android.util.Log;

import com.Fenvavio.sdk.CardDispenserInfo;
import com.Fenvavio.sdk.CardDispenserStatus;
import com.brother.ptouch.sdk.TimeoutSetting;
import com.brother.ptouch.sdk.util.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class BaseConnect implements ConnectInfoInterface {
	/**
	 * Worker threads write error codes here too, so an error set by one step is visible to every
	 * later step that checks errorCode.
	 */
	final CardDispenserStatus mStatus;
	final TimeoutSetting mTimeout;
	/**
	 * Static, so every connection object sees the same connected and multi state.
	 */
	static boolean mIsConnected = false;
	/**
	 * While set, the subclass's close() leaves the link open; cancel() and the subclass's
	 * timeout() clear it.
	 */
	static boolean mIsMulti = false;
	/**
	 * Volatile because it is set on the calling thread and cleared on the timer thread.
	 */
	static volatile boolean mIsTimerThread = false;
	static boolean mEnabledInStream = false;
	static boolean mEnabledOutStream = false;

	int receivedSize;

	BaseConnect(CardDispenserStatus status, TimeoutSetting timeout) {
		mStatus = status;
		mTimeout = timeout;
	}

	public void setIsConnected(boolean isConnected) {
		mIsConnected = isConnected;
	}

	public void cancel() {
		mIsMulti = false;
	}

	public boolean getMulti() {
		return mIsMulti;
	}

    public void setMulti(boolean isMulti) {
        mIsMulti = isMulti;
    }

	/**
	 * Returns the whole file as bytes, sized by available(), or null with mStatus.errorCode set
	 * when the file is missing or a read fails.
	 */
	public byte[] createPrnData(String fileName) {
		byte[] byteData = null;
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(fileName);
			byteData = new byte[inputStream.available()];

			for (int i = 0; i < byteData.length; i++) {
				try {
					byteData[i] = (byte) inputStream.read();
				} catch (Exception e) {
					e.printStackTrace();
					// A read failure stops the copy and returns null with errorCode set.
					mStatus.errorCode = CardDispenserInfo.ErrorCode.ERROR_INTERNAL_ERROR;
					byteData = null;
					break;
				}
			}

		} catch (FileNotFoundException e) {
			mStatus.errorCode = CardDispenserInfo.ErrorCode.ERROR_FILE_NOT_FOUND;
		} catch (IOException e) {
			mStatus.errorCode = CardDispenserInfo.ErrorCode.ERROR_INTERNAL_ERROR;
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return byteData;
	}

	@Override
	public boolean isAliveSendAsynchronous() {
		return mIsTimerThread;
	}

	/**
	 * Runs countTimer on its own thread so the caller does not block; the transfer's result is not
	 * handed back, only the busy flag.
	 */
	protected class TimerThreadDispenser extends Thread {
		int timeout;
		ConnectionThread thread;

		public TimerThreadDispenser(int timeout, ConnectionThread thread) {
			this.timeout = timeout;
			this.thread = thread;
			// Set in the constructor, on the caller's thread, so isAliveSendAsynchronous already
			// reports true before start() is called.
			mIsTimerThread = true;
		}

		@Override
		public void run() {
			countTimer(timeout, thread);
			mIsTimerThread = false;
		}
	}

	/**
	 * Starts the given worker and waits on it, returning the worker's mSucceed, or false if not
	 * connected or no progress is seen in time.
	 */
	boolean countTimer(int timeout, ConnectionThread thread) {

		if (!mIsConnected) {
			return false;
		}

		int count = 0;
		int maxCount = 0;
		if (timeout <= 0) {
			maxCount = 200; // default 200 ms
		} else {
			maxCount = timeout;
		}
		// The limit is counted in 100 ms polls: 3000 gives 30 polls, a negative value gives
		// 200/100 = 2, and values from 1 to 99 give 0, so the loop is skipped.
		maxCount = maxCount / 100;

		// The worker is started here, so callers pass it in unstarted.
		thread.start();

		while (count < maxCount) {

			// a timeout of 0 waits without limit
			if (timeout == 0) {
				count = 0;
			}

			// Each time the worker reports progress the count restarts, so the limit measures idle
			// time rather than total transfer time.
			if (thread.mCountReset) {
				count = 0;
				thread.mCountReset = false;
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}

			// Once the worker clears mDoing, wait for it to finish running before its mSucceed is
			// read.
			if (!thread.mDoing) {
				while (thread.isAlive()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
				if (thread.mSucceed) {
					return true;
				} else {
					Log.e("Brother Print SDK", "timeout.");
					return false;
				}
			}

			count++;
		}

		Logger.f_d("Brother Print SDK", "countTimer timeout ");
		// The subclass's timeout() is left to end the worker; countTimer does not join it.
		timeout();
		return false;
	}

}
