package com.dalnovex.visitme.android.checkinterminal.apphelper.cache;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.apphelper.AppPreferences;

import java.util.concurrent.ConcurrentHashMap;

public class TranslateCache {

    private static TranslateCache instance;
    private ConcurrentHashMap<String, String> cacheData = new ConcurrentHashMap<String, String>();
    private String[] languageCodes = {"EN"};
    /**
     * images runs parallel to languageCodes. The default pairs "EN" with R.drawable.us.
     */
    private int[] images = {R.drawable.us};
    //default load value
    private boolean wasInitLoaded = false;
    private String slectedLanguageCode = "EN";
    /**
     * Returned by getPolicies until setPolicies replaces it.
     */
    private Spanned policies = Html.fromHtml("No policies loaded");

    /**
     * Private Constructor prevents external initialization
     */
    private TranslateCache() {
    }

    /**
     * Get singleton instances
     * @return Translate cache
     */
    public static TranslateCache getInstance() {
        // Created on first use. The second null check inside the lock keeps two threads from each
        // creating an instance.
        if (instance == null) {
            synchronized (TranslateCache.class) {
                if (instance == null) {
                    instance = new TranslateCache();
                }
            }
        }
        return instance;
    }

    /**
     * Override Clone method to prevent externally cloning of singleton instances
     * @throws CloneNotSupportedException always
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("Clone is not allowed.");
    }

    /**
     * Add translate values
     * @param label translation key
     * @param value translated text
     */
    public void add(String label, String value) {
        cacheData.put(label, value);
    }

    /**
     * Translate given string
     * @param label translation key
     * @return translation or an empty string
     */
    public String get(String label) {
        return get(label, "");
    }

    /**
     * Return the translation of label, or d if none is available
     * @param label translation key
     * @param d default string to return if no value is available
     * @return translation, d or an empty string
     */
    public String get(String label, String d) {
        // Never returns null. A missing label, or a missing or empty translation, falls back to d,
        // and an empty or null d becomes "".
        if (!TextUtils.isEmpty(label)) {
            String labelTranslation = cacheData.get(label);
            if (TextUtils.isEmpty(labelTranslation)){
                if(TextUtils.isEmpty(d)) return "";
                return d;
            }else{
                return labelTranslation;
            }
        }
        if(TextUtils.isEmpty(d)) return "";
           return d;
    }

    /**
     * Clear translate cache
     */
    public void clear() {
        cacheData.clear();
    }

    /**
     * Return cache size
     * @return number of cached translations
     */
    public int size() {
        return cacheData.size();
    }

    /**
     * Resize the language arrays to the loaded languages
     * @param availableLanguaues loaded language codes
     */
    public void setLanguages(String[] availableLanguaues) {
        languageCodes = new String[availableLanguaues.length];
        images = new int[availableLanguaues.length];
        for (int i = 0; i < availableLanguaues.length; i++) {
        }
    }



    /**
     * Return selected policies
     * @return policies text
     */
    public Spanned getPolicies() {
        return policies;
    }

    /**
     * Set selected policies
     * @param policies policies text
     */
    public void setPolicies(Spanned policies) {
        this.policies = policies;
    }

    /**
     * Set the selected language code which was tapped
     * @param slectedLanguageCode language code
     */
    public void setSlectedLanguageCode(String slectedLanguageCode, Context context) {
        // Stored before the field changes, so getSlectedLanguageCode, which reloads from
        // preferences, returns the new code.
        new AppPreferences(context).setStringPrefs("KEY_SELECTED_LANGUAGE",slectedLanguageCode);
        this.slectedLanguageCode = slectedLanguageCode;
    }

    /**
     * Return selected language code
     * @return stored language code, "EN" if none is stored
     */
    public String getSlectedLanguageCode(Context context) {
         // Reads preferences on every call and overwrites the field, so the stored value always
         // wins. A null or empty value falls back to "EN".
         this.slectedLanguageCode = new AppPreferences(context).getStringPrefs("KEY_SELECTED_LANGUAGE");
         if(TextUtils.isEmpty(this.slectedLanguageCode)){
             this.slectedLanguageCode = "EN";
         }
        return this.slectedLanguageCode;
    }
}
