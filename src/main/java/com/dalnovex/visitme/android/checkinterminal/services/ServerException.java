/*
 * Checked exception carrying only a message, declared by sensor board requests and caught around
 * door alerts.
 */
package com.dalnovex.visitme.android.checkinterminal.services;

public class ServerException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServerException(String exceptionMessage) {

        super(exceptionMessage);
    }
}
