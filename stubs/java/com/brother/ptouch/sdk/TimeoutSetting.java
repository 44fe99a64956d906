/*
 * Stand-in for the Brother Print SDK (com.brother.ptouch.sdk), which is not served: only the members
 * that the project calls.
 */
package com.brother.ptouch.sdk;

/** Timeouts of one print session. */
public class TimeoutSetting {
    /** How long one print process may take, in seconds. */
    public int processTimeoutSec = 30;
}
