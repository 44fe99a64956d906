/*
 * Declares one public integer constant, _all, fixed at zero.
 */
package com.dalnovex.visitme.android.checkinterminal;

public class BR {
    public static final int _all = 0;
}
