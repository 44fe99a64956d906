/*
 * Two target screens for host authentication. Each constant stores a string name equal to its own
 * constant name. toString returns that string, and equalsName compares it case-sensitively.
 */
package com.dalnovex.visitme.android.checkinterminal.apphelper;

public enum HostAuthenticatorTargetUi {
    VISITOR_TO_CONFIRM_LIST("VISITOR_TO_CONFIRM_LIST")
    ,VISITOR_CONFIRMATION("VISITOR_CONFIRMATION")
    ;
    private final String name;

    HostAuthenticatorTargetUi(String s) {
        name = s;
    }

    public boolean equalsName(String otherName) {
        // (otherName == null) check is not needed because name.equals(null) returns false
        return name.equals(otherName);
    }

    public String toString() {
        return this.name;
    }
}
