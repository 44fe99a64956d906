/*
 * Keeps the visitor being checked in as a JSON array saved as one string in private shared
 * preferences, so each setter reads the whole array, changes its first object and writes it all
 * back. resetData has to run before the setters and getters, because with nothing stored the array
 * is empty, reading element 0 fails, and the call only logs the error. Text keys are prefixed with
 * visitor_, names are trimmed and capitalised, and pictures and signatures are kept as byte-array
 * text. getVisitorDataToSubmit adds picture resources and phone prefixes to an unsaved copy for
 * sending.
 */
package com.dalnovex.visitme.android.checkinterminal.workflow;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.apphelper.Base64Helper;
import com.dalnovex.visitme.android.checkinterminal.apphelper.cache.CountryCache;
import com.dalnovex.visitme.android.checkinterminal.models.Country;
import com.dalnovex.visitme.android.checkinterminal.models.DalnovexServicesTypeEnum;
import com.dalnovex.visitme.android.checkinterminal.models.Visitor;
import com.dalnovex.visitme.android.checkinterminal.services.db.DatabaseHandler;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitorDataWorkflowSingeltonPref {
    public static final String KEY_WORKFLOW_DATA_VISIT = "KEY_WORKFLOW_DATA_VISITOR";

    private static final String WORKFLOW_VISITOR_DATA_PREFERENCES = "WORKFLOW_VISITOR_DATA_PREFERENCES";

    private static VisitorDataWorkflowSingeltonPref instance;



    //constructor
    private VisitorDataWorkflowSingeltonPref()
    {

    }

    static
    {
        instance = new VisitorDataWorkflowSingeltonPref();
    }

    /* Static 'instance' method */
    public static synchronized VisitorDataWorkflowSingeltonPref getInstance( )
    {
        return instance;
    }


    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("Clone is not allowed.");
    }


    /**
     * Stores the bytes in Arrays.toString form, e.g. {1, -2} becomes "[1, -2]"; getVisitorBitmap
     * hands this text to Base64Helper.stringArrayToByteArray before decoding.
     */
    public void setVisitorBitmap( Context ctx, String key, byte[] value )
    {
        setVisitorBitmap(ctx,key,Arrays.toString(value));
    }

    public void setVisitorBitmap( Context ctx, String key, String value )
    {

        try {
            // Any key other than picture or signature is silently ignored, and accepted keys are
            // stored without the visitor_ prefix.
            if (!"picture".equals(key) && !"signature".equals(key)) return;

            JSONArray jsonArr = getVisitorsData( ctx );
            JSONObject jsonObj = jsonArr.getJSONObject(0);

            jsonObj.put(key,value);

            jsonArr.put( 0, jsonObj );
            saveVisitorData( ctx, jsonArr );

        } catch (JSONException e) {
            e.printStackTrace();
            ApplicationSingelton.getInstance().logException(e);
        }

    }

    public Bitmap getVisitorBitmap( Context ctx, String key )
    {

        try {
            // Returns null for other keys and when the requested key was never stored; an empty
            // stored value goes to Base64Helper.base64ToBitmap with an empty string instead of
            // being decoded.
            if (!"picture".equals(key) && !"signature".equals(key)) return null;

            JSONArray jsonArr = getVisitorsData( ctx );
            JSONObject jsonObj = jsonArr.getJSONObject(0);

            if (jsonObj.has("picture") && "picture".equals(key))
            {

                String picture = jsonObj.getString("picture");
                if (TextUtils.isEmpty(picture))
                    return Base64Helper.base64ToBitmap("", ctx);

                byte[] jpgBytes = Base64Helper.stringArrayToByteArray(picture);
                // BitmapFactory returns null when the bytes do not form a decodable image.
                return BitmapFactory.decodeByteArray(jpgBytes, 0, jpgBytes.length);
            }
            else if (jsonObj.has("signature") && "signature".equals(key))
            {
                String picture = jsonObj.getString("signature");
                if (TextUtils.isEmpty(picture))
                    return Base64Helper.base64ToBitmap("", ctx);
                byte[] jpgBytes = Base64Helper.stringArrayToByteArray(picture);
                return BitmapFactory.decodeByteArray(jpgBytes, 0, jpgBytes.length);
            }

            return null;

        } catch (Exception e) {
            e.printStackTrace();
            ApplicationSingelton.getInstance().logException(e);
        }

        return null;
    }

    public void setVisitorField( Context ctx, String key, String value )
    {
        try {
            JSONArray jsonArr = getVisitorsData( ctx );
            JSONObject jsonObj = jsonArr.getJSONObject(0);

            // "email" and "visitor_email" both land on visitor_email, and visitorId is kept as is;
            // picture or signature would be stored here as visitor_picture or visitor_signature,
            // which getVisitorBitmap does not read.
            if(!key.startsWith("visitor_") && !key.equals("visitorId")) key = "visitor_"+key;

            jsonObj.put(key,cleanUpValue(key,value));

            jsonArr.put( 0, jsonObj );
            saveVisitorData( ctx, jsonArr );

        } catch (JSONException e) {
            e.printStackTrace();
            ApplicationSingelton.getInstance().logException(e);
        }
    }

    public void setVisitorField( Context ctx, String key, Integer value )
    {
        try {
            JSONArray jsonArr = getVisitorsData( ctx );
            JSONObject jsonObj = jsonArr.getJSONObject(0);

            if(!key.startsWith("visitor_") && !key.equals("visitorId")) key = "visitor_"+key;

            // A null value removes the key instead of storing null, and Integer values skip
            // cleanUpValue.
            jsonObj.put(key,value);

            jsonArr.put( 0, jsonObj );
            saveVisitorData( ctx, jsonArr );

        } catch (JSONException e) {
            e.printStackTrace();
            ApplicationSingelton.getInstance().logException(e);
        }
    }

    public String getVisitorField( Context ctx, String key )
    {

        try {
            JSONArray jsonArr = getVisitorsData( ctx );
            JSONObject jsonObj = jsonArr.getJSONObject(0);

            // picture and signature are exempt from the prefix here, matching how setVisitorBitmap
            // stores them; a missing key throws and yields an empty string.
            if(!key.startsWith("visitor_") && !key.equals("visitorId") && !key.equals("picture") && !key.equals("signature"))
                key = "visitor_"+key;

            String result = jsonObj.getString(key);

            return result;

        } catch (JSONException e) {
            e.printStackTrace();
            ApplicationSingelton.getInstance().logException(e);
        }

        return "";
    }

    /**
     * Returns the first object freshly parsed from preferences; changes to it are not persisted
     * unless saved back through saveVisitorData.
     */
    public JSONObject getVisitorData( Context ctx ) {

        JSONObject jsonObj = new JSONObject();

        try {

            JSONArray jsonArr = getVisitorsData( ctx );
            jsonObj = jsonArr.getJSONObject(0);

            return jsonObj;
        } catch (JSONException e) {
            e.printStackTrace();
            ApplicationSingelton.getInstance().logException(e);
        }

        return jsonObj;
    }

    public JSONObject getVisitorDataToSubmit( Context ctx ) {

        JSONObject jsonObj = new JSONObject();

        try {

            JSONArray jsonArr = getVisitorsData( ctx );

            // Every stored visitor is enriched but only the first is returned, and nothing is
            // written back, so repeated calls never prefix the numbers twice.
            for(int i=0; i<jsonArr.length(); i++) {

                //add picture resources when the service version supports them
                if (ApplicationSingelton.getInstance().versionHigherThen(ctx, "1.2.25", DalnovexServicesTypeEnum.dalnovex.toString())) {
                    DatabaseHandler db = new DatabaseHandler(ctx);
                    // getInt throws if visitorId is missing, which ends the method with the empty
                    // object created above.
                    JSONArray photoResources = db.getAllPicturesToSubmitPerVisitor(jsonArr.getJSONObject(i).getInt("visitorId"));
                    jsonArr.getJSONObject(i).put("picture_resources", photoResources);
                }

                //prefix mobile and phone numbers with the country's phone code
                String visitor_mobile_country = jsonArr.getJSONObject(i).getString("visitor_mobile_country_code");
                // getString above throws when the country code key is absent, which also returns
                // the empty object. With a cached phone code P and a mobile M, the mobile sent is
                // P followed directly by M; an unknown code leaves the number unchanged.
                if (!TextUtils.isEmpty(visitor_mobile_country)) {
                    Country phone = CountryCache.getInstance().getPhoneCode(visitor_mobile_country);
                    if (phone != null) {
                        String visitor_mobile = phone.getPhoneCode() + jsonArr.getJSONObject(i).getString("visitor_mobile");
                        jsonArr.getJSONObject(i).put("visitor_mobile", visitor_mobile);
                    }
                }

                // The landline number is prefixed the same way from its own country code.
                String visitor_phone_mobile_country = jsonArr.getJSONObject(i).getString("visitor_phone_country_code");
                if (!TextUtils.isEmpty(visitor_phone_mobile_country)) {
                    Country phone = CountryCache.getInstance().getPhoneCode(visitor_phone_mobile_country);
                    if (phone != null) {
                        String visitor_phone = phone.getPhoneCode() + jsonArr.getJSONObject(i).getString("visitor_phone");
                        jsonArr.getJSONObject(i).put("visitor_phone", visitor_phone);
                    }
                }
            }

            jsonObj = jsonArr.getJSONObject(0);

            return jsonObj;
        } catch (JSONException e) {
            e.printStackTrace();
            ApplicationSingelton.getInstance().logException(e);
        }

        return jsonObj;
    }

    private String cleanUpValue(String key, String value){
        switch ( key ) {
            case "visitor_first_name":
            case "visitor_last_name":
            case "visitor_company_name":
            {
                // Surrounding spaces are removed and only the first letter is upper-cased, so "
                // anna maria " becomes "Anna maria"; other keys pass through unchanged.
                value = StringUtils.capitalize(value.trim());
                break;
            }
        }

        return value;
    }

    private JSONArray getVisitorsData(Context ctx)
    {
        SharedPreferences sp = ctx.getSharedPreferences( WORKFLOW_VISITOR_DATA_PREFERENCES, Context.MODE_PRIVATE );

        JSONArray jsonArr = new JSONArray();

        String jsonString = sp.getString( KEY_WORKFLOW_DATA_VISIT, null );

        // A missing, empty or unparsable value yields an empty array, on which every
        // getJSONObject(0) in the accessors throws.
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                jsonArr = new JSONArray( jsonString );
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonArr;
    }

    public void saveVisitorData(Context ctx, JSONArray jsonObj)
    {

        SharedPreferences sp = ctx.getSharedPreferences( WORKFLOW_VISITOR_DATA_PREFERENCES, Context.MODE_PRIVATE );

        String jsonString = jsonObj.toString();

        SharedPreferences.Editor editor = sp.edit();
        editor.putString( KEY_WORKFLOW_DATA_VISIT, jsonString );
        // commit writes synchronously, so the next getVisitorsData call sees the new string.
        editor.commit();
    }

    /**
     * Starts a new visitor by saving a one-element array holding a fresh Visitor's JSON,
     * discarding everything stored before.
     */
    public void resetData(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(WORKFLOW_VISITOR_DATA_PREFERENCES, Context.MODE_PRIVATE);
        JSONArray visitors = new JSONArray();
        Visitor visitor = new Visitor();
        JSONObject jsonObject = visitor.toJSONObject(ctx);
        visitors.put(jsonObject);
        saveVisitorData(ctx, visitors);
    }
}
