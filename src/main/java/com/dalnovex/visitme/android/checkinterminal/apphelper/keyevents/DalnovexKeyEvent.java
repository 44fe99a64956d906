/*
 * Plain holder that bundles an Android KeyEvent with a key code, a character and an up flag, all
 * as public mutable fields.
 */
package com.dalnovex.visitme.android.checkinterminal.apphelper.keyevents;

import android.view.KeyEvent;

public class DalnovexKeyEvent 
{
	public int keyCode;
	public char unicodeChar;
	public boolean up;
	public KeyEvent keyEvt;
	
	public DalnovexKeyEvent(int keyCode, char unicodeChar, boolean up, KeyEvent keyEvt)
	{
		super();
		this.keyCode = keyCode;
		this.up = up;
		this.unicodeChar = unicodeChar;
		this.keyEvt = keyEvt;
	}

}
