/*
 * Checked exception that holds only a message and adds no fields of its own.
 */
package com.dalnovex.visitme.android.checkinterminal.apphelper;

public class ExceptionServer extends Exception {

    private static final long serialVersionUID = 1L;

    public ExceptionServer(String message) {
        super(message);
    }

}
