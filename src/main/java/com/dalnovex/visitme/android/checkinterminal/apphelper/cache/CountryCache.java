package com.dalnovex.visitme.android.checkinterminal.apphelper.cache;

import android.content.Context;
import android.text.TextUtils;

import com.dalnovex.visitme.android.checkinterminal.apphelper.AppPreferences;
import com.dalnovex.visitme.android.checkinterminal.models.Country;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cache stores a list of countries with its code and names.
 * The list is loaded from storage and saved back to it.
 *
 */
public class CountryCache {

    private static CountryCache instance = new CountryCache();
    /**
     * Keyed by country code. ConcurrentHashMap rejects null keys and values.
     */
    private ConcurrentHashMap<String, Country> cacheData = new ConcurrentHashMap<String, Country>();
    /**
     * Keyed by phone code plus country name, e.g. "+1 Canada", so countries sharing a phone code
     * stay separate entries.
     */
    private ConcurrentHashMap<String, Country> phoneCodes = new ConcurrentHashMap<String, Country>();
    //default load value
    private boolean wasInitLoaded = false;

    //phone code label array
    private Country[] phoneCodelabelArray = new Country[1];

    /**
     * Private Constructor prevents external initialization
     */
    private CountryCache() {
    }

    /**
     * Get singleton instances
     *
     * @return Country cache
     */
    public static synchronized CountryCache getInstance() {
        return instance;
    }

    /**
     * Override Clone method to prevent externally cloning of singleton instances
     *
     * @throws CloneNotSupportedException always
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("Clone is not allowed.");
    }

    /**
     * Helps to init the Country cache. It checks if the cache is empty and load the cache from storage.
     *
     * @param activity from which this method was called.
     */
    public void initCountries(Context activity) {
        final AppPreferences appPreferences = new AppPreferences(activity);
        // Reloads only when either map is empty. Both maps are cleared first, so they are filled
        // from the same stored list.
        if (CountryCache.getInstance().size() == 0 || CountryCache.getInstance().sizePhoneCodes() == 0) {
            CountryCache.getInstance().clearAll();
            String countriesJSON = appPreferences.getStringPrefs("KEY_COUNTRIES");
            if (!TextUtils.isEmpty(countriesJSON)) {
                try {
                    JSONArray jsoncountries = new JSONArray(countriesJSON);
                    for (int i = 0; i < jsoncountries.length(); i++) {
                        JSONObject countryJson = jsoncountries.getJSONObject(i);
                        // getString throws JSONException if a field is missing. The loop then
                        // stops, and the entries already added stay in the cache.
                        String countryCode = countryJson.getString("countryCode");
                        String countryName =  countryJson.getString("countryName");
                        String phoneCode = countryJson.getString("phoneCode");
                        // A repeated country code replaces the earlier entry. Each map builds its
                        // own Country from the same JSON object.
                        CountryCache.getInstance().add(countryCode, countryJson);
                        CountryCache.getInstance().addPhoneCode(phoneCode+" "+countryName, countryJson);
                    }
                    // Writes the parsed array back under the same key, as re-serialized by
                    // JSONArray.
                    appPreferences.setStringPrefs("KEY_COUNTRIES", jsoncountries.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Clear complete cache
     */
    public void clearAll(){
        this.clear();
        this.clearPhoneCodes();
    }

    /**
     * Add a country with the given contents to the cache.
     *
     * @param code     country code
     * @param contents country data from storage
     */
    public void add(String code, JSONObject contents) {
        cacheData.put(code, new Country(contents));
    }

    /**
     * @param code country code
     * @return the cached country or null
     */
    public Country get(String code) {
        // Empty or null codes return null without a lookup, since ConcurrentHashMap.get(null)
        // throws NullPointerException.
        if (!TextUtils.isEmpty(code)) {
            return cacheData.get(code);
        }
        return null;
    }

    /**
     * @return all cached countries
     */
    public List<Country> getAll() {
        List<Country> countries = new ArrayList<>();
        // Order follows the map's iteration and is not sorted.
        Iterator<Map.Entry<String, Country>> iterator = cacheData.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Country> entry = iterator.next();
            String key = entry.getKey().toString();
            countries.add(entry.getValue());
        }
        return countries;
    }

    public int size() {
        return cacheData.size();
    }

    public void clear() {
        cacheData.clear();
    }

    /**
     * Add a country with the given contents to the cache.
     *
     * @param code     country phone code
     * @param contents country data from storage
     */
    public void addPhoneCode(String code, JSONObject contents) {
        phoneCodes.put(code, new Country(contents));
    }

    /**
     * @param code phone code key
     * @return the cached country or null
     */
    public Country getPhoneCode(String code) {
        if (!TextUtils.isEmpty(code)) {
            return phoneCodes.get(code);
        }
        return null;
    }

    /**
     * @return all phone code countries sorted by phone code
     */
    public ArrayList<Country> getAllPhoneCodes() {
        ArrayList<Country> countries = new ArrayList<Country>();
        Iterator<Map.Entry<String, Country>> iterator = phoneCodes.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Country> entry = iterator.next();
            String key = entry.getKey().toString();
            countries.add(entry.getValue());
        }
        return quickSortByPhoneCode(countries);
    }

    public int sizePhoneCodes() {
        return phoneCodes.size();
    }

    /**
     * Clear Phone Code from cache
     */
    public void clearPhoneCodes() {
        phoneCodes.clear();
    }

    /**
     * Builds the label array once and returns it on later calls.
     */
    public Country[] getAllPhoneCodesLabelArray() {
       // The field starts as a one-element array, so the array is built on the first call and
       // reused afterwards. With zero or one phone codes it is rebuilt on every call. Once built,
       // it does not reflect later changes to phoneCodes.
       if(phoneCodelabelArray.length <= 1) {
           int i=0;
           ArrayList<Country> allPhoneCodes = getInstance().getAllPhoneCodes();
           phoneCodelabelArray = new Country[allPhoneCodes.size()];
           for (Country country : allPhoneCodes) {
               phoneCodelabelArray[i] = country;
               i++;
           }
       }
        return phoneCodelabelArray;
    }

    /**
     * Sort arraylist by phone code
     * @param p_arr list to sort
     * @return sorted list
     */
    protected ArrayList<Country> quickSortByPhoneCode(ArrayList<Country> p_arr)
    {
        // Lists of zero or one element are returned as they are. Longer ones come back as a new
        // list.
        if (p_arr.size() <= 1) {
            return p_arr;
        }
        else
        {
            ArrayList<Country> left = new ArrayList<Country>();
            ArrayList<Country> right = new ArrayList<Country>();
            ArrayList<Country> newArray = new ArrayList<Country>();
            // The last element is the pivot, so already-sorted input recurses once per element.
            Country pivot = p_arr.get(p_arr.size() - 1);

            for (int i = 0; i < p_arr.size() - 1; i++)
            {
                // Codes are compared as text with '+' removed, so the order is lexicographic: "+1"
                // < "+1242" < "+20" < "+7". Codes equal to the pivot go right and end up after it.
                if (p_arr.get(i).getPhoneCode().replace("+","").compareTo(pivot.getPhoneCode().replace("+","")) < 0 )
                {
                    left.add(p_arr.get(i));
                }
                else
                {
                    right.add(p_arr.get(i));
                }
            }
            left = quickSortByPhoneCode(left);
            right = quickSortByPhoneCode(right);
            left.add(pivot);

            left.addAll(right);

            return left;
        }
    }
}
