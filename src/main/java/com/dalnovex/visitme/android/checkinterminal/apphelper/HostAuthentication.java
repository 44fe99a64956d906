/*
 * Looks up a host by access card on the server and acts on the answer in the card-reading screen.
 * authenticateHost sends a GET request and reduces every failure to a JSON object with success
 * false and a message. A successful response is returned exactly as the server sent it.
 * anaylyseResult then reads that object: on a hit it stores the host in the local database and
 * tells the WorkflowActivity to continue; otherwise it shows a dialog or a toast.
 */
package com.dalnovex.visitme.android.checkinterminal.apphelper;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.dalnovex.visitme.android.checkinterminal.apphelper.cache.TranslateCache;
import com.dalnovex.visitme.android.checkinterminal.services.HttpRequestsCall;
import com.dalnovex.visitme.android.checkinterminal.services.HttpRequestsCallHttpsURLConnection;
import com.dalnovex.visitme.android.checkinterminal.services.ServerException;
import com.dalnovex.visitme.android.checkinterminal.services.db.DBHostEntity;
import com.dalnovex.visitme.android.checkinterminal.services.db.DatabaseHandler;
import com.dalnovex.visitme.android.checkinterminal.visit.VisitHostAuthenticationActivity;
import com.dalnovex.visitme.android.checkinterminal.workflow.VisitDataWorkflowSingelton;
import com.dalnovex.visitme.android.checkinterminal.workflow.WorkflowActivity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HostAuthentication {
    /**
     * Success means the response's "success" is "true" or "1". Otherwise the message is taken from
     * the server's "message" if present, else a generic text. A JSONException contributes its own
     * message.
     */
    public static JSONObject authenticateHost(int visitId, String cardId, Context context){
        JSONObject result = new JSONObject();
        try {
            HttpRequestsCall httpRequestsCall = new HttpRequestsCallHttpsURLConnection();
            HashMap httpRequestsResult;
            try {
                // A visitId of 0 or more looks the card up within that visit, e.g. 12 and card
                // "ABC" gives "visit/12/host/accesscard/ABC". A negative visitId looks up the card
                // alone.
                if (visitId > -1) {
                    //look up the card for this visit
                    httpRequestsResult = httpRequestsCall.callServer("visit/" + visitId + "/host/accesscard/" + cardId, null, "GET", context, "text/plain; charset=UTF-8");
                } else {
                    //get access to default
                    httpRequestsResult = httpRequestsCall.callServer("host/accesscard/" + cardId, null, "GET", context, "text/plain; charset=UTF-8");
                }

            } catch (ServerException e) {
                ApplicationSingelton.getInstance().logException(e);
                JSONObject returnResult = new JSONObject();
                returnResult.put("success", false);
                returnResult.put("message", "Server request error");
                httpRequestsResult = new HashMap();
                httpRequestsResult.put("json", returnResult);
            }
            String success;
            // callServer's map is expected to hold the parsed body as a JSONObject under the key
            // "json".
            JSONObject serverResponse = (JSONObject) httpRequestsResult.get("json");
            if (serverResponse == null || !serverResponse.has("success")) {
                success = "false";
            } else {
                // getString coerces values, so a boolean true reads as "true" and the number 1 as
                // "1", and both count as success below.
                success = serverResponse.getString("success");
            }

            if (!success.equals("true") && !success.equals("1")) {
                result.put("success", false);
                if(serverResponse != null && serverResponse.has("message")){
                    result.put("message", serverResponse.getString("message"));
                }else{
                    result.put("message", "Something went wrong during lookup");
                }


            } else {
                // Returns the server object unchanged, so the caller still sees its "data" member.
                return serverResponse;
            }
        }catch(JSONException e){
            // Raised by getString or put above. The exception's message becomes the result's
            // message.
            ApplicationSingelton.getInstance().logException(e);
            try {
                result.put("success", false);
                result.put("message", e.getMessage());
            } catch (JSONException e2) {
            }
        }

        return result;
    }
    /**
     * The activity is the screen that read the card (host authentication or remote confirmation). On success, data
     * with a non-empty entityId stores the host locally and moves on. Success without data shows
     * the not-found dialog, worded for the visit when one is set. A failure shows a toast.
     */
    public static void anaylyseResult(JSONObject result, Activity activity){
        // The cast requires the activity to be a WorkflowActivity.
        WorkflowActivity visitHostAuthenticationActivity = (WorkflowActivity) activity;

            String entityIdNotFoundMessage = TranslateCache.getInstance().get("errMsgCannotFindBadge", "We are sorry. \n\nWe cannot identify this card.");
            String entityIdNotFoundMessageVisit = TranslateCache.getInstance().get("errMsgCannotFindBadgeVisit", "We are sorry. \n\nWe cannot associate this card to this visit.");

        try {
            String success;
            if(result == null || !result.has("success")){
                success = "false";
            }else{
                success = result.getString("success");
            }
            // Uses the same "true" or "1" success rule as authenticateHost.
            if(success.equals("true") || success.equals("1")){
                //analyse
                if(result.has("data") && !result.isNull("data")){
                    // From here on, result is the inner data object. entityId is checked as a
                    // string for emptiness and then read with getInt. A non-numeric value throws
                    // JSONException, which is only printed.
                    result = result.getJSONObject("data");

                    if(result.has("entityId") && !TextUtils.isEmpty(result.getString("entityId"))){
                        DatabaseHandler db = new DatabaseHandler(activity);

                        //store card to entity
                        DBHostEntity dbVisitor = new DBHostEntity();
                        // The host record gets names that default to "" when absent, and an empty
                        // picture. It is written before moving on to the next screen.
                        dbVisitor.setEntityId(result.getInt("entityId"));
                        dbVisitor.setFirstName(result.has("firstname") ? result.getString("firstname") : "");
                        dbVisitor.setLastName(result.has("lastname") ? result.getString("lastname") : "");
                        dbVisitor.setPicture("");
                        db.addHost(dbVisitor);

                        visitHostAuthenticationActivity.goToVisitorsToConfirm(result.getInt("entityId"), -1);

                    }else{
                        //no entity found
                        visitHostAuthenticationActivity.showErrorDialogBox(entityIdNotFoundMessage);
                    }

                }else{
                    //error show dialog box
                    if(VisitDataWorkflowSingelton.getInstance().getVisitId() > -1) {
                        // The visit-specific wording depends on the visit id held by
                        // VisitDataWorkflowSingelton, not on any id passed to authenticateHost.
                        visitHostAuthenticationActivity.showErrorDialogBox(entityIdNotFoundMessageVisit);
                    }else{
                        visitHostAuthenticationActivity.showErrorDialogBox(entityIdNotFoundMessage);
                    }
                }
            }else{
                //server error

                String errMessage = "no error message";
                // "message" is preferred over "error"; when neither is present the toast reads "no
                // error message".
                if(result.has("message")){
                    errMessage = result.getString("message");
                }else if(result.has("error")){
                    errMessage = result.getString("error");
                }
                Toast.makeText(activity, errMessage, Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
