/*
 * EntityField describes one configurable field: its keys, type, names, tenant, custom flag and
 * validation limits. It is built through a constructor or from JSON via fromJson, which gives
 * every missing key a fixed default. The constructors leave unassigned fields null, except
 * required and maxFieldLength. setKeyName rewrites a raw key into a prefixed form chosen by the
 * field type.
 */
package com.dalnovex.visitme.android.checkinterminal.models;

import com.dalnovex.visitme.android.checkinterminal.apphelper.StringHelper;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class EntityField implements Serializable {

    private Integer fieldId;
    private String keyName;
    private String entityType;
    private String fieldName;
    private String fieldType;
    private String apiKey;
    private String internalName;
    private String tenantId;
    private Boolean custom;
    /**
     * These two have initializers, so both constructors start them at false and 255. fieldId and
     * custom start null.
     */
    private Boolean required = false;
    private Integer maxFieldLength = 255;

    public EntityField() {
    }

    /**
     * keyName is stored as given, without the rewriting that setKeyName applies. fieldId, required
     * and maxFieldLength keep null, false and 255.
     */
    public EntityField(String keyName, String entityType, String fieldName, String fieldType, String apiKey, String internalName, String tenantId, Boolean custom) {
        this.keyName = keyName;
        this.entityType = entityType;
        this.fieldName = fieldName;
        this.fieldType = fieldType;
        this.apiKey = apiKey;
        this.internalName = internalName;
        this.tenantId = tenantId;
        this.custom = custom;
    }

    public Integer getFieldId() {
        return fieldId;
    }

    public void setFieldId(Integer fieldId) {
        this.fieldId = fieldId;
    }

    public String getKeyName() {
        return keyName;
    }

    /**
     * This setter rewrites the key rather than storing it. Every "visitor_" occurrence is removed
     * first. Then string, phone and email types get "txt" plus
     * StringHelper.toCamelCaseFirstUpperCase of the stripped key, and combo gets "cmb" plus the
     * same. Any other type stores the stripped key, so ("visitor_age", "number") stores "age". A
     * null keyName or fieldType throws NullPointerException, and fieldType itself is not stored.
     */
    public void setKeyName(String keyName, String fieldType) {
        keyName = keyName.replaceAll("visitor_", "");
        switch (fieldType) {
            case "string":
            case "phone":
            case "email":
                this.keyName = "txt" + StringHelper.toCamelCaseFirstUpperCase(keyName);
                break;
            case "combo":
                this.keyName = "cmb" + StringHelper.toCamelCaseFirstUpperCase(keyName);
                break;
            default:
                this.keyName = keyName;
        }
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getInternalName() {
        return internalName;
    }

    public void setInternalName(String internalName) {
        this.internalName = internalName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public Boolean getCustom() {
        return custom;
    }

    public void setCustom(Boolean custom) {
        this.custom = custom;
    }

    public Boolean getRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public Integer getMaxFieldLength() {
        return maxFieldLength;
    }

    public void setMaxFieldLength(Integer maxFieldLength) {
        this.maxFieldLength = maxFieldLength;
    }

    /**
     * Missing keys get -1 for fieldId, "" for the strings, false for custom and required, and 255
     * for maxFieldLength. If a present value cannot be read as the expected type, the partial
     * object is dropped and null is returned, so list builders can end up holding null entries.
     */
    public static EntityField fromJson(JSONObject jsonObject) {
        EntityField result = new EntityField();
        try {
            result.fieldId = jsonObject.has("fieldId") ? jsonObject.getInt("fieldId"):-1;
            result.keyName = jsonObject.has("keyName") ? jsonObject.getString("keyName"):"";
            result.entityType = jsonObject.has("entityType") ? jsonObject.getString("entityType"):"";
            result.fieldName = jsonObject.has("fieldName") ? jsonObject.getString("fieldName"):"";
            result.fieldType = jsonObject.has("fieldType") ? jsonObject.getString("fieldType"):"";
            result.apiKey = jsonObject.has("apiKey") ? jsonObject.getString("apiKey"):"";
            result.internalName = jsonObject.has("internalName") ? jsonObject.getString("internalName"):"";
            result.tenantId = jsonObject.has("tenantId") ? jsonObject.getString("tenantId"):"";
            result.custom = jsonObject.has("custom") ? jsonObject.getBoolean("custom"):false;
            result.required = jsonObject.has("required") ? jsonObject.getBoolean("required"):false;
            result.maxFieldLength = jsonObject.has("maxFieldLength") ? jsonObject.getInt("maxFieldLength"):255;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return result;
    }
}
