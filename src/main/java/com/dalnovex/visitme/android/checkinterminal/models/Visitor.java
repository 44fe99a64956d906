package com.dalnovex.visitme.android.checkinterminal.models;

import android.content.Context;

import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;

import org.json.JSONObject;

public class Visitor extends Person{
    public static final String ENTITY_ID = "visitorId";
    public static final String FIRST_NAME = "visitor_first_name";
    public static final String LAST_NAME = "visitor_last_name";
    public static final String COMPANY_NAME = "visitor_company_name";
    public static final String EMAIL = "visitor_email";
    public static final String MOBILE = "visitor_mobile";
    public static final String MOBILE_COUNTRY_CODE = "visitor_mobile_country_code";
    public static final String PHONE = "visitor_phone";
    public static final String PHONE_COUNTRY_CODE = "visitor_phone_country_code";
    public static final String LICENSE_PLATE = "visitor_license_plate";
    public static final String ID_NUMBER = "visitor_id_number";
    public static final String VISITOR_TYPE = "visitor_visitor_type";
    public static final String PICTURE = "picture";
    public static final String SIGNATURE = "signature";

    public Visitor(){

    }

    public Visitor(Integer entityId, String first_name, String last_name, String picture){
        super(entityId , first_name,last_name, picture);
    }

    /**
     * The visitor as the workflow stores it: every key the visitor data screens and the submit
     * read, the ones this class does not hold as "". On any failure it logs and returns an empty
     * object, never null.
     */
    public JSONObject toJSONObject(Context ctx){
        try {
            JSONObject visitorJson = getVisitorJsonTemplate();
            visitorJson.put(ENTITY_ID, getEntityId());
            visitorJson.put(FIRST_NAME, getFirst_name());
            visitorJson.put(LAST_NAME, getLast_name());
            visitorJson.put(PICTURE, getPicture(ctx));
            visitorJson.put(SIGNATURE, getSignature());
            return visitorJson;
        } catch (Exception e) {
            e.printStackTrace();
            ApplicationSingelton.getInstance().logException(e);
            return new JSONObject();
        }
    }

    /**
     * Builds a visitor object with every key set to an empty value and the entity id -1, like
     * Host.getHostJsonTemplate. On any failure it logs and returns an empty object, never null.
     */
    public static JSONObject getVisitorJsonTemplate(){
        try {
            JSONObject visitorJson = new JSONObject();
            visitorJson.put(ENTITY_ID, -1);
            visitorJson.put(FIRST_NAME, "");
            visitorJson.put(LAST_NAME, "");
            visitorJson.put(COMPANY_NAME, "");
            visitorJson.put(EMAIL, "");
            visitorJson.put(MOBILE, "");
            visitorJson.put(MOBILE_COUNTRY_CODE, "");
            visitorJson.put(PHONE, "");
            visitorJson.put(PHONE_COUNTRY_CODE, "");
            visitorJson.put(LICENSE_PLATE, "");
            visitorJson.put(ID_NUMBER, "");
            visitorJson.put(VISITOR_TYPE, "");
            visitorJson.put(PICTURE, "");
            visitorJson.put(SIGNATURE, "");
            return visitorJson;
        } catch (Exception e) {
            e.printStackTrace();
            ApplicationSingelton.getInstance().logException(e);
            return new JSONObject();
        }
    }
}
