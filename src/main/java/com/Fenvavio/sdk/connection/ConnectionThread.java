package com.Fenvavio.sdk.connection;

/**
 * Flags the worker writes and countTimer polls: mDoing false means finished, mCountReset restarts
 * the timer.
 */
public class ConnectionThread extends Thread {
	public boolean mDoing;
	public boolean mSucceed;
	public boolean mCountReset;	
}
