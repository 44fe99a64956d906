/*
 * Callback contract that hands a single string result to a listener.
 */
package com.dalnovex.visitme.android.checkinterminal.services;

public interface MyResponseListener {
    void myResponseReceiver(String result);
}
