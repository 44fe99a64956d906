/*
 * Sends Msg values to an Android Handler as Messages whose what is the configured type and whose
 * obj is the constant's name. The handler and type are static, so building a MessageHandler
 * reconfigures every sender, and with no handler set sendMessage does nothing.
 */
package com.Fenvavio.sdk;

import android.os.Handler;
import android.os.Message;

public class MessageHandler
{
	private static Handler mHandler;
	private static int mMsgType;
	
	MessageHandler (Handler handler, int msgType)
	{
		setHandler(handler);
		setMsgType(msgType);
	}

	public static void sendMessage(CardDispenserInfo.Msg msg) {
		if (getHandler() != null) {
			Message message = new Message();
			message.what = getMsgType();
			message.obj = msg.toString();
			getHandler().sendMessage(message);
		}
	}
	
	public static Handler getHandler() {
		return mHandler;
	}

	public static void setHandler(Handler handler) {
		MessageHandler.mHandler = handler;
	}

	public static int getMsgType() {
		return mMsgType;
	}

	public static void setMsgType(int msgType) {
		MessageHandler.mMsgType = msgType;
	}
}
