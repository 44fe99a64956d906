/*
 * Turns an error code into display text by reading the string resource named "error_" plus the
 * code from the app's package, once, in the constructor. get_errorText returns that text.
 */
package com.dalnovex.visitme.android.checkinterminal.apphelper;

import android.content.Context;

public class Errormessage {
    private String description;

    /**
     * getIdentifier returns 0 for an unknown name, and getString(0) then throws
     * Resources.NotFoundException.
     */
    public Errormessage(String code,Context context) {

        // get the description from the string resource "error_" + code
        description = context
                .getResources()
                .getString(
                        context.getResources().getIdentifier("error_" + code, "string", context.getPackageName()));
    }

    public String get_errorText() {
        return description;
    }
}
