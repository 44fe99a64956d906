/*
 * Holds an entity id, first and last name, picture and signature, with every field defaulting to 0
 * or an empty string. The picture is treated as a Base64 string. The two picture checkers fall
 * back to the app-wide placeholder from ApplicationSingelton when it is empty, is the text null,
 * or decodes to NULL.
 */
package com.dalnovex.visitme.android.checkinterminal.models;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;

public class Person {
    private Integer entityId=0;
    private String first_name = "";
    private String last_name = "";
    private String picture = "";
    private String signature = "";
    public Person(){

    }

    public Person(Integer entityId, String first_name, String last_name, String picture) {
        this.entityId = entityId;
        this.first_name = first_name;
        this.last_name = last_name;
        this.picture = picture;
    }

    public Integer getEntityId() {
        return entityId;
    }

    public void setEntityId(Integer entityId) {
        this.entityId = entityId;
    }

    /**
     * Returns an empty string for a null or empty name, so callers can concatenate without null
     * checks.
     */
    public String getFirst_name() {
        return !TextUtils.isEmpty(first_name) ? first_name : "";
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getLast_name() {
        return !TextUtils.isEmpty(last_name) ? last_name : "";
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    /**
     * Returns the raw stored value; the context is unused, so no placeholder is applied.
     */
    public  String getPicture(Context context){
        return picture;
    }

    /**
     * Checks the stored string and then returns it unchanged rather than decoded. Decoding only
     * tests whether the content is the word NULL in any letter case. Malformed Base64 makes
     * Base64.decode throw IllegalArgumentException, which is logged with the last name and
     * answered with the placeholder.
     */
    public String  getPictureBase64(Context context){
        if(TextUtils.isEmpty(picture) || picture.equals("null")) return ApplicationSingelton.getInstance().getNoPictureBase64((context));
        try {
            byte[] decodedString = Base64.decode(picture.getBytes(), Base64.DEFAULT);
            if(new String(decodedString).toUpperCase().equals("NULL"))return ApplicationSingelton.getInstance().getNoPictureBase64(context);

            return picture;
        }
        catch (IllegalArgumentException e){
            ApplicationSingelton.getInstance().log(1,"Person.class","getPictureBase64 host " + (!TextUtils.isEmpty(last_name) ? last_name : "" ));
            ApplicationSingelton.getInstance().logException(e);
             return ApplicationSingelton.getInstance().getNoPictureBase64(context);
        }
    }

    public  String getPictureBitmap(Context context){
        if(TextUtils.isEmpty(picture) || picture .equals("null"))return ApplicationSingelton.getInstance().getNoPictureBase64((context));

        // Same checks as getPictureBase64 but without the catch, so malformed Base64 throws
        // IllegalArgumentException to the caller.
        byte[] decodedString = Base64.decode(picture.getBytes(), Base64.DEFAULT);
        if(new String(decodedString).toUpperCase().equals("NULL"))return ApplicationSingelton.getInstance().getNoPictureBase64(context);
        else return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
