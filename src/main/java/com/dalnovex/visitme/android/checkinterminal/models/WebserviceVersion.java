package com.dalnovex.visitme.android.checkinterminal.models;

/**
 * The version of one backend software part, as the configuration lists it ("software", "version").
 */
public class WebserviceVersion {

    private String software;
    private String version;

    public WebserviceVersion(String software, String version) {
        this.software = software;
        this.version = version;
    }

    public String getVersion() {
        return this.version;
    }
}
