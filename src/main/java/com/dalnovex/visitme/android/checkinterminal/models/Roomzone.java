package com.dalnovex.visitme.android.checkinterminal.models;

/**
 * Holds a room zone's name and numeric key with plain accessors; toString returns the name, so
 * string conversion gives null until setName is called.
 */
public class Roomzone {

    private String name;
    private  long roomzonekey;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getRoomzonekey() {
        return roomzonekey;
    }

    public void setRoomzonekey(long roomzonekey) {
        this.roomzonekey = roomzonekey;
    }

    @Override
    public String toString() {
        return name;
    }
}
