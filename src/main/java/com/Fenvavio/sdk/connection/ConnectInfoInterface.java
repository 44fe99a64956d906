/*
 * Transport contract: open and close a link, blocking and background sends, timed receives, and
 * timeout(), which countTimer calls when a transfer stalls.
 */
package com.Fenvavio.sdk.connection;

public interface ConnectInfoInterface {

	void timeout();


	boolean open();
	boolean close();

	boolean send(byte[] sendData, int length, int timeout);
	boolean sendAsynchronous(byte[] sendData, int length, int timeout);
	boolean isAliveSendAsynchronous();
	boolean receive(byte[] readBuff, int readSize, int timeout, boolean isWaitReadAll);
	int getReceivedSize();

	String sendReceive(String sendData, int timeout);
	boolean sendReceive(String sendData , byte[] readBuff, int readSize, int timeout);


}
