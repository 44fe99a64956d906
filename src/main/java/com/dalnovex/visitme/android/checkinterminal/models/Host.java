/*
 * Extends Person with a host's email, department, company name, front desk id and room direction,
 * all starting as empty strings or 0 rather than null. The public constants are the JSON key names
 * for a host, and getHostJsonTemplate builds a blank object under those keys.
 */
package com.dalnovex.visitme.android.checkinterminal.models;

import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;

import org.json.JSONObject;

public class Host extends Person{
    public static final String ENTITY_ID = "entityId";
    public static final String FIRST_NAME = "host_first_name";
    public static final String LAST_NAME = "host_last_name";
    public static final String EMAIL = "host_email";
    public static final String COMPANY_NAME = "host_company_name";
    public static final String DEPARTMENT = "host_department";
    public static final String PICTURE = "host_picture";
    public static final String SIGNATURE = "host_signature";
    /**
     * Same key as COMPANY_NAME, so room direction and company name read and write one shared JSON
     * entry.
     */
    public static final String ROOM_DIRECTION = COMPANY_NAME;
    public static final String FRONT_DESK_ENTITY_ID = "front_desk_entity_id";

    private String email = "";
    private String department = "";
    private String companyName = "";
    private Integer frontDeskEntityId = 0;
    private String roomDirection = "";

    public Host(){

    }

    /**
     * Passes the four shared values to Person; the Host-only fields keep their empty defaults
     * until set.
     */
    public Host(Integer entityId, String first_name, String last_name, String picture){
        super(entityId , first_name,last_name, picture);
    }
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public Integer getFrontDeskEntityId() {
        return frontDeskEntityId;
    }

    public void setFrontDeskEntityId(Integer frontDeskEntityId) {
        this.frontDeskEntityId = frontDeskEntityId;
    }

    public String getRoomDirection() {
        return roomDirection;
    }

    public void setRoomDirection(String roomDirection) {
        this.roomDirection = roomDirection;
    }

    /**
     * Returns a fresh blank object on each call: entity id -1, front desk id 0 and every other key
     * an empty string. Because ROOM_DIRECTION equals COMPANY_NAME, the last put overwrites that
     * entry, which leaves nine keys rather than ten.
     */
    public static JSONObject getHostJsonTemplate(){
        try {
            JSONObject hostJson = new JSONObject();
            hostJson.put(ENTITY_ID, -1);
            hostJson.put(FIRST_NAME,"");
            hostJson.put(LAST_NAME, "");
            hostJson.put(COMPANY_NAME,"");
            hostJson.put(DEPARTMENT,"");
            hostJson.put(EMAIL,"");
            hostJson.put(SIGNATURE, "");
            hostJson.put(PICTURE,"");
            hostJson.put(FRONT_DESK_ENTITY_ID,0);
            hostJson.put(ROOM_DIRECTION,"");
            return hostJson;
        } catch (Exception e) {
            // On any failure the error is printed and logged, and an empty object is returned
            // instead of null.
            e.printStackTrace();
            ApplicationSingelton.getInstance().logException(e);
            return new JSONObject();
        }
    }
}
