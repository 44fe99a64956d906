/*
 * Stand-in for the Brother Print SDK (com.brother.ptouch.sdk), which is not served: only the members
 * that the project calls.
 */
package com.brother.ptouch.sdk;

/** What the SDK knows of one printer model. */
public class PrinterSpec {
    /** The model's USB product id. */
    public int mUsdId;

    PrinterSpec(int usbProductId) {
        mUsdId = usbProductId;
    }
}
