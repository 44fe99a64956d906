/*
 * Names the step kinds of the visitor workflow; each constant carries a string identical to its
 * own identifier, and toString returns that string.
 */
package com.dalnovex.visitme.android.checkinterminal.models;

public enum VisitorWorkflowEngineTypeEnum {
    host_lookup("host_lookup"),
    sign_document("sign_document"),
    visitor_data("visitor_data"),
    force_escort("force_escort"),
    take_picture("take_picture"),
    general_info("general_info"),
    check_in_check_out("check_in_check_out"),
    quick_code_available("quick_code_available"),
    question_yes_no("question_yes_no"),
    question_multiple("question_multiple"),
    driver_license_us("driver_license_us"),
    visitor_types("visitor_types"),
    summary ("summary"),
    finished("finished");

    private final String name;

    VisitorWorkflowEngineTypeEnum(String s) {
        name = s;
    }

    /**
     * Case-sensitive comparison with the stored string; null gives false rather than an exception.
     */
    public boolean equalsName(String otherName) {
        return (otherName == null)?false:name.equals(otherName);
    }

    public String toString() {
        return name;
    }
}
