/*
 * Adds the int id of a visit to a Visitor; it is 0 until setVisitId is called.
 */
package com.dalnovex.visitme.android.checkinterminal.models;

public class VisitorToCofirmRowElement extends Visitor {
    private int visitId;

    public int getVisitId() {
        return visitId;
    }

    public void setVisitId(int visitId) {
        this.visitId = visitId;
    }
}
