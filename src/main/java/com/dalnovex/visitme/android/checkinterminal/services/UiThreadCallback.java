/*
 * Single-method callback through which an implementer receives an Android Message to publish.
 */
package com.dalnovex.visitme.android.checkinterminal.services;

import android.os.Message;

public interface UiThreadCallback {
    void publishToUiThread(Message message);
}
