/*
 * Stand-in for the Brother Print SDK (com.brother.ptouch.sdk), which is not served: only the members
 * that the project calls.
 */
package com.brother.ptouch.sdk;

/** The answer to one print. */
public class PrinterStatus {
    public PrinterInfo.ErrorCode errorCode = PrinterInfo.ErrorCode.ERROR_NONE;
}
