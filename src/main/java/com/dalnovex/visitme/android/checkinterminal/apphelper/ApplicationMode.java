/*
 * Lists the application modes, each holding a string equal to its constant name, so toString
 * output can be matched with equalsName or passed to valueOf.
 */
package com.dalnovex.visitme.android.checkinterminal.apphelper;

public enum ApplicationMode {
    check_in_app("check_in_app"),
    card_replacement_app("card_replacement_app"),
    check_in_card_replacement_app("check_in_card_replacement_app"),
    host_photo_staton("host_photo_staton")
    ;

    private final String name;

    ApplicationMode(String name) {
        this.name = name;
    }

    /**
     * Compares exactly and case-sensitively with the stored string. A null argument gives false
     * instead of throwing.
     */
    public boolean equalsName(String otherName) {
        return (otherName == null) ? false : name.equals(otherName);
    }

    public String toString() {
        return this.name;
    }
}
