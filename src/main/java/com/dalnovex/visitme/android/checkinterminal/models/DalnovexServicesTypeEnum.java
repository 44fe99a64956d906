/*
 * Lists the two service types, each carrying a string identical to its constant name; toString
 * returns that string and equalsName compares against it, with null never matching.
 */
package com.dalnovex.visitme.android.checkinterminal.models;

/**
 * Types of services
 */
public enum  DalnovexServicesTypeEnum {
    dalnovex("dalnovex"),
    dalnovex_socket("dalnovex_socket");

    private final String name;
    private DalnovexServicesTypeEnum(String s) {
        name = s;
    }

    public boolean equalsName(String otherName) {
        return (otherName == null) ? false : name.equals(otherName);
    }

    public String toString() {
        return this.name;
    }
}
