/*
 * Device is a plain mutable holder for a device's name, activation flag and key, plus the key and
 * name of its room zone, with no logic of its own.
 */
package com.dalnovex.visitme.android.checkinterminal.models;

public class Device {


    private String name;
    private boolean activated;
    /**
     * The key fields are primitive longs, so an unset key reads as 0 and never as null.
     */
    private long roomzonekey;
    private long devicekey;
    private String roomzonename;
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isActivated() {
        return activated;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    public long getRoomzonekey() {
        return roomzonekey;
    }

    public void setRoomzonekey(long roomzonekey) {
        this.roomzonekey = roomzonekey;
    }

    public long getDevicekey() {
        return devicekey;
    }

    public void setDevicekey(long devicekey) {
        this.devicekey = devicekey;
    }

    public String getRoomzonename() {
        return roomzonename;
    }

    public void setRoomzonename(String roomzonename) {
        this.roomzonename = roomzonename;
    }


}
