/*
 * Worker thread whose volatile flags report progress, completion and outcome to countTimer.
 */
package com.Fenvavio.sdk.connection;

public class ConnectionThread extends Thread {
	public volatile boolean mDoing;
	public volatile boolean mSucceed;
	public volatile boolean mCountReset;	
}
