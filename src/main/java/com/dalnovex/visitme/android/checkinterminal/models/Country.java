/*
 * Country holds locale settings (country, language, date and time patterns, dialling prefix, week
 * start) and converts them to and from JSON. The no-arg constructor fills United States and
 * English values, but the JSON constructor fills only the keys present and leaves the rest null.
 * toJSONObject writes the same eight keys the JSON constructor reads. getDateSimpleDateFormat
 * derives a short date pattern from the country code alone.
 */
package com.dalnovex.visitme.android.checkinterminal.models;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Country {

    private String countryCode;

    private String countryName;

    private String dateFormat;

    private String timeFormat;

    private String languageCode;

    private String languageName;

    private String phoneCode;

    private String weekStart;

    /**
     * dateFormat and timeFormat start as empty strings rather than null, so callers read "" until
     * they are set.
     */
    public Country() {
        this.countryCode = "US";
        this.countryName = "United States";
        this.dateFormat = "";
        this.timeFormat = "";
        this.languageCode = "EN";
        this.languageName = "English";
        this.phoneCode = "+1";
        this.weekStart = "sunday";

    }

    /**
     * No defaults are applied first, so any key missing from jsonObject leaves its field null.
     * Keys are read in a fixed order. If a lookup throws, the keys after it are skipped and the
     * fields already set keep their values. The exception is only printed, so the caller still
     * gets a partly filled object.
     */
    public Country(JSONObject jsonObject) {
        try {
            if (jsonObject.has("countryCode")) {
                setCountryCode(jsonObject.getString("countryCode"));
            }
            if (jsonObject.has("countryName")) {
                setCountryName(jsonObject.getString("countryName"));
            }
            if (jsonObject.has("dateFormat")) {
                setDateFormat(jsonObject.getString("dateFormat"));
            }
            if (jsonObject.has("timeFormat")) {
                setTimeFormat(jsonObject.getString("timeFormat"));
            }
            if (jsonObject.has("languageCode")) {
                setLanguageCode(jsonObject.getString("languageCode"));
            }
            if (jsonObject.has("languageName")) {
                setLanguageName(jsonObject.getString("languageName"));
            }
            if (jsonObject.has("phoneCode")) {
                setPhoneCode(jsonObject.getString("phoneCode"));
            }
            if (jsonObject.has("weekStart")) {
                setWeekStart(jsonObject.getString("weekStart"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    public void setTimeFormat(String timeFormat) {
        this.timeFormat = timeFormat;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getLanguageName() {
        return languageName;
    }

    public void setLanguageName(String languageName) {
        this.languageName = languageName;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    /**
     * Joins the prefix and the name with one space, so the defaults give "+1 United States". A
     * null field shows up as the text "null".
     */
    public String getPhoneCodeKey() {
        return phoneCode + ' ' + countryName;
    }

    public void setPhoneCode(String phoneCode) {
        this.phoneCode = phoneCode;
    }

    public String getWeekStart() {
        return weekStart;
    }

    public void setWeekStart(String weekStart) {
        this.weekStart = weekStart;
    }

    /**
     * Each put has its own try, so a failure on one key does not drop the keys after it.
     * org.json's put removes the key when the value is null, so fields that are null are left out
     * of the result instead of being written as JSON null.
     */
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        try {
            object.put("countryCode", this.countryCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            object.put("countryName", this.countryName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            object.put("dateFormat", this.dateFormat);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            object.put("timeFormat", this.timeFormat);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            object.put("languageCode", this.languageCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            object.put("languageName", this.languageName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            object.put("phoneCode", this.phoneCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            object.put("weekStart", this.weekStart);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }

    /**
     * The pattern comes from the locale's SHORT date style, not from the dateFormat field. Returns
     * null when countryCode is null or empty.
     */
    public SimpleDateFormat getDateSimpleDateFormat() {

        if (!TextUtils.isEmpty(countryCode)) {
            Locale locale = new Locale("", getCountryCode());
            for (Locale loc : DateFormat.getAvailableLocales()) {
                // This is a substring test, and the first match in the platform's locale list
                // wins, whatever its language. If nothing matches, the language-less locale built
                // above is used.
                if (loc.getCountry().contains(getCountryCode())) {
                    locale = loc;
                    break;
                }
            }

            SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT, locale);

            // Only the pattern is kept. The new SimpleDateFormat uses the default locale for month
            // and day names, not the matched locale.
            String pattern = sdf.toPattern();
            return new SimpleDateFormat(pattern);
        }
        return null;

    }



}
