/*
 * Holds a visit's id and validity window, plus a status and visitor and host counts that are set
 * only through setters. getEntityId and setEnityId read and write visitId, and toJSONObject
 * exports only the id and the two dates under the public key constants.
 */
package com.dalnovex.visitme.android.checkinterminal.models;

import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;

import java.util.Date;

import org.json.JSONObject;

public class Visit {
    public static final String VISIT_ID = "visitId";
    public static final String VALID_FROM = "validFrom";
    public static final String VALID_TO= "validTo";
    private Integer visitId;
    private Date validFrom;
    private Date validTo;
    private String status;
    private int visitorsCount;
    private int hostsCount;

    /**
     * Status stays null and both counts stay 0 until their setters are called.
     */
    public Visit(Integer visitId, Date validFrom, Date validTo) {
        this.visitId = visitId;
        this.validFrom = validFrom;
        this.validTo = validTo;
    }

    public Integer getEntityId() {
        return visitId;
    }

    public void setEnityId(Integer visitId) {
        this.visitId = visitId;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
    }

    public Date getValidTo() {
        return validTo;
    }

    public void setValidTo(Date validTo) {
        this.validTo = validTo;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getVisitorsCount() {
        return visitorsCount;
    }

    public void setVisitorsCount(int visitorsCount) {
        this.visitorsCount = visitorsCount;
    }

    public int getHostsCount(){
        return hostsCount;
    }

    public void setHostsCount(int hostsCount){
        this.hostsCount = hostsCount;
    }

    /**
     * Dates are put in as Date objects rather than formatted text, so their string form comes from
     * Date.toString when the JSON is serialized, and a null id or date leaves its key out. Any
     * exception is logged and an empty object is returned.
     */
    public JSONObject toJSONObject() {
        try {
            JSONObject visitJson = new JSONObject();
            visitJson.put(VISIT_ID, getEntityId());
            visitJson.put(VALID_FROM, getValidFrom());
            visitJson.put(VALID_TO, getValidTo());
            return visitJson;
        } catch (Exception e) {
            e.printStackTrace();
            ApplicationSingelton.getInstance().logException(e);
            return new JSONObject();
        }
    }
}
