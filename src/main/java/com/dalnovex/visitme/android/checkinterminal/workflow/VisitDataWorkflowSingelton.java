/*
 * Holds the current visit as an in-memory JSON object and maps a backend visit response onto the
 * terminal's stores. setVisitData first resets the visit to a template built from the front desk,
 * then copies the first visit's id and validity dates into that object, saves its first host to
 * the local database, and writes the visitor's fields, picture and type through
 * VisitorDataWorkflowSingeltonPref and VisitorWorkflowSingelton. getCheckInData hands out a copy
 * of the visit object and getVisitId reads its id back. One instance is created eagerly when the
 * class loads.
 */
package com.dalnovex.visitme.android.checkinterminal.workflow;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.apphelper.Base64Helper;
import com.dalnovex.visitme.android.checkinterminal.models.FrontDeskTerminalSettings;
import com.dalnovex.visitme.android.checkinterminal.models.Host;
import com.dalnovex.visitme.android.checkinterminal.models.Visitor;
import com.dalnovex.visitme.android.checkinterminal.models.VisitorType;
import com.dalnovex.visitme.android.checkinterminal.services.db.DBHostEntity;
import com.dalnovex.visitme.android.checkinterminal.services.db.DatabaseHandler;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitDataWorkflowSingelton {
    private static VisitDataWorkflowSingelton instance;
    /**
     * Replaced wholesale by resetVisitData, so a reference taken earlier stops tracking later
     * setVisitField calls.
     */
    private JSONObject visitData;
    private String webhook_response = "";
    WorkflowDataPreferences workflowPreferences;


    //constructor
    private VisitDataWorkflowSingelton()
    {
        this.visitData = new JSONObject();
    }

    static
    {
        instance = new VisitDataWorkflowSingelton();
    }

    /* Static 'instance' method */
    public static synchronized VisitDataWorkflowSingelton getInstance( )
    {
        return instance;
    }


    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("Clone is not allowed.");
    }

    /**
     * Created lazily with the first context passed in and reused afterwards, so later contexts are
     * ignored.
     */
    private WorkflowDataPreferences GetWorkflowPreferences(Context ctx){
        if(this.workflowPreferences==null) this.workflowPreferences= new WorkflowDataPreferences(ctx);
        return workflowPreferences;
    }

    /**
     * Round-trips the visit through its string form so the caller gets a separate copy; if parsing
     * fails, the live visitData object itself is returned instead.
     */
    public JSONObject getCheckInData( Context ctx )
    {
        JSONObject jObj = this.visitData;
        try {

            String str = jObj.toString();

            str = str.replace("signature","signature");
            str = str.replace("picture","picture");

            JSONObject jsObj = new JSONObject(str);
            return jsObj;
        } catch (Exception e) {
            e.printStackTrace();
            ApplicationSingelton.getInstance().logException(e);
        }

        return jObj;
    }


    public String getWebhookResponse() {
        return webhook_response;
    }

    public void setWebhookResponse(String webhook_response) {
        this.webhook_response = webhook_response;
    }

    /**
     * Errors from put are only printed here, not logged through the application singleton as in
     * the String overload.
     */
    public void setVisitField( String key, Integer value )
    {
        try {
            visitData.put(key,value);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setVisitField( String key, String value )
    {
        try {
            // visitId is stored as an Integer so getVisitId can read it with getInt, e.g. "42"
            // becomes 42; every other key keeps the given string.
            if(key.equals("visitId")) visitData.put(key,Integer.valueOf(value));
            else visitData.put(key,value);

        } catch (JSONException e) {
            e.printStackTrace();
            ApplicationSingelton.getInstance().logException(e);
        }

    }

    public Integer getVisitId()
    {
        // -1 means no id yet; the template also starts at -1, so a freshly reset visit reports -1.
        Integer visitId = -1;

        try {
        if (visitData.has("visitId"))
            visitId = visitData.getInt("visitId");

        } catch (JSONException e) {
            e.printStackTrace();
            ApplicationSingelton.getInstance().logException(e);
        }

        return visitId;
    }


    public void setVisitData(JSONObject jsonObj, Context ctx)
    {
        Log.d("", jsonObj.toString());

        try {

            //first make sure frontend data is empty
            resetVisitData(ctx);
        //check if there is backend data and map it to frontend object
        //visits object
        boolean visits_exists = jsonObj.has("visits");
        // Everything below runs inside one try, so a missing key or type mismatch stops the
        // mapping at that point and leaves the fields already written in place.
        if (visits_exists) {
            JSONArray visits = jsonObj.getJSONArray("visits");
            // Only the first visit is used, and an empty array is skipped.
            if (visits.length() > 0) {
                JSONObject jsonObject = visits.getJSONObject(0);
                // The id goes in as text and is turned back into an Integer by setVisitField's
                // visitId branch.
                setVisitField("visitId", String.valueOf(jsonObject.getInt("visitId")).toString());
                // validFrom and validTo arrive as epoch milliseconds and are stored as
                // Date.toString text in the default time zone.
                setVisitField("validFrom", new Date(jsonObject.getLong("validFrom")).toString());
                setVisitField("validTo", new Date(jsonObject.getLong("validTo")).toString());
                //hosts array
                JSONArray hosts = jsonObject.getJSONArray("hosts");
                // Only the first host is stored; an empty or missing hosts array throws here and
                // skips the rest, including the visitor block.
                JSONObject host = hosts.getJSONObject(0);
                Integer entityId = null;
                // entityId counts only when present, not JSON null and not empty text; otherwise
                // the host is saved with entity id 0.
                if ((host.has("entityId") && !host.isNull("entityId")) && !TextUtils.isEmpty(host.getString("entityId"))) {
                    entityId = host.getInt("entityId");
                }
                String firstname = host.getString("firstname");
                String lastname = host.getString("lastname");
                String picture = host.getString("picture");

                // The host goes to the database, not into visitData; HostDataWorkflowSingeltonPref
                // reads hosts back from the same database and uses the first one.
                DatabaseHandler db = new DatabaseHandler(ctx);// stored in the DB
                DBHostEntity dbhost = new DBHostEntity();
                dbhost.setEntityId(entityId != null ? entityId : 0);
                dbhost.setFirstName(firstname);
                dbhost.setLastName(lastname);
                dbhost.setPicture(picture);
                db.addHost(dbhost);
            }
        }

        //visitor object
        if(!jsonObj.isNull("visitor")) {

            // isNull is true for a missing key as well as a JSON null, so this block runs only
            // when a visitor object is given.
            JSONObject visitor = jsonObj.getJSONObject("visitor");
            Integer visitorID = null;
            // When absent, visitorID stays null, and putting null into a JSONObject removes the
            // visitorId key rather than storing a value.
            if ((visitor.has("visitorId") && !visitor.isNull("visitorId")) && !TextUtils.isEmpty(visitor.getString("visitorId"))) {
                visitorID = visitor.getInt("visitorId");
            }
            String firstname = visitor.getString("firstname");
            String lastname = visitor.getString("lastname");
            String picture = visitor.getString("picture");

            // The base64 picture is decoded to a bitmap and then to bytes, which setVisitorBitmap
            // stores as text; the bitmap is recycled only after its bytes are taken.
            Bitmap bitmap = Base64Helper.base64ToBitmap(picture, ctx);
            byte[] byteArray = Base64Helper.bitmapToByteArray(bitmap);
            VisitorDataWorkflowSingeltonPref.getInstance().setVisitorField(ctx, "visitorId", visitorID);
            VisitorDataWorkflowSingeltonPref.getInstance().setVisitorField(ctx, "visitor_first_name", firstname);
            VisitorDataWorkflowSingeltonPref.getInstance().setVisitorField(ctx, "visitor_last_name", lastname);
            VisitorDataWorkflowSingeltonPref.getInstance().setVisitorBitmap(ctx, "picture", byteArray);
            bitmap.recycle();

            String visitorType = visitor.getString("visitorType");
            // The given type is matched exactly against the front desk's configured types and a
            // match stops the loop; without one the last default type seen is used, and with no
            // default, no configured types or no type at all the literal Visitor is used. Each
            // choice is written both to the stored visitor and to VisitorWorkflowSingelton's
            // selected type.
            if(!TextUtils.isEmpty(visitorType)) {
                FrontDeskTerminalSettings frontDeskTerminalSettings = ApplicationSingelton.getInstance().getFrontDesk(ctx).getFrontDeskTerminalSettings();
                if (frontDeskTerminalSettings.getVisitorTypes() != null && frontDeskTerminalSettings.getVisitorTypes().size() > 0) {
                    VisitorType defaultVisitorType = null;
                    boolean visitorTypeFound = false;
                    for (int k = 0; k < frontDeskTerminalSettings.getVisitorTypes().size(); k++) {
                        VisitorType vType = (VisitorType) frontDeskTerminalSettings.getVisitorTypes().get(k);
                        if (vType.getVisitorType().equals(visitorType)) {
                            VisitorDataWorkflowSingeltonPref.getInstance().setVisitorField(ctx, "visitor_visitor_type", vType.getVisitorType());
                            VisitorWorkflowSingelton.getInstance().setSelectedVisitorType(ctx,vType.getVisitorType());
                            visitorTypeFound = true;
                            break;
                        } else {
                            // Defaults are remembered only from non-matching entries; if several
                            // are marked default, the last one in list order wins.
                            if (vType.isDefaultType()) {
                                defaultVisitorType = vType;
                            }
                        }
                    }
                    if (!visitorTypeFound) {
                        //set default
                        if(defaultVisitorType != null) {
                            VisitorDataWorkflowSingeltonPref.getInstance().setVisitorField(ctx, "visitor_visitor_type", defaultVisitorType.getVisitorType());
                            VisitorWorkflowSingelton.getInstance().setSelectedVisitorType(ctx,defaultVisitorType.getVisitorType());
                        }else{
                            VisitorDataWorkflowSingeltonPref.getInstance().setVisitorField(ctx, "visitor_visitor_type", "Visitor");
                            VisitorWorkflowSingelton.getInstance().setSelectedVisitorType(ctx,"Visitor");
                        }
                    }
                } else {
                    VisitorDataWorkflowSingeltonPref.getInstance().setVisitorField(ctx, "visitor_visitor_type", "Visitor");
                    VisitorWorkflowSingelton.getInstance().setSelectedVisitorType(ctx,"Visitor");
                }
            }else{
                VisitorDataWorkflowSingeltonPref.getInstance().setVisitorField(ctx, "visitor_visitor_type", "Visitor");
                VisitorWorkflowSingelton.getInstance().setSelectedVisitorType(ctx,"Visitor");
            }
            // Optional fields are copied only when present and not JSON null; otherwise the stored
            // visitor keeps its current value, since resetVisitData does not clear the visitor
            // preferences.
            if(visitor.has("companyName") && !visitor.isNull("companyName")){
                VisitorDataWorkflowSingeltonPref.getInstance().setVisitorField(ctx, "visitor_company_name", visitor.getString("companyName") );
            }
            if(visitor.has("email") && !visitor.isNull("email")){
                VisitorDataWorkflowSingeltonPref.getInstance().setVisitorField(ctx, "visitor_email", visitor.getString("email") );
            }
            if(visitor.has("mobile") && !visitor.isNull("mobile")){
                VisitorDataWorkflowSingeltonPref.getInstance().setVisitorField(ctx, "visitor_mobile", visitor.getString("mobile") );
            }
            if(visitor.has("phone") && !visitor.isNull("phone")){
                VisitorDataWorkflowSingeltonPref.getInstance().setVisitorField(ctx, "visitor_phone", visitor.getString("phone") );
            }
            if(visitor.has("licensePlate") && !visitor.isNull("licensePlate")){
                VisitorDataWorkflowSingeltonPref.getInstance().setVisitorField(ctx, "visitor_license_plate", visitor.getString("licensePlate") );
            }
            if(visitor.has("idNumber") && !visitor.isNull("idNumber")){
                VisitorDataWorkflowSingeltonPref.getInstance().setVisitorField(ctx, "visitor_id_number", visitor.getString("idNumber") );
            }
            if(visitor.has("birthday") && !visitor.isNull("birthday")){
            }
        }

        } catch (Exception e) {
            e.printStackTrace();
            ApplicationSingelton.getInstance().logException(e);
        }
    }

    /**
     * Builds the empty visit: visitId -1, one template visitor, one template host, and the front
     * desk's name and id as location. If any step fails an empty object is returned, which has no
     * visitId, so getVisitId still reports -1.
     */
    private JSONObject getVisitJsonTemplate(Context ctx)
    {
        try {

            JSONObject template = new JSONObject();
            template.put("visitId",-1);

            JSONArray visitorsArray = new JSONArray();
            visitorsArray.put(Visitor.getVisitorJsonTemplate());
            template.put("visitors",visitorsArray);

            JSONArray hostArray = new JSONArray();
            hostArray.put(Host.getHostJsonTemplate());
            template.put("hosts",hostArray);

            template.put("visitLocation",  ApplicationSingelton.getInstance().getFrontDesk(ctx).getName());
            template.put("visitLocationId",  ApplicationSingelton.getInstance().getFrontDesk(ctx).getFrontDeskId());
            return template;
        } catch (Exception e) {
            e.printStackTrace();
            ApplicationSingelton.getInstance().logException(e);
        }

        return new JSONObject();
    }

    /**
     * Marks the host as not present as well; stored hosts and visitor preferences are left
     * untouched.
     */
    public void resetVisitData( Context ctx ) {
        visitData = getVisitJsonTemplate(ctx);
        VisitorWorkflowSingelton.getInstance().setHostPresent(ctx, false);
    }
}
