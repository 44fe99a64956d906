package com.dalnovex.visitme.android.checkinterminal;

/**
 * State shared between the screens and the USB permission receivers.
 */
public class Common {

    /**
     * The last USB permission answer: 0 none yet, 1 granted, 2 denied.
     */
    public static int mUsbRequest = 0;
}
