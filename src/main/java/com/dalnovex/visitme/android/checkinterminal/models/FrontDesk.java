/*
 * FrontDesk holds a front desk's ids, name, building, country settings and terminal settings, and
 * its second constructor fills them from JSON. Both constructors start with entityId 0, a default
 * Country and a default FrontDeskTerminalSettings before reading anything. Country values are
 * copied key by key into that default Country rather than through Country's JSON constructor.
 */
package com.dalnovex.visitme.android.checkinterminal.models;

import org.json.JSONException;
import org.json.JSONObject;

public class FrontDesk {

    private Integer entityId;
    private String frontDeskId;
    private String name;
    private String building;
    private String settings;
    private Country country;
    private FrontDeskTerminalSettings frontDeskTerminalSettings;

    public FrontDesk() {
        this.entityId = 0;
        this.country = new Country();
        this.frontDeskTerminalSettings = new FrontDeskTerminalSettings();
    }

    /**
     * The defaults are set before the try, so a JSONException partway through still leaves a
     * usable country and settings object.
     */
    public FrontDesk(JSONObject jsonObject) {
        entityId = 0;
        this.country = new Country();
        this.frontDeskTerminalSettings = new FrontDeskTerminalSettings();
        try {
            // A missing key resets entityId to 0, matching the default just above.
            if (jsonObject.has("entityId")) {
                setEntityId(jsonObject.getInt("entityId"));
            }else{
                setEntityId(0);
            }
            if (jsonObject.has("frontDeskId")) {
                setFrontDeskId(jsonObject.getString("frontDeskId"));
            }
            if (jsonObject.has("name")) {
                setName(jsonObject.getString("name"));
            }
            if (jsonObject.has("building")) {
                setBuilding(jsonObject.getString("building"));
            }
            // Once "country" is present, each nested key is required in this order. If
            // "countryName" is missing, countryCode is copied, the rest keep the default Country
            // values, and the catch then skips frontDeskTerminalSettings too. The nested object is
            // looked up again for every key.
            if (jsonObject.has("country")) {
                country.setCountryCode(jsonObject.getJSONObject("country").getString("countryCode"));
            }
            if (jsonObject.has("country")) {
                country.setCountryName(jsonObject.getJSONObject("country").getString("countryName"));
            }
            if (jsonObject.has("country")) {
                country.setDateFormat(jsonObject.getJSONObject("country").getString("dateFormat"));
            }
            if (jsonObject.has("country")) {
                country.setTimeFormat(jsonObject.getJSONObject("country").getString("timeFormat"));
            }
            if (jsonObject.has("country")) {
                country.setLanguageCode(jsonObject.getJSONObject("country").getString("languageCode"));
            }
            if (jsonObject.has("country")) {
                country.setLanguageName(jsonObject.getJSONObject("country").getString("languageName"));
            }
            if (jsonObject.has("country")) {
                country.setPhoneCode(jsonObject.getJSONObject("country").getString("phoneCode"));
            }
            if (jsonObject.has("country")) {
                country.setWeekStart(jsonObject.getJSONObject("country").getString("weekStart"));
            }
            // When the key is missing, a fresh default replaces the one made above. Both paths
            // leave a non-null settings object.
            if (jsonObject.has("frontDeskTerminalSettings")) {
                setFrontDeskTerminalSettings(new FrontDeskTerminalSettings(jsonObject.getJSONObject("frontDeskTerminalSettings")));
            }else{
                setFrontDeskTerminalSettings(new FrontDeskTerminalSettings());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null stored through setEntityId(null) is turned into 0 and written back, so this getter
     * never returns null.
     */
    public Integer getEntityId() {
        if (entityId == null) entityId = 0;
        return entityId;
    }

    public void setEntityId(Integer entityId) {
        this.entityId = entityId;
    }

    public String getFrontDeskId() {
        return frontDeskId;
    }

    public void setFrontDeskId(String frontDeskId) {
        this.frontDeskId = frontDeskId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBuilding() {
        return building;
    }

    public void setBuilding(String building) {
        this.building = building;
    }

    public String getSettings() {
        return settings;
    }

    public void setSettings(String settings) {
        this.settings = settings;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public FrontDeskTerminalSettings getFrontDeskTerminalSettings() {
        return frontDeskTerminalSettings;
    }

    public void setFrontDeskTerminalSettings(FrontDeskTerminalSettings frontDeskTerminalSettings) {
        this.frontDeskTerminalSettings = frontDeskTerminalSettings;
    }


}
