/*
 * Sends the check-in terminal's backend requests and routes each reply back to the activity that
 * started it. Each public method checks connectivity and, for most calls, that a backend URL is
 * set. It then builds a path and an optional JSON body and starts a ServerConnector task with the
 * arguments action, path, body, HTTP method and an optional content type. In the background the
 * task completes some payloads, calls the server and caches configuration. On the UI thread it
 * dismisses the progress dialog, clears stillProcessing and picks a callback from the action and
 * the activity's class name. Any loading message must be set before the task starts, because
 * onPreExecute reads it and then resets it.
 */
package com.dalnovex.visitme.android.checkinterminal.services;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.vision.barcode.Barcode;
import com.dalnovex.visitme.android.checkinterminal.LoginActivity;
import com.dalnovex.visitme.android.checkinterminal.ShowMessageActivity;
import com.dalnovex.visitme.android.checkinterminal.WelcomeActivity;
import com.dalnovex.visitme.android.checkinterminal.admin.AdminActivity;
import com.dalnovex.visitme.android.checkinterminal.apphelper.AppPreferences;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.apphelper.Base64Helper;
import com.dalnovex.visitme.android.checkinterminal.apphelper.cache.CountryCache;
import com.dalnovex.visitme.android.checkinterminal.apphelper.cache.TranslateCache;
import com.dalnovex.visitme.android.checkinterminal.apphelper.cache.TranslatePreferences;
import com.dalnovex.visitme.android.checkinterminal.cardreplacement.CardReplacementActivity;
import com.dalnovex.visitme.android.checkinterminal.cardreplacement.CardReplacementLogin;
import com.dalnovex.visitme.android.checkinterminal.cardreplacement.CardReplacementTemporaryActivity;
import com.dalnovex.visitme.android.checkinterminal.models.FrontDesk;
import com.dalnovex.visitme.android.checkinterminal.models.FrontDeskTerminalSettings;
import com.dalnovex.visitme.android.checkinterminal.models.DalnovexServicesTypeEnum;
import com.dalnovex.visitme.android.checkinterminal.models.VisitorToCofirmRowElement;
import com.dalnovex.visitme.android.checkinterminal.photostation.HostDataActivity;
import com.dalnovex.visitme.android.checkinterminal.services.db.DBHostEntity;
import com.dalnovex.visitme.android.checkinterminal.services.db.DBWorkflowResourceData;
import com.dalnovex.visitme.android.checkinterminal.services.db.DatabaseHandler;
import com.dalnovex.visitme.android.checkinterminal.visit.VisitHostPresentActivity;
import com.dalnovex.visitme.android.checkinterminal.visit.VisitDriverLicenseUsActivity;
import com.dalnovex.visitme.android.checkinterminal.visit.VisitHostRemoteConfirmationActivity;
import com.dalnovex.visitme.android.checkinterminal.visit.VisitQuickCodeActivity;
import com.dalnovex.visitme.android.checkinterminal.visit.VisitSummaryActivity;
import com.dalnovex.visitme.android.checkinterminal.visit.VisitTakePictureActivity;
import com.dalnovex.visitme.android.checkinterminal.visit.VisitVisitorCheckOutLookUpActivity;
import com.dalnovex.visitme.android.checkinterminal.visit.VisitVisitorDataActivity;
import com.dalnovex.visitme.android.checkinterminal.visit.VisitVisitorToConfirmActivity;
import com.dalnovex.visitme.android.checkinterminal.visit.VisitVisitorsToConfirmListActivity;
import com.dalnovex.visitme.android.checkinterminal.workflow.HostDataWorkflowSingeltonPref;
import com.dalnovex.visitme.android.checkinterminal.workflow.VisitDataWorkflowSingelton;
import com.dalnovex.visitme.android.checkinterminal.workflow.VisitorDataWorkflowSingeltonPref;
import com.dalnovex.visitme.android.checkinterminal.workflow.VisitorWorkflowSingelton;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance can start several tasks, and they share the fields below: the loading message, the
 * guard flag and the dialog reference. The Context passed in must be an Activity, because
 * callbacks, the action bar and class-name dispatch all go through it.
 */
public class ServerManager {
    /**
     * Same object as activity. It serves system services, preferences, the local database and the
     * HTTP call in doInBackground.
     */
    private Context context;
    /**
     * Fallback text that setLoadingMessage and onPreExecute restore after a custom message has
     * been used.
     */
    private String defaultLoadingMessage = "Getting data from server ...";
    /**
     * Text shown by the next task's onPreExecute. An empty value there means the task runs with no
     * dialog at all.
     */
    private String actualLoadingMessage = "Getting data from server ...";
    /**
     * Guard tested only by loadQrCode, loadTranslate, loadVisitorByLicense, both host photo
     * methods and loadLastConfigHash. Only those methods set it, but onPostExecute of every
     * finished task clears it, whether or not that task's method set it.
     */
    private boolean stillProcessing = false;
    private Activity activity;
    /**
     * Dialog of the most recently started task. Each task also keeps its own reference in
     * taskDialog, so a newer task overwriting this field does not leave an older dialog open.
     */
    public ProgressDialog progrDialog;
    /**
     * Passed as the timeout argument of every callServer call made after it is set. Changing it
     * affects only later tasks of this instance.
     */
    private int defaultTimeOut = 20;

    public static final String AUTHENTICATION_API = "X-API-Key";


    /**
     * The cast throws ClassCastException when c is not an Activity, before any request can be
     * made.
     */
    public ServerManager(Context c) {
        context = c;
        activity = (Activity) c;
    }

    /**
     * Takes effect for tasks started after this call, because doInBackground reads the field when
     * the task runs.
     */
    public void setDefaultTimeOut(int seconds){
        defaultTimeOut = seconds;
    }

    public boolean isProcessing(){
        return stillProcessing;
    }

    /**
     * Blank or null input falls back to the default text, so callers passing "" still get a
     * dialog. If a check after this call throws, the text stays in actualLoadingMessage and is
     * shown by the next task this instance starts.
     */
    private void setLoadingMessage(String m) {

        if (StringUtils.isNotBlank(m)) {
            actualLoadingMessage = m;
        }else{
            actualLoadingMessage = defaultLoadingMessage;
        }

    }



    /**
     * Counts only Wi-Fi or Ethernet as a connection, so a device on mobile data alone gets false.
     * Below API 23 it reads the legacy network type; from API 23 on it reads the transports of the
     * active network. The exception is logged only when there is no connectivity service or no
     * active network. An active network of another type returns false without logging.
     */
    public boolean checkInternetConnection() {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean flagNetworkAvailable = false;
        if (cm != null) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                // Network type is deprecated from API 23 on
                NetworkInfo info = cm.getActiveNetworkInfo();
                if (info != null) {
                    if (info.isConnected()) {
                        int type = info.getType();
                        if ((type == ConnectivityManager.TYPE_WIFI) || (type == ConnectivityManager.TYPE_ETHERNET)) {
                            flagNetworkAvailable = true;
                        }
                    }
                    // Returning here, even with false, skips the logging at the end of the method.
                    return flagNetworkAvailable;
                }
            }else{
                Network connectedNetwork = cm.getActiveNetwork();
                if (connectedNetwork != null) {
                    NetworkCapabilities nwc = cm.getNetworkCapabilities(connectedNetwork);
                    if (nwc != null && (nwc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) || nwc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))) {
                        flagNetworkAvailable = true;
                    }
                    // The same early return as the legacy branch: an unsuitable transport is not
                    // logged.
                    return flagNetworkAvailable;
                }
            }
        }
        ApplicationSingelton.getInstance().logException(new Exception("Connectivity manager indicates no internet connection"));
        return false;
    }

    /**
     * Sends email, password and the application value main to authentication. There is no offline
     * check and no loading message is set here, so the dialog shows the default text or whatever
     * an earlier call left behind. On success the session id is stored, then LoginActivity
     * registers the device or WelcomeActivity switches to admin.
     */
    public void userAuthentication(String userName,String psw) throws ServerException {

        if(!checkInternetConnection()){ throw new ServerException("No internet connection available"); }
        // create json for post
        JSONObject json = new JSONObject();
        try {
            json.put("email", userName);
            json.put("password",psw);
            json.put("application","main");
        } catch (JSONException e) {
            // A JSONException here leaves a partial body, and that body is still sent below.
            e.printStackTrace();
        }
        // start backGround task
        new ServerConnector().execute("auth_user","authentication",json.toString(),"POST");

    }

    /**
     * Uses the same body as userAuthentication, but with application pre_registration and the path
     * authentication/host. The returned session id is handed to CardReplacementLogin and is not
     * stored in ApplicationSingelton.
     */
    public void userAuthenticationCardReplacement(String userName,String psw) throws ServerException {

        if(!checkInternetConnection()){ throw new ServerException("No internet connection available"); }
        // create json for post
        JSONObject json = new JSONObject();
        try {
            json.put("email", userName);
            json.put("password",psw);
            json.put("application","pre_registration");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // start backGround task
        new ServerConnector().execute("auth_user_card_replacement","authentication/host",json.toString(),"POST");

    }



    /**
     * Requests a temporary password for the host email in the selected UI language. Its success
     * handler stores the returned tmpSession as the session id, which
     * userAuthenticationCreateTmpAuth then sends, so this call must complete first.
     */
    public void userAuthenticationCreateTmpPassword(String userName) throws ServerException {

        if(!checkInternetConnection()){ throw new ServerException("No internet connection available"); }
        // create json for post
        JSONObject json = new JSONObject();
        try {
            String language = TranslateCache.getInstance().getSlectedLanguageCode(context);
            json.put("email", userName);
            json.put("selectedLanguage", language);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // start backGround task
        new ServerConnector().execute("auth_host_create_tmp_password","authentication/host/tmppasswordgen",json.toString(),"POST");

    }

    /**
     * Sends the stored session id as tmp_session together with the entered password. On success
     * the data field is stored as the new session id and passed to CardReplacementLogin. On
     * failure the activity's countdown restarts and the error is shown.
     */
    public void userAuthenticationCreateTmpAuth(String pw) throws ServerException {

        if(!checkInternetConnection()){ throw new ServerException("No internet connection available"); }
        // create json for post
        JSONObject json = new JSONObject();
        try {
            String language = TranslateCache.getInstance().getSlectedLanguageCode(context);
            json.put("tmp_session", ApplicationSingelton.getInstance().getSessionId());
            json.put("tmp_pw", pw);
            json.put("selectedLanguage", language);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // start backGround task
        new ServerConnector().execute("auth_host_tmp_password","authentication/host/tmppasswordauth",json.toString(),"POST");

    }

    public void checkoutVisitor(Integer vId) throws ServerException {

        if(!checkInternetConnection()){ throw new ServerException("No internet connection available"); }
        // Example: vId 5 posts to visitor/5/checkout with no body; doInBackground turns the null
        // body into an empty object. The fifth argument makes the content type text/plain instead
        // of JSON.
        String path = "visitor/" + vId + "/checkout";
        JSONObject json = new JSONObject();
        // Success and failure both show the checkout text, so the visitor returns home either way.
        new ServerConnector().execute("checkout_visitor",path,null,"POST","text/plain; charset=UTF-8");

    }

    /**
     * Entry point for scanned or typed quick codes. The workflows are reset before the
     * connectivity checks, so a thrown ServerException still leaves them reset.
     */
    public void loadQrCode(String cd,String msg) throws ServerException {

        // While an earlier guarded request is running, this call does nothing. The flag is set
        // once the checks below have passed.
        if(!stillProcessing){

            // The regex matches a literal slash, so every '/' is removed before encoding. For
            // example, "AB/12 C" becomes "AB12 C", and URLEncoder then turns it into "AB12+C".
            String code = cd.replaceAll("\\/","");
            VisitorWorkflowSingelton.getInstance().resetWorkflows(context);
            setLoadingMessage(msg);
            if(!checkInternetConnection()){ throw new ServerException("No internet connection available"); }

            if(ApplicationSingelton.getInstance().getBackendUrl(context).isEmpty()){
                throw new ServerException("You are logged in offline ! Please log in again and test the connectivity status.");
            }
            stillProcessing = true;

            try {
                // An encoding failure is only printed, and the code then goes into the path
                // unencoded.
                code = URLEncoder.encode(code, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            String path = "visitor/quickcode/" + code;
            JSONObject json = new JSONObject();
            // POST without a body. On success the data object is stored as visit data and the
            // calling welcome or quick-code screen moves on; on failure QR reading is re-enabled.
            new ServerConnector().execute("load_qr_code",path,null,"POST");
        }

    }

    public void loadTranslate(String lg,String msg) throws ServerException {

        // Uses the same guard as loadQrCode, so a second call during a guarded request is ignored
        // without an error.
        if(!stillProcessing){
            setLoadingMessage(msg);
            if(!checkInternetConnection()){ throw new ServerException("No internet connection available"); }

            if(ApplicationSingelton.getInstance().getBackendUrl(context).isEmpty()){
                throw new ServerException("You are logged in offline ! Please log in again and test the connectivity status.");
            }
            stillProcessing = true;

            // A blank code falls back to EN, and any code is uppercased. For example, lg "de" with
            // front desk entity 7 gives
            // translate?application=checkin_terminal&language=DE&front_desk_entity_id=7.
            String language = StringUtils.isBlank(lg) ? "EN" : lg;
            FrontDesk frontDesk = ApplicationSingelton.getInstance().getFrontDesk(context);
            String path = "translate?application=" + "checkin_terminal" + "&language=" + language.toUpperCase()  + "&front_desk_entity_id=" + frontDesk.getEntityId();
            JSONObject json = new JSONObject();
            // Runs on the thread pool, so it does not wait behind tasks queued with execute().
            // saveTranslation caches the reply in the background, then
            // WelcomeActivity.transFormComponents runs.
            new ServerConnector().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"load_translate",path,null,"GET");
        }

    }

    public void updatePreRegistration() throws ServerException {
        // An empty message makes setLoadingMessage use the default text.
        String msg = "";
        updatePreRegistration(msg);
    }

    public void updatePreRegistration(String msg) throws ServerException {

        setLoadingMessage(msg);
        if(!checkInternetConnection()){ throw new ServerException("No internet connection available"); }

        if(ApplicationSingelton.getInstance().getBackendUrl(context).isEmpty()){
            throw new ServerException("You are logged in offline ! Please log in again and test the connectivity status.");
        }

        // Example: visitor id "41" in the visitor preferences and visit id 12 give
        // visit/12/visitor/41/precheckin. The PUT body is assembled in doInBackground, not here.
        String vId = VisitorDataWorkflowSingeltonPref.getInstance().getVisitorField(context,"visitorId");
        String vsId = String.valueOf(VisitDataWorkflowSingelton.getInstance().getVisitId());
        String path = "visit/" + vsId + "/visitor/" + vId + "/precheckin";
        new ServerConnector().execute("update_pre_registration",path,null,"PUT");

    }

    /**
     * The path is fixed and the body comes entirely from the workflow singletons in
     * doInBackground. On success the returned visitor and visit ids are stored and
     * VisitSummaryActivity continues.
     */
    public void createNewVisit() throws ServerException {

        String msg = "Generating visit";
        setLoadingMessage(msg);
        if(!checkInternetConnection()){ throw new ServerException("No internet connection available"); }

        if(ApplicationSingelton.getInstance().getBackendUrl(context).isEmpty()){
            throw new ServerException("You are logged in offline ! Please log in again and test the connectivity status.");
        }

        String path = "visit/checkin";
        new ServerConnector().execute("create_visit",path,null,"PUT");

    }

    public void confirmVisitorByHost(String base64Sig,String vstart,String vend,String msg) throws ServerException {

        setLoadingMessage(msg);
        if(!checkInternetConnection()){ throw new ServerException("No internet connection available"); }

        if(ApplicationSingelton.getInstance().getBackendUrl(context).isEmpty()){
            throw new ServerException("You are logged in offline ! Please log in again and test the connectivity status.");
        }

        // The host is read from the local database, and its entity id forms the path; host 3, for
        // example, gives visitor/3/confirmbyhost.
        DatabaseHandler dbm = new DatabaseHandler(context);
        String hId = String.valueOf(dbm.getHost().getEntityId());

        String path = "visitor/" + hId + "/confirmbyhost";

        // Integer.valueOf throws NumberFormatException when the stored visitorId is not a number,
        // so no request is started in that case.
        Integer vid = Integer.valueOf(VisitorDataWorkflowSingeltonPref.getInstance().getVisitorField(context,"visitorId"));
        String visitorFirstName = VisitorDataWorkflowSingeltonPref.getInstance().getVisitorField(context,"visitor_first_name");
        String visitorLastName = VisitorDataWorkflowSingeltonPref.getInstance().getVisitorField(context,"visitor_last_name");


        JSONObject json = new JSONObject();
        try {
            json.put("signature", base64Sig);

            Date dateFrom = new Date();
            String dateFromActual = "";
            // validFrom is the current moment in 12-hour US format with an AM/PM marker, date
            // first.
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm aa", Locale.US);
            dateFromActual = sdf.format(dateFrom);
            json.put("validFrom", dateFromActual);

            sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            String dateToActual = sdf.format(dateFrom);
            sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm", Locale.US);
            // Builds 22:00 on today's date. The pattern uses hh, and default lenient parsing turns
            // the hour 22 into 10 PM.
            Date dayLight = sdf.parse(dateToActual + " 22:00");

            // validTo is always 10:00 PM: today's when confirmed up to 22:00, tomorrow's when
            // confirmed later. For example, confirming at 2:30 PM gives today at 10:00 PM, while
            // confirming at 10:30 PM moves the date one day forward.
            if (dateFrom.after(dayLight)) {
                sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
                Calendar c = Calendar.getInstance();
                c.setTime(dayLight);
                c.add(Calendar.DATE, 1);
                dateToActual = sdf.format(c.getTime());
            }
            json.put("validTo",dateToActual + " 10:00 PM");

            json.put("visitId",VisitDataWorkflowSingelton.getInstance().getVisitId());
            json.put("frontDeskEntityId",ApplicationSingelton.getInstance().getFrontDesk(context).getEntityId());

            // A one-element visitors array that repeats the visit id of the top level.
            JSONObject visitor = new JSONObject();
            visitor.put("visitorId",vid);
            visitor.put("firstname",visitorFirstName);
            visitor.put("lastname",visitorLastName);
            visitor.put("visitId",VisitDataWorkflowSingelton.getInstance().getVisitId());

            JSONArray visitorsArray = new JSONArray();
            visitorsArray.put(visitor);
            json.put("visitors",visitorsArray);

        } catch (JSONException e) {
            // On either error the remaining fields are not added, yet the request below is still
            // sent with what the object holds at that point.
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // On success a printer setting decides between fetching a label and showing the all-set
        // message.
        new ServerConnector().execute("confirm_visitor_by_host",path,json.toString(),"POST");

    }

    /**
     * Reports one visitor as arrived. Visit 12, visitor 41 and present true give the body
     * {"host_present":true,"visitors":[41]}. The reply then decides between escort, remote
     * confirmation and a message.
     */
    public void getVisitorArrivedHostPresent(int visitId,int vid,boolean present) throws ServerException {

        if(!checkInternetConnection()){ throw new ServerException("No internet connection available"); }

        if(ApplicationSingelton.getInstance().getBackendUrl(context).isEmpty()){
            throw new ServerException("You are logged in offline ! Please log in again and test the connectivity status.");
        }

        String path = "visitor/arrived/" + visitId;
        JSONObject json = new JSONObject();
        try {
            json.put("host_present", present);
            JSONArray visitors = new JSONArray();
            visitors.put(vid);
            json.put("visitors", visitors);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ServerConnector().execute("visitor_arrived",path,json.toString(),"POST");
    }

    public void getVisitorBadge(int vsId,int vId) throws ServerException {
        // The two-argument overload always shows this fixed text while the badge loads.
        String msg = "Getting badge...";
        getVisitorBadge(vsId, vId, msg);
    }

    public void getVisitorBadge(int vsId,int vId,String msg) throws ServerException {

        setLoadingMessage(msg);
        if(!checkInternetConnection()){ throw new ServerException("No internet connection available"); }

        if(ApplicationSingelton.getInstance().getBackendUrl(context).isEmpty()){
            throw new ServerException("You are logged in offline ! Please log in again and test the connectivity status.");
        }

        // POSTs an empty JSON object. The reply's file_path goes to printPadge of the calling
        // confirm or host-present screen.
        String path = "badgedesign/visit/" + vsId + "/visitor/" + vId;
        JSONObject json = new JSONObject();
        new ServerConnector().execute("get_visior_badge",path,json.toString(),"POST");
    }

    public void getVisitorsToConfirm(Integer hId) throws ServerException {
        // -1 as the visit id is written into the path as it stands.
        getVisitorsToConfirm(hId,-1);
    }

    public void getVisitorsToConfirm(Integer hId,Integer vsId) throws ServerException {

        String msg = "";
        // An empty message gives the default dialog text; -1 for the visitor leaves the visitor
        // segment out.
        getVisitorsToConfirm(hId, vsId, -1, msg);

    }

    public void getVisitorsToConfirm(Integer hId,Integer vsId,String msg) throws ServerException {

        getVisitorsToConfirm(hId, vsId, -1, msg);

    }

    /**
     * The common target of the three overloads above; it needs non-null values because vId is
     * unboxed in the comparison.
     */
    public void getVisitorsToConfirm(Integer hId,Integer vsId,Integer vId,String msg) throws ServerException {

        setLoadingMessage(msg);
        if(!checkInternetConnection()){ throw new ServerException("No internet connection available"); }

        if(ApplicationSingelton.getInstance().getBackendUrl(context).isEmpty()){
            throw new ServerException("You are logged in offline ! Please log in again and test the connectivity status.");
        }

        String path = "host/" + hId + "/visit/" + vsId + "/toconfirm";

        // vId extends the path only when positive, so -1 and 0 both leave it out. For example,
        // host 5, visit 12 and visitor 7 give host/5/visit/12/toconfirm/7.
        if(vId > 0) {path += "/" + vId; }

        // The query always asks for page 1, start 0, limit 25.
        path += "?page=1&start=0&limit=25";

        JSONObject json = new JSONObject();
        new ServerConnector().execute("get_visior_to_confirm",path,json.toString(),"GET");
    }

    public void getHostAutoComplete(String query) throws ServerException {
        getHostAutoComplete(query,"");
    }

    /**
     * The query is URL-encoded, so "Ann Lee" becomes Ann+Lee. The success handler only logs, so no
     * activity callback runs for this action.
     */
    public void getHostAutoComplete(String query,String msg) throws ServerException {

        setLoadingMessage(msg);
        if(!checkInternetConnection()){ throw new ServerException("No internet connection available"); }

        if(ApplicationSingelton.getInstance().getBackendUrl(context).isEmpty()){
            throw new ServerException("You are logged in offline ! Please log in again and test the connectivity status.");
        }

        try {
            query = URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String path = "host/autocomplete_terminal?query=" + query;
        JSONObject json = new JSONObject();
        new ServerConnector().execute("get_host_autocomplete",path,json.toString(),"GET");

    }

    public void getHostBySessionId(String sessionId) throws ServerException {
        if(!checkInternetConnection()){ throw new ServerException("No internet connection available"); }

        if(ApplicationSingelton.getInstance().getBackendUrl(context).isEmpty()){
            throw new ServerException("You are logged in offline ! Please log in again and test the connectivity status.");
        }

        // The session id goes into the path unencoded. CardReplacementActivity or
        // CardReplacementTemporaryActivity receives the reply's data object through setUiElements.
        String path = "host/bysessionid/" + sessionId;
        JSONObject json = new JSONObject();
        new ServerConnector().execute("get_host_by_session_id",path,json.toString(),"GET");
    }

    public void getRemoteConfirmationStatus(Integer enitityId) throws ServerException {

        if(!checkInternetConnection()){ throw new ServerException("No internet connection available"); }

        if(ApplicationSingelton.getInstance().getBackendUrl(context).isEmpty()){
            throw new ServerException("You are logged in offline ! Please log in again and test the connectivity status.");
        }

        // Cleared after the checks, so onPreExecute shows no dialog for this request.
        actualLoadingMessage = "";

        // On success the status decides whether the activity reads the card, checks again with the
        // returned id, or shows the expiry message.
        String path = "remote_confirmation/" + enitityId + "/processing";
        JSONObject json = new JSONObject();
        new ServerConnector().execute("remote_confirmation_status",path,json.toString(),"GET");

    }

    /**
     * Sends the device metadata under data. A reply with applicationSecret stores the credentials
     * through setAuthToken; without it the server message is shown.
     */
    public void registerDevice() throws ServerException {

        if(!checkInternetConnection()){ throw new ServerException("No internet connection available"); }

        if(ApplicationSingelton.getInstance().getBackendUrl(context).isEmpty()){
            throw new ServerException("You are logged in offline ! Please log in again and test the connectivity status.");
        }

        String path = "device/register";
        JSONObject json = new JSONObject();
        try {
            json.put("data", ApplicationSingelton.getInstance().getDeviceMetaData(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ServerConnector().execute("register_device",path,json.toString(),"POST");

    }

    public void initDeviceData() throws ServerException {
        if(!checkInternetConnection()){ throw new ServerException("No internet connection available"); }
        if(ApplicationSingelton.getInstance().getBackendUrl(context).isEmpty()){
            throw new ServerException("You are logged in offline ! Please log in again and test the connectivity status.");
        }
        // Set directly rather than through setLoadingMessage, so this text is always shown for the
        // init request.
        actualLoadingMessage = "Loading configuration from server...";
        String devicePath = ApplicationSingelton.getInstance().getDeviceID();
        // The device id from ApplicationSingelton forms the path, for example
        // device/<id>/initconfig.
        String path = "device/" + devicePath + "/initconfig";
        JSONObject json = new JSONObject();
        try {
            json.put("data", ApplicationSingelton.getInstance().getDeviceMetaData(context));
        } catch (JSONException e) {
            // Unlike most builders, this one logs the exception instead of printing it; the
            // request is still sent.
            ApplicationSingelton.getInstance().logException(e);
        }
        // The reply is parsed in doInBackground. Prompts, countries, workflows, QR code, front
        // desk and versions are refreshed before the UI step runs.
        new ServerConnector().execute("device_init_config",path,json.toString(),"POST");
    }

    public void downloadMp4File(Integer attchementId) throws ServerException {
        if(!checkInternetConnection()){ throw new ServerException("No internet connection available"); }
        if(ApplicationSingelton.getInstance().getBackendUrl(context).isEmpty()){
            throw new ServerException("You are logged in offline ! Please log in again and test the connectivity status.");
        }
        // On success WelcomeActivity.initVideoPlaying is called. The same attachment path serves
        // image and logo downloads, and only the action name tells them apart.
        String path = "attachment/" + attchementId + "/file";
        JSONObject json = new JSONObject();
        new ServerConnector().execute("download_mp4_file",path,json.toString(),"GET");
    }

    public void downloadApkFile() throws ServerException {
        if(!checkInternetConnection()){ throw new ServerException("No internet connection available"); }
        if(ApplicationSingelton.getInstance().getBackendUrl(context).isEmpty()){
            throw new ServerException("You are logged in offline ! Please log in again and test the connectivity status.");
        }
        // An empty path is passed to callServer. The task runs on the thread pool, and on success
        // LoginActivity.installItNow is called.
        String path = "";
        JSONObject json = new JSONObject();
        new ServerConnector().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"download_apk_file",path,json.toString(),"GET");
    }

    public void downloadImageFile(Integer attchementId) throws ServerException {

        if(!checkInternetConnection()){ throw new ServerException("No internet connection available"); }
        if(ApplicationSingelton.getInstance().getBackendUrl(context).isEmpty()){
            throw new ServerException("You are logged in offline ! Please log in again and test the connectivity status.");
        }
        // Set only after the checks, unlike in most methods, so a failed check leaves the previous
        // message untouched.
        String msg = "Loading Background Image";
        setLoadingMessage(msg);
        String path = "attachment/" + attchementId + "/file";
        JSONObject json = new JSONObject();
        // On success WelcomeActivity.loadBackgroundImage runs. On failure the shared failure chain
        // applies, which from WelcomeActivity shows a toast.
        new ServerConnector().execute("download_background_file",path,json.toString(),"GET");
    }

    public void downloadLogoFile(Integer attchementId) throws ServerException {

        if(!checkInternetConnection()){ throw new ServerException("No internet connection available"); }
        if(ApplicationSingelton.getInstance().getBackendUrl(context).isEmpty()){
            throw new ServerException("You are logged in offline ! Please log in again and test the connectivity status.");
        }
        // Set after the checks, in the same order as downloadImageFile.
        String msg = "Loading Logo";
        setLoadingMessage(msg);
        String path = "attachment/" + attchementId + "/file";
        JSONObject json = new JSONObject();
        // On success WelcomeActivity.loadLogoImage runs.
        new ServerConnector().execute("download_logo_file",path,json.toString(),"GET");
    }

    /**
     * Uses the stillProcessing guard, so repeated scans while a lookup runs are ignored.
     */
    public void loadVisitorByLicense(Barcode.DriverLicense dl,String msg) throws ServerException {

        if(!isProcessing()){
            if(!checkInternetConnection()){ throw new ServerException("No internet connection available"); }
            if(ApplicationSingelton.getInstance().getBackendUrl(context).isEmpty()){
                throw new ServerException("You are logged in offline ! Please log in again and test the connectivity status.");
            }
            stillProcessing = true;

            JSONObject json = new JSONObject();
            try {
                // Each missing license field is sent as an empty string, so all four keys are
                // always present in the body.
                json.put("licenseNumber",TextUtils.isEmpty(dl.licenseNumber) ? "": dl.licenseNumber);
                json.put("birthDate",TextUtils.isEmpty(dl.birthDate) ? "": dl.birthDate);
                json.put("firstName",TextUtils.isEmpty(dl.firstName) ? "":dl.firstName);
                json.put("lastName",TextUtils.isEmpty(dl.lastName) ? "": dl.lastName);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The success handler passes the result, or null, to VisitVisitorDataActivity or
            // VisitDriverLicenseUsActivity.
            new ServerConnector().execute("load_driver_license","visitor/driverlicense",json.toString(),"POST");
        }

    }

    public void hostPhotoStation(Integer hId, String base64Str) throws ServerException {

        // Guarded like loadQrCode; the base64 picture is sent as given.
        if (!isProcessing()) {
            if (!checkInternetConnection()) {
                throw new ServerException("No internet connection available");
            }
            if (ApplicationSingelton.getInstance().getBackendUrl(context).isEmpty()) {
                throw new ServerException("You are logged in offline ! Please log in again and test the connectivity status.");
            }
            stillProcessing = true;
            String path = "host/" + hId + "/photostation";
            JSONObject json = new JSONObject();
            try {
                json.put("picture", base64Str);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Success and failure both show the finished message on VisitTakePictureActivity.
            new ServerConnector().execute("update_host_photo", path, json.toString(), "POST");
        }

    }

    public void hostPhotoStationSubmitHostData(JSONObject hostData) throws ServerException {

        if (!isProcessing()) {
            if (!checkInternetConnection()) {
                throw new ServerException("No internet connection available");
            }
            if (ApplicationSingelton.getInstance().getBackendUrl(context).isEmpty()) {
                throw new ServerException("You are logged in offline ! Please log in again and test the connectivity status.");
            }
            stillProcessing = true;
            JSONObject json = new JSONObject();
            try {
                // The host data is wrapped under "host". A reply containing entityId opens the
                // picture step for that new host.
                json.put("host", hostData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new ServerConnector().execute("new_host_photo", "host/photostation", json.toString(), "POST");
        }

    }

    public void loadLastConfigHash() throws ServerException {
        // Guarded like the other configuration loads.
        if (!isProcessing()) {
            if (!checkInternetConnection()) {
                throw new ServerException("No internet connection available");
            }
            if (ApplicationSingelton.getInstance().getBackendUrl(context).isEmpty()) {
                throw new ServerException("You are logged in offline ! Please log in again and test the connectivity status.");
            }
            stillProcessing = true;
            String devicePath = ApplicationSingelton.getInstance().getDeviceID();
            String path = "device/" + devicePath + "/confighash";
            JSONObject json = new JSONObject();
            // Uses the serial executor explicitly, which is the same queue execute() uses, so this
            // runs after tasks started earlier with execute(). onPostExecute compares the reply's
            // data with the stored hash.
            new ServerConnector().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,"load_config_hash", path, json.toString(), "GET");
        }
    }

    /**
     * Parameters in order: action, path, JSON body or null, HTTP method, content type.
     * onPostExecute reads the reply from the map under json, the action under action, and an error
     * text under exception.
     */
    private class ServerConnector extends AsyncTask<String, Void, HashMap<String, Object>> {

        /**
         * This task's own dialog, kept apart from the shared progrDialog field.
         */
        private ProgressDialog taskDialog;

        @Override
        protected void onPreExecute(){
            // An empty message means a silent request. Otherwise a non-cancelable indeterminate
            // dialog blocks the screen until onPostExecute.
            if (TextUtils.isEmpty(actualLoadingMessage)){ // Loading without dialog
                // Progress Dialog
                progrDialog = null;
            }else{
                // Progress Dialog
                progrDialog = null;
                progrDialog = new ProgressDialog(context);
                progrDialog.setCancelable(false);
                progrDialog.setMessage(actualLoadingMessage);
                progrDialog.setIndeterminate(true);
                progrDialog.show();
            }
            // Kept per task so onPostExecute dismisses this task's dialog even after a later task
            // has replaced progrDialog.
            taskDialog = progrDialog;
            // The action bar is hidden for every request and is not shown again by this class.
            ActionBar ab = activity.getActionBar();
            if (ab !=null) { ab.hide(); }
            // Reset after use, so a later request without its own message shows the default text.
            actualLoadingMessage = defaultLoadingMessage; // Set as default
        }

        @Override
        protected HashMap<String, Object> doInBackground(String... params) {
            String action = params[0];
            String path = params[1];
            JSONObject json = new JSONObject();
            String httpMethod = "GET";
            String charset = "application/json; charset=UTF-8";

            try {
                // Every caller in this class passes at least three values, so index 2 exists; it
                // may be null.
                String jsonData = params[2];

                if (params.length >= 3) {
                    // A null or blank body stays an empty JSONObject.
                    if (StringUtils.isNotBlank(jsonData)) {
                        json = new JSONObject(jsonData);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                ApplicationSingelton.getInstance().logException(e);
            }

            // When fewer values are passed, the defaults GET and the JSON content type apply.
            if (params.length >= 4) {
                httpMethod = params[3];
            }
            if (params.length >= 5) {
                charset = params[4];
            }

            // Build the request payload for check in

            if (action.equals("create_visit")) {

                try {

                    // The body from createNewVisit is replaced. The check-in data gets one-element
                    // hosts and visitors arrays, a location id and a language.
                    json = VisitDataWorkflowSingelton.getInstance().getCheckInData(context);

                    JSONObject jsonHost = HostDataWorkflowSingeltonPref.getInstance().getHostDataToSubmit(context);

                    json.put("hosts", new JSONArray());
                    json.getJSONArray("hosts").put(jsonHost);

                    JSONObject jsonVisitor = VisitorDataWorkflowSingeltonPref.getInstance().getVisitorDataToSubmit(context);

                    json.put("visitors", new JSONArray());
                    json.getJSONArray("visitors").put(jsonVisitor);

                    // Set Location ID
                    FrontDeskTerminalSettings tfs = ApplicationSingelton.getInstance().getFrontDesk(context).getFrontDeskTerminalSettings();

                    // With sub-locations configured, the first stored host's front desk entity id
                    // is used when it is non-zero, otherwise the terminal's own entity id. For
                    // example, host front desk 9 gives 9, while host 0 gives the terminal's id.
                    // Without sub-locations the terminal's id is always used.
                    if(tfs.getSubLocations() != null && tfs.getSubLocations().size() > 0){

                        // With sub locations the front desk entity id of the host is used.
                        DatabaseHandler dbm = new DatabaseHandler(context);
                        List<DBHostEntity> hosts = dbm.getAllHosts();

                        if(hosts.get(0).getFrontDeskEntityId() != 0){
                            json.put("visitLocationEntityId",hosts.get(0).getFrontDeskEntityId());
                        }else {
                            json.put("visitLocationEntityId",ApplicationSingelton.getInstance().getFrontDesk(context).getEntityId());
                        }

                    }else{
                        json.put("visitLocationEntityId",ApplicationSingelton.getInstance().getFrontDesk(context).getEntityId());
                    }

                    // Set language request param.

                    TranslateCache tci = TranslateCache.getInstance();
                    String language = tci.getSlectedLanguageCode(context);
                    // An empty language code falls back to EN.
                    json.put("selectedLanguage", TextUtils.isEmpty(language) ? "EN": language );

                    // The complete payload is written to the application log before sending.
                    ApplicationSingelton.getInstance().log(0,"ServerManager","ServerManager - create_visit - request_payload : " + json.toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                    ApplicationSingelton.getInstance().logException(e);
                }

            }else if(action.equals("update_pre_registration")){

                try {
                    String visitorId;
                    // When versionHigherThen returns true for 1.2.25, pictures are sent as
                    // picture_resources from the database for the current visitor. Otherwise the
                    // picture and signature are embedded as base64, with empty strings when
                    // absent.
                    if(ApplicationSingelton.getInstance().versionHigherThen(context,"1.2.25", DalnovexServicesTypeEnum.dalnovex.toString())) {

                        visitorId = VisitorDataWorkflowSingeltonPref.getInstance().getVisitorField(context, "visitorId");

                        DatabaseHandler db = new DatabaseHandler(context);
                        db.getAllPictures();
                        json.put("picture_resources",db.getAllPicturesToSubmitPerVisitor(Integer.valueOf(visitorId)));

                    }else{

                        Bitmap picture = VisitorDataWorkflowSingeltonPref.getInstance().getVisitorBitmap(context, "picture");
                        String pictureStr = picture != null ? Base64Helper.bitmapToBase64(picture) : "";
                        // Recycled right after encoding, so these bitmaps must not be used later
                        // in this task.
                        if (picture != null) {
                            picture.recycle();
                        }

                        Bitmap signature = VisitorDataWorkflowSingeltonPref.getInstance().getVisitorBitmap(context, "signature");
                        String signatureStr = signature != null ? Base64Helper.bitmapToBase64(signature) : "";
                        if (signature != null) {
                            signature.recycle();
                        }

                        json.put("picture", pictureStr);
                        json.put("signature",signatureStr );

                    }

                    // The front desk id is sent next to the location entity id below.
                    json.put("frontDeskId",ApplicationSingelton.getInstance().getFrontDesk(context).getFrontDeskId());

                    // Set Location ID
                    FrontDeskTerminalSettings tfs = ApplicationSingelton.getInstance().getFrontDesk(context).getFrontDeskTerminalSettings();

                    // The same location rule as for create_visit.
                    if(tfs.getSubLocations() != null && tfs.getSubLocations().size() > 0){

                        // With sub locations the front desk entity id of the host is used.
                        DatabaseHandler dbm = new DatabaseHandler(context);
                        List<DBHostEntity> hosts = dbm.getAllHosts();

                        if(hosts.get(0).getFrontDeskEntityId() != 0){
                            json.put("visitLocationEntityId",hosts.get(0).getFrontDeskEntityId());
                        }else {
                            json.put("visitLocationEntityId",ApplicationSingelton.getInstance().getFrontDesk(context).getEntityId());
                        }

                    }else{
                        json.put("visitLocationEntityId",ApplicationSingelton.getInstance().getFrontDesk(context).getEntityId());
                    }

                    // Set language request param.

                    TranslateCache tci = TranslateCache.getInstance();
                    String language = tci.getSlectedLanguageCode(context);
                    json.put("selectedLanguage", TextUtils.isEmpty(language) ? "EN": language );

                    ApplicationSingelton.getInstance().log(0,"ServerManager","ServerManager - updatePreRegistration - request_payload : " + json.toString());

                } catch (JSONException e) {
                    // A JSON error here is logged, and the body built so far is still sent.
                    ApplicationSingelton.getInstance().logException(e);
                }
            }

            // Any ServerException becomes an exception entry in the map, so onPostExecute sees no
            // json and reports that text.
            HashMap<String, Object> map = new HashMap<>();
            try {
                HttpRequestsCall call = new HttpRequestsCallHttpsURLConnection();
                map = call.callServer(path, json,httpMethod,context, charset, defaultTimeOut);
            } catch (ServerException e) {
                e.printStackTrace();
                map.put("exception",e.getMessage());
                ApplicationSingelton.getInstance().logException(e);
            }
            // Added after the call, so the action is present even when the call failed.
            map.put("action",action);

            if(action.equals("load_translate")){
                // Caching happens here on the background thread, before onPostExecute.
                saveTranslation(map);
            }else if(action.equals("device_init_config")){
                try {
                    AppPreferences ap = new AppPreferences(context);

                    // If the reply has no json or no data object, the resulting exception reaches
                    // the catch below. Sections handled before an exception stay applied.
                    JSONObject response = (JSONObject) map.get("json");
                    JSONObject data = response.getJSONObject("data");

                    // Each prompt is written to the in-memory TranslateCache and to
                    // TranslatePreferences. The languages array is saved only when prompts are
                    // present.
                    if(data.has("prompts") && !data.isNull("prompts")) {
                        JSONArray dataTranslate = data.getJSONArray("prompts");

                        TranslatePreferences tp = new TranslatePreferences(context);

                        for (int i = 0; i < dataTranslate.length(); i++) {

                            JSONObject elementJson = dataTranslate.getJSONObject(i);

                            String keyname = elementJson.getString("keyname");
                            String keyvalue = elementJson.getString("value");

                            TranslateCache.getInstance().add(keyname, keyvalue);
                            tp.setStringPrefs(keyname, keyvalue);

                        }

                        // Set language data
                        tp.setLanguagesPrefs(data.getJSONArray("languages"));
                    }

                    if(data.has("countries") && !data.isNull("countries")) {

                        JSONArray dataCountries = data.getJSONArray("countries");

                        CountryCache countryCache = CountryCache.getInstance();
                        // Cleared before refilling, so countries missing from the reply disappear.
                        // Entries are keyed by countryCode, and the raw array is also saved under
                        // KEY_COUNTRIES.
                        countryCache.clear();

                        for (int i = 0; i < dataCountries.length(); i++) {

                            JSONObject elementJson = dataCountries.getJSONObject(i);
                            String keyname = elementJson.getString("countryCode");
                            countryCache.add(keyname, elementJson);

                        }

                        ap.setStringPrefs("KEY_COUNTRIES",dataCountries.toString());

                    }

                    if(data.has("checkInWorkflow") && !data.isNull("checkInWorkflow")) {
                        JSONArray checkinWorkFlow = data.getJSONArray("checkInWorkflow");

                        DatabaseHandler db = new DatabaseHandler(context);
                        // All stored workflow data is deleted first, then each element of every
                        // workflow's workflowElements list is added, so the server's set replaces
                        // the old one.
                        db.deleteAllWorkflowData();

                        for (int i = 0; i < checkinWorkFlow.length(); i++) {
                            JSONObject lookupWorkflow = checkinWorkFlow.getJSONObject(i);
                            JSONArray workflowElements = lookupWorkflow.getJSONArray("workflowElements");

                            for (int c = 0; c < workflowElements.length(); c++) {
                                DBWorkflowResourceData wr = DBWorkflowResourceData.fromJson(workflowElements.getJSONObject(c));
                                db.addWorkflow(wr);
                            }
                        }

                    }

                    // Each remaining section is applied only when present and non-null; an absent
                    // key leaves the stored value unchanged.
                    if(data.has("qrCoderBase64") && !data.isNull("qrCoderBase64")) {
                        String qrCode = data.getString("qrCoderBase64");
                        ApplicationSingelton.getInstance().setQrCodeBase64(qrCode,context);
                    }

                    if(data.has("frontDesk") && !data.isNull("frontDesk")) {
                        JSONObject frontdeskJSON = data.getJSONObject("frontDesk");
                        ApplicationSingelton.getInstance().setFrontDesk(frontdeskJSON,context);
                    }

                    if(data.has("version") && !data.isNull("version")) {
                        JSONArray versionJSON = data.getJSONArray("version");
                        ApplicationSingelton.getInstance().setVersions(versionJSON,context);
                    }

                } catch (Exception e) {
                    // Catches every exception type, so a malformed reply never stops the task;
                    // onPostExecute still runs with the map.
                    ApplicationSingelton.getInstance().logException(e);
                }
            }

            return map;
        }

        @Override
        protected void onPostExecute(HashMap<String, Object> map) {


            try {
                // dismiss the dialog once got all details
                if(taskDialog != null){
                    // Dismisses only this task's dialog. progrDialog is cleared only when it still
                    // points to this dialog, so a newer task's dialog stays referenced.
                    taskDialog.dismiss();
                    if(progrDialog == taskDialog){
                        progrDialog = null;
                    }
                    taskDialog = null;
                }

                // Cleared before the reply is examined, so a callback below may start a new
                // guarded request.
                stillProcessing = false;

                String sucess = "false";
                JSONObject dataJSON = null;


                // dataJSON is null when the call failed before a reply was parsed.
                dataJSON = (JSONObject) map.get("json");
                String action = (String) map.get("action");

                // Most branches choose the callback by comparing this name with full class names.
                // An unmatched name gets no callback.
                String classname = activity.getLocalClassName();

                // getString returns true as "true" and 1 as "1", and both count as success.
                if(dataJSON != null && dataJSON.has("success")){
                    sucess = dataJSON.getString("success");
                }

                String error = "no error message";
                if (sucess.equals("true") || sucess.equals("1")) {

                    // The download branches cast the activity without a class check, so they
                    // assume the screen that started them.
                    if(action.equals("download_mp4_file")){
                        WelcomeActivity wa = ((WelcomeActivity)activity);
                        wa.initVideoPlaying();
                    }else if(action.equals("download_apk_file")){
                        LoginActivity wa = ((LoginActivity)activity);
                        wa.installItNow();
                    }else if(action.equals("download_background_file")){
                        WelcomeActivity wa = ((WelcomeActivity)activity);
                        wa.loadBackgroundImage();
                    }else if(action.equals("download_logo_file")){
                        WelcomeActivity wa = ((WelcomeActivity)activity);
                        wa.loadLogoImage();
                    }else if(action.equals("auth_user")){

                        // The session id is stored before the activity continues.
                        String sessionId = dataJSON.getString("session_id");
                        ApplicationSingelton.getInstance().setSessionId(sessionId);

                        Log.i("post execution","action auth_user");

                        if(classname.equals("com.dalnovex.visitme.android.checkinterminal.LoginActivity")) {

                            LoginActivity wa = ((LoginActivity)activity);
                            wa.registerDevice();

                        }else if(classname.equals("com.dalnovex.visitme.android.checkinterminal.WelcomeActivity")){

                            WelcomeActivity wa = ((WelcomeActivity)activity);
                            wa.changeToAdmin();

                        }

                    }else if(action.equals("auth_user_card_replacement")){

                        // Read from the reply and handed on; it is not stored in
                        // ApplicationSingelton.
                        String sessionId = dataJSON.getString("session_id");
                        Log.i("post execution","action auth_user");

                        if(classname.equals("com.dalnovex.visitme.android.checkinterminal.cardreplacement.CardReplacementLogin")) {

                            CardReplacementLogin wa = ((CardReplacementLogin)activity);
                            wa.changeToNextUiActivity(sessionId);

                        }

                    }else if(action.equals("auth_host_create_tmp_password")) {

                        // The tmpSession inside data becomes the session id that
                        // userAuthenticationCreateTmpAuth sends next. The message is shown by the
                        // activity.
                        String tmpSession = dataJSON.getJSONObject("data").getString("tmpSession");
                        String message = dataJSON.getString("message");
                        ApplicationSingelton.getInstance().setSessionId(tmpSession);
                        Log.i("post execution", "action auth_host_create_tmp_password");

                        CardReplacementLogin wa = ((CardReplacementLogin) activity);
                        wa.changeToNextUiTmpPassword(message);

                    }else if(action.equals("auth_host_tmp_password")) {

                        // Here data is the session string itself, not an object.
                        String sessionId = dataJSON.getString("data");
                        ApplicationSingelton.getInstance().setSessionId(sessionId);
                        Log.i("post execution", "action auth_host_create_tmp_password");

                        CardReplacementLogin wa = ((CardReplacementLogin) activity);
                        wa.changeToNextUiActivity(sessionId);

                    }else if(action.equals("load_qr_code")){

                        Log.i("post execution","action load_qr_code");

                        // Only these two screens get the visit data stored; from any other screen
                        // a successful reply changes nothing.
                        if(classname.equals("com.dalnovex.visitme.android.checkinterminal.WelcomeActivity")) {

                            VisitDataWorkflowSingelton.getInstance().setVisitData(dataJSON.getJSONObject("data"), context);
                            WelcomeActivity wa = ((WelcomeActivity) activity);
                            wa.changeToNextQuickCheckInWorkflow();

                        }
                        if(classname.equals("com.dalnovex.visitme.android.checkinterminal.visit.VisitQuickCodeActivity")) {

                            VisitDataWorkflowSingelton.getInstance().setVisitData(dataJSON.getJSONObject("data"), context);
                            VisitQuickCodeActivity wa = ((VisitQuickCodeActivity) activity);
                            wa.changeToNextQuickCheckInWorkflow();

                        }
                    }else if(action.equals("update_pre_registration")) {
                        Log.i("post execution", "action update_pre_registration");
                        VisitSummaryActivity wa = ((VisitSummaryActivity)activity);
                        wa.changeToNextCheckInWorkflow();
                    }else if(action.equals("checkout_visitor")){
                        Log.i("post execution","action checkout_visitor");

                        // The built-in HTML is used when the translation key is missing.
                        String checkOutSuccessText = TranslateCache.getInstance().get("checkout_success_txt","<center><br><font class=\"welcome-text-small-bold\" >Thank you for visiting us.<br><br>You are now Checked-Out.</font><br></center>");

                        VisitVisitorCheckOutLookUpActivity wa = ((VisitVisitorCheckOutLookUpActivity)activity);
                        wa.showMessageAndBackToHome(checkOutSuccessText);

                    }else if(action.equals("create_visit")) {

                        Log.i("post execution", "action create_visit");

                        JSONObject data = dataJSON.getJSONObject("data");

                        Integer visitId = data.getInt("visitId");
                        JSONArray vis = data.getJSONArray("visitors");

                        VisitSummaryActivity wa = ((VisitSummaryActivity)activity);

                        if(vis != null && vis.length() > 0){

                            // Pictures are relinked to the new visitor ids by position, and only
                            // when the counts match. For example, stored pictures p1 and p2 with
                            // returned ids 41 and 42 give p1 to 41 and p2 to 42; one picture with
                            // two ids changes nothing.
                            DatabaseHandler dbm = new DatabaseHandler(context);

                            List<Integer> pictureIds = dbm.getPictureAllVisitorIds();

                            for (int i = 0; i < vis.length(); i++) {

                                int vId = vis.getInt(i);
                                // Overwritten for each id, so the last visitor id in the array
                                // remains stored.
                                VisitorDataWorkflowSingeltonPref.getInstance().setVisitorField(context, "visitorId",vId);

                                if(pictureIds.size() == vis.length()){
                                    dbm.updatePicturesVisitorId(pictureIds.get(i),vId);
                                }

                            }

                            // The visit id is stored as text after all visitor ids are handled.
                            VisitDataWorkflowSingelton.getInstance().setVisitField("visitId",visitId.toString());
                            wa.changeToNextCheckInWorkflow();

                        }else{
                            // An empty visitors array is treated as a failure even though success
                            // was reported.
                            ApplicationSingelton.getInstance().logException(new Exception("action : create_visit. Response visitors object was empty :" + dataJSON.toString()));
                            wa.showErrorDialogBox("Something went wrong ! Please try it again, or see front desk.");
                        }

                    }else if(action.equals("get_visior_badge")) {

                        Log.i("post execution", "action get_visior_badge");

                        // The cast requires file_path to be a string; its value goes to printPadge
                        // as the base64 badge.
                        String base64 = (String) dataJSON.get("file_path");

                        if(classname.equals("com.dalnovex.visitme.android.checkinterminal.visit.VisitVisitorToConfirmActivity")){
                            VisitVisitorToConfirmActivity wa = ((VisitVisitorToConfirmActivity)activity);
                            wa.printPadge(base64);
                        }else if(classname.equals("com.dalnovex.visitme.android.checkinterminal.visit.VisitHostPresentActivity")){
                            VisitHostPresentActivity wa = ((VisitHostPresentActivity)activity);
                            wa.printPadge(base64);
                        }

                    }else if(action.equals("get_visior_to_confirm")) {

                        Log.i("post execution", "action get_visior_to_confirm");

                        if(classname.equals("com.dalnovex.visitme.android.checkinterminal.visit.VisitVisitorsToConfirmListActivity")) {
                            VisitVisitorsToConfirmListActivity wa = (VisitVisitorsToConfirmListActivity) activity;

                            // Each row becomes a VisitorToCofirmRowElement added through
                            // insertOrderedBadgeID, and the adapter is set once, after all rows.
                            JSONArray data = dataJSON.getJSONArray("data");

                            if(data.length() > 0){

                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject element = data.getJSONObject(i);
                                    VisitorToCofirmRowElement ve = new VisitorToCofirmRowElement();
                                    ve.setEntityId(element.getInt("visitorId"));
                                    ve.setLast_name(element.getString("lastname"));
                                    ve.setFirst_name(element.getString("firstname"));
                                    ve.setPicture(element.getString("picture"));
                                    ve.setVisitId(element.getInt("visitId"));

                                    wa.insertOrderedBadgeID(ve);

                                }

                                wa.setListAdapter();

                            }else{

                                // With no rows, the translated message is shown and the screen
                                // returns home.
                                String noVisitorsMessage = TranslateCache.getInstance().get("errMsgNoUnconfirmedVisitors","<center><br><font class=\"welcome-text-medium-bold\" >We are sorry <br> you currently don't have unconfirmed visitors</font><br></center>");
                                VisitVisitorsToConfirmListActivity waClose = (VisitVisitorsToConfirmListActivity) activity;
                                // Close Dialog and show new one
                                waClose.showMessageAndBackToHome(noVisitorsMessage);

                            }

                        }
                        if(classname.equals("com.dalnovex.visitme.android.checkinterminal.visit.VisitVisitorToConfirmActivity")) {

                            VisitVisitorToConfirmActivity wa = (VisitVisitorToConfirmActivity) activity;

                            JSONArray data = dataJSON.getJSONArray("data");

                            if(data.length() > 0){

                                // The loop covers index 0 only, so later visitors in the reply are
                                // left out.
                                for (int i = 0; i <= 0; i++) {

                                    JSONObject element = data.getJSONObject(i); // Here only the first element

                                    VisitorDataWorkflowSingeltonPref.getInstance().setVisitorField(context,"visitorId",String.valueOf(element.getInt("visitorId")));
                                    VisitorDataWorkflowSingeltonPref.getInstance().setVisitorField(context,"visitor_first_name",element.getString("firstname"));
                                    VisitorDataWorkflowSingeltonPref.getInstance().setVisitorField(context,"visitor_last_name",element.getString("lastname"));

                                    String picture = element.getString("picture");
                                    // The picture is decoded, re-encoded as PNG (PNG ignores the
                                    // quality value) and stored as bytes. The bitmap is recycled
                                    // after compressing.
                                    Bitmap btPicture = Base64Helper.base64ToBitmap(picture,context);

                                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                    btPicture.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                    byte[] bytesPic = stream.toByteArray();
                                    btPicture.recycle();

                                    VisitorDataWorkflowSingeltonPref.getInstance().setVisitorBitmap(context,"picture",bytesPic);

                                }

                                // Called after the visitor fields are stored, so the form reads
                                // the new values.
                                wa.setFormData();

                            }else{

                                String noVisitorsMessage = TranslateCache.getInstance().get("errMsgNoUnconfirmedVisitors","<center><br><font class=\"welcome-text-medium-bold\" >We are sorry <br> you currently don't have unconfirmed visitors</font><br></center>");
                                VisitVisitorToConfirmActivity waClose = (VisitVisitorToConfirmActivity) activity;

                                // Close Dialog and show new one
                                waClose.showMessageAndBackToHome(noVisitorsMessage);

                            }
                        }

                    }else if(action.equals("get_host_autocomplete")) {
                        Log.i("post execution", "action get_host_autocomplete");
                    }else if(action.equals("get_host_by_session_id")) {
                        Log.i("post execution", "action get_host_by_session_id");
                        // Both card replacement screens receive the same data object.
                        if(classname.equals("com.dalnovex.visitme.android.checkinterminal.cardreplacement.CardReplacementActivity")) {
                            CardReplacementActivity wa = ((CardReplacementActivity)activity);
                            wa.setUiElements(dataJSON.getJSONObject("data"));
                        }else if(classname.equals("com.dalnovex.visitme.android.checkinterminal.cardreplacement.CardReplacementTemporaryActivity")) {
                            CardReplacementTemporaryActivity wa = ((CardReplacementTemporaryActivity) activity);
                            wa.setUiElements(dataJSON.getJSONObject("data"));
                        }
                    }else if(action.equals("remote_confirmation_status")){

                        Log.i("post execution", "action get_host_by_session_id");

                        VisitHostRemoteConfirmationActivity wa = ((VisitHostRemoteConfirmationActivity)activity);
                        JSONObject data = dataJSON.getJSONObject("data");
                        int enityId = data.getInt("entityId");
                        String status = data.getString("status");

                        // confirmed starts card reading, pending hands the entity id back for
                        // another check, and expired shows the timeout message. Any other status
                        // leaves the screen as it is.
                        if (status.equals("confirmed")) {
                            wa.startReadingCard();
                        } else if (status.equals("pending")) {
                            wa.getRemoteStatus(enityId);
                        } else if (status.equals("expired")) {
                            wa.showMessageAndBackToHome(TranslateCache.getInstance().get("lblKioskRemoteConfirmationExpired", "<center><br><font class=\"welcome-text-small-bold\" >We are sorry, your host did not answer in time. Please check with the front desk.</font><br></center>"));
                        }

                    }else if(action.equals("confirm_visitor_by_host")) {
                        Log.i("post execution", "action confirm_visitor_by_host");
                        VisitVisitorToConfirmActivity wa = ((VisitVisitorToConfirmActivity)activity);
                        // With an active printer the label is fetched next; otherwise the visitor
                        // gets the all-set message.
                        if(ApplicationSingelton.getInstance().getPrinterSettings(context).isActive()) {
                            wa.getLabelForVisitor();
                        }else{
                            String msgYouAreAllSet = TranslateCache.getInstance().get("lblKioskYouAreAllSet", "<center><br><font class=\"welcome-text-small-bold\" >Thank you you are all set</font><br></center>");
                            wa.showMessageAndBackToHome(msgYouAreAllSet);
                        }
                    }else if(action.equals("visitor_arrived")) {
                        Log.i("post execution", "action visitor_arrived");
                        VisitHostPresentActivity wa = ((VisitHostPresentActivity)activity);

                        JSONObject response = dataJSON.getJSONObject("data");
                        String webhookMsg = "";
                        // Both response fields are optional. A missing webhook_response gives "",
                        // and a missing remote_confirmation gives false.
                        if(response.has("webhook_response")){
                            webhookMsg = response.getString("webhook_response").trim();
                        }
                        boolean remoteConfirmation = false;
                        if(response.has("remote_confirmation")){
                            remoteConfirmation = response.getBoolean("remote_confirmation");
                        }


                        // With forced escort, a present host leads to confirmation with or without
                        // an access card, depending on the card dispenser setting. An absent host
                        // leads to remote confirmation when the server offers it, else to the
                        // notified message. Without forced escort, only the message text depends
                        // on host presence.
                        if(VisitorWorkflowSingelton.getInstance().hasCurrentWorkflowForceEscortEnabled(context)){
                            if(VisitorWorkflowSingelton.getInstance().getHostPresent(context)){
                                // With escort

                                if(ApplicationSingelton.getInstance().getCardDispenserSettings(context).isActive()) {
                                    // With Card dispenser
                                    wa.goToConfirmByHostAccessCard();
                                }else{
                                    // No Card dispenser
                                    wa.goToConfirmByHostNoAccessCard();
                                }

                            }else{
                                // No escort
                                if(remoteConfirmation){

                                    // Read only when remote_confirmation is true; a missing id
                                    // then throws and is logged by the outer catch.
                                    int remoteId = response.getInt("remote_confirmation_id");
                                    wa.goToRemoteConfirmationByHost(remoteId);

                                }else{

                                    String msgSeeFrontDeskString = TranslateCache.getInstance().get("wait_for_host", "<center><br><font class=\"welcome-text-small-bold\" >We notified your host.</font><br></center>");
                                    // A webhook text is appended to the message. When one is
                                    // present, the message stays 20 seconds instead of the
                                    // default.
                                    if (!TextUtils.isEmpty(webhookMsg)) {
                                        wa.showMessageAndBackToHome(msgSeeFrontDeskString + webhookMsg, 20);
                                    } else {
                                        wa.showMessageAndBackToHome(msgSeeFrontDeskString + webhookMsg, ShowMessageActivity.timeScondsDefault);
                                    }

                                }
                            }

                        }else{

                            String returnString = "";
                            if(VisitorWorkflowSingelton.getInstance().getHostPresent(context)){
                                returnString = "see_frontdesk";
                                returnString = TranslateCache.getInstance().get(returnString, "<center><br><font class=\"welcome-text-small-bold\" >Thank you.</font><br></center>");
                            }else{
                                returnString = "wait_for_host";
                                returnString = TranslateCache.getInstance().get(returnString, "<center><br><font class=\"welcome-text-small-bold\" >We notified your host.</font><br></center>");
                            }

                            // The same timing rule as in the escort branch.
                            if (!TextUtils.isEmpty(webhookMsg)) {
                                wa.showMessageAndBackToHome(returnString + webhookMsg, 20);
                            } else {
                                wa.showMessageAndBackToHome(returnString + webhookMsg, ShowMessageActivity.timeScondsDefault);
                            }

                        }

                    }else if(action.equals("device_init_config")) {
                        Log.i("post execution", "action device_init_config");

                        if(classname.equals("com.dalnovex.visitme.android.checkinterminal.LoginActivity")) {

                            AppPreferences ap = new AppPreferences(context);
                            // The flag is stored before leaving the login screen.
                            ap.setBooleanPrefs("KEY_APP_CONFIG_LOADED", true);

                            LoginActivity wa = (LoginActivity) activity;
                            wa.changeToMainView();
                        }
                        // From a message screen the app simply returns home once the configuration
                        // is in place.
                        if(classname.equals("com.dalnovex.visitme.android.checkinterminal.ShowMessageActivity")) {

                            ShowMessageActivity wa = ((ShowMessageActivity)activity);
                            wa.goBackHome();

                        }
                        if(classname.equals("com.dalnovex.visitme.android.checkinterminal.admin.AdminActivity")) {
                            ((AdminActivity) activity).changeToMainView(true);
                        }
                    }else if(action.equals("load_translate")) {
                        Log.i("post execution", "action load_translate");
                        WelcomeActivity wa = ((WelcomeActivity)activity);
                        wa.transFormComponents();
                    }else if(action.equals("register_device")) {
                        Log.i("post execution", "action register_device");

                        JSONObject dataRegister = dataJSON.getJSONObject("data");
                        // applicationSecret decides success. When present, the id and secret are
                        // stored through setAuthToken; when absent, the server message is shown on
                        // the login or admin screen.
                        if(dataRegister.has("applicationSecret")){
                            String publicKey = dataRegister.getString("applicationId");
                            String privateKey = dataRegister.getString("applicationSecret");
                            ApplicationSingelton.getInstance().setAuthToken(publicKey,privateKey, context);
                            if(classname.equals("com.dalnovex.visitme.android.checkinterminal.LoginActivity")) {
                                LoginActivity wa = ((LoginActivity)activity);
                                wa.checkApplicationStatus();
                            }
                            if(classname.equals("com.dalnovex.visitme.android.checkinterminal.admin.AdminActivity")) {
                                AdminActivity wa = ((AdminActivity)activity);
                                wa.startDialogBox(dataJSON.getString("message")); // Success message
                            }
                        }else{
                            if(classname.equals("com.dalnovex.visitme.android.checkinterminal.LoginActivity")) {
                                LoginActivity wa = ((LoginActivity)activity);
                                wa.startDialogBox(dataJSON.getString("message")); // Error message
                            }
                            if(classname.equals("com.dalnovex.visitme.android.checkinterminal.admin.AdminActivity")) {
                                AdminActivity wa = ((AdminActivity)activity);
                                wa.startDialogBox(dataJSON.getString("message")); // Error message
                            }
                        }

                    }else if(action.equals("load_driver_license")) {

                        Log.i("post execution", "action load_driver_license");
                        // When "data" is null, jResult is null and the activity still receives
                        // visitorByLicenseFound(null). Only a visitor the backend knows (with a
                        // visitorId) becomes the visit data; a new one's names go to the activity.
                        JSONObject jResult = dataJSON.optJSONObject("data");
                        if (jResult != null && !jResult.isNull("visitorId")) {

                            JSONObject visitor = new JSONObject();
                            visitor.put("visitor", jResult);

                            // Picture and signature are read before setVisitData and stored again
                            // as PNG bytes afterwards, so the visitor keeps the images taken
                            // before the lookup.
                            Bitmap bPicture = VisitorDataWorkflowSingeltonPref.getInstance().getVisitorBitmap(context,"picture");
                            Bitmap bSignature = VisitorDataWorkflowSingeltonPref.getInstance().getVisitorBitmap(context,"signature");

                            // Set visit data
                            VisitDataWorkflowSingelton.getInstance().setVisitData(visitor, context);

                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            bPicture.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            byte[] bytesPic = stream.toByteArray();
                            bPicture.recycle();
                            stream = new ByteArrayOutputStream();
                            bSignature.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            byte[] bytesSig = stream.toByteArray();
                            bSignature.recycle();

                            VisitorDataWorkflowSingeltonPref.getInstance().setVisitorBitmap(context,"picture",bytesPic);
                            VisitorDataWorkflowSingeltonPref.getInstance().setVisitorBitmap(context,"signature",bytesSig);

                        }

                        // Each matching screen receives jResult whether or not a known visitor was
                        // found.
                        if(classname.equals("com.dalnovex.visitme.android.checkinterminal.visit.VisitVisitorDataActivity")) {
                            VisitVisitorDataActivity wa = ((VisitVisitorDataActivity)activity);
                            wa.visitorByLicenseFound(jResult);
                        } else if(classname.equals("com.dalnovex.visitme.android.checkinterminal.visit.VisitDriverLicenseUsActivity")) {
                            ((VisitDriverLicenseUsActivity)activity).visitorByLicenseFound(jResult);
                        }

                    }else if(action.equals("update_host_photo")) {

                        Log.i("post execution", "action update_host_photo");

                        // Extra line breaks push the text down on the message screen.
                        String msgFinished = TranslateCache.getInstance().get("msgPhotoStationFinished","<center><br><br><br><br><br><br><font class=\"welcome-text-small-bold\" >Thank you you are all set.</font><br></center>");
                        VisitTakePictureActivity wa = ((VisitTakePictureActivity)activity);
                        wa.showMessageAndBackToHome(msgFinished);

                    }else if(action.equals("new_host_photo")) {

                        Log.i("post execution", "action new_host_photo");

                        JSONObject data = dataJSON.getJSONObject("data");

                        // Without entityId the host data screen gets no callback.
                        if(data != null && data.has("entityId") && !data.isNull("entityId")) {

                            int hId = data.getInt("entityId");

                            HostDataActivity wa = ((HostDataActivity)activity);
                            wa.goToTakePictureOfHost(hId);

                        }

                    }else if(action.equals("load_config_hash")) {

                        Log.i("post execution", "action load_config_hash");

                        String hash = ApplicationSingelton.getInstance().getApplicationConfigHash(context);
                        ShowMessageActivity wa = ((ShowMessageActivity)activity);
                        String newHash = dataJSON.getString("data");

                        // Home is kept only when a hash is stored and equals the new one;
                        // otherwise the new hash is stored and a new configuration is loaded. For
                        // example, a stored "" reloads, a stored "abc" with a new "abc" goes home,
                        // and "abc" against "abd" reloads.
                        if(!TextUtils.isEmpty(hash) && (TextUtils.isEmpty(hash) || hash.equals(newHash))) {

                            wa.goBackHome();

                        }else{
                            ApplicationSingelton.getInstance().setApplicationConfigHash(newHash, context);
                            wa.loadNewConfigDown();
                        }
                    }
                }else{

                    // The error text is the map's exception when no reply was parsed, else
                    // message, else error, else the default.
                    if(dataJSON==null){
                        error = (String) map.get("exception");
                    }else{
                        error = dataJSON.has("message") ? dataJSON.getString("message") : dataJSON.has("error") ? dataJSON.getString("error") : "no error message";
                    }

                    // Every failure is logged with action, screen, error and raw reply before any
                    // handling.
                    ApplicationSingelton.getInstance().logException(new Exception("Server Manager, response : false, methode :" + action +", Activity " + classname + ", errorMessage : " +  error  + " dataJSON JSON " + (dataJSON != null ? dataJSON.toString() : "")));



                    // Action-specific handlers are checked first. The calling screen's class and
                    // then the badge action are tested only after them, so this order decides
                    // which handler runs.
                    if(action.equals("load_config_hash")) {
                        Log.i("post execution","action checkout_visitor");

                        ShowMessageActivity wa = ((ShowMessageActivity)activity);
                        wa.goBackHome();
                    }else if(action.equals("checkout_visitor")){

                        Log.i("post execution","action checkout_visitor");
                        // A checkout failure shows the same checkout text as success.
                        String checkOutSuccessText = TranslateCache.getInstance().get("checkout_success_txt","<center><br><font class=\"welcome-text-small-bold\" >Thank you for visiting us.<br><br>You are now Checked-Out.</font><br></center>");
                        VisitVisitorCheckOutLookUpActivity wa = ((VisitVisitorCheckOutLookUpActivity)activity);
                        wa.showMessageAndBackToHome(checkOutSuccessText);

                    }else if(action.equals("auth_host_tmp_password")){

                        Log.i("post execution","action auth_user_card_replacement");
                        // The card replacement failures restart the activity's countdown and show
                        // the error in a dialog.
                        CardReplacementLogin wa = ((CardReplacementLogin)activity);
                        wa.restartCountDownTimerSomebodyThere();
                        wa.showErrorDialogBox(error);

                    }else if(action.equals("auth_host_create_tmp_password")){

                        Log.i("post execution","action auth_user_card_replacement");
                        CardReplacementLogin wa = ((CardReplacementLogin)activity);
                        wa.restartCountDownTimerSomebodyThere();
                        wa.showErrorDialogBox(error);

                    }else if(action.equals("auth_user_card_replacement")){

                        Log.i("post execution","action auth_user_card_replacement");
                        CardReplacementLogin wa = ((CardReplacementLogin)activity);
                        wa.restartCountDownTimerSomebodyThere();
                        wa.showErrorDialogBox(error);

                    }else if(action.equals("update_host_photo")) {
                        Log.i("post execution", "action update_host_photo");

                        // Same message as on success.
                        String msgFinished = TranslateCache.getInstance().get("msgPhotoStationFinished","<center><br><br><br><br><br><br><font class=\"welcome-text-small-bold\" >Thank you you are all set.</font><br></center>");
                        VisitTakePictureActivity wa = ((VisitTakePictureActivity)activity);
                        wa.showMessageAndBackToHome(msgFinished);

                    }else if(action.equals("load_config_hash")) {
                        Log.i("post execution","action load_config_hash");
                        ShowMessageActivity wa = ((ShowMessageActivity)activity);
                        wa.goBackHome();
                    }else if(classname.equals("com.dalnovex.visitme.android.checkinterminal.WelcomeActivity")){
                        WelcomeActivity wa = ((WelcomeActivity)activity);
                        Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                        if(action.equals("load_qr_code")) {
                            wa.activateQrCodeReading();
                        }
                    }else if(classname.equals("com.dalnovex.visitme.android.checkinterminal.visit.VisitQuickCodeActivity")){

                        // Set visit information even it was an error so far we can see what we got into the log files.

                        if (dataJSON != null && dataJSON.has("data") && !dataJSON.isNull("data")) {
                            VisitDataWorkflowSingelton.getInstance().setVisitData(dataJSON.getJSONObject("data"), context);
                        }

                        // The screen returns to scanning, shows the error and enables the next
                        // button again.
                        VisitQuickCodeActivity wa = ((VisitQuickCodeActivity)activity);
                        wa.activateQrCodeReading();
                        wa.showErrorDialogBox(error);
                        wa.enableNextButton(true);

                    }else if(classname.equals("com.dalnovex.visitme.android.checkinterminal.ShowMessageActivity")){
                        // ShowMessageActivity just returns home on any remaining failure.
                        ShowMessageActivity wa = ((ShowMessageActivity)activity);
                        wa.goBackHome();
                    }else if(action.equals("get_visior_badge")) {
                        Log.i("post execution", "action get_visior_badge");
                        if(classname.equals("com.dalnovex.visitme.android.checkinterminal.visit.VisitVisitorToConfirmActivity")){
                            VisitVisitorToConfirmActivity wa = ((VisitVisitorToConfirmActivity)activity);
                            // The screen receives an empty badge string.
                            wa.printPadge("");
                        }else if(classname.equals("com.dalnovex.visitme.android.checkinterminal.visit.VisitHostPresentActivity")){
                            VisitHostPresentActivity wa = ((VisitHostPresentActivity)activity);
                            wa.printPadge("");
                        }
                    }else{
                        // Remaining failures appear as a toast and are logged a second time.
                        Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                        ApplicationSingelton.getInstance().logException(new Exception("ServerManager - success false all the way down to toast - errorMessagt" + error));
                    }
                }

            } catch (JSONException e) {
                // A JSON error in any branch is only logged. The calling screen then gets no
                // callback, although the dialog is already dismissed and the guard cleared.
                ApplicationSingelton.getInstance().logException(e);
            }

        }

    }

    /**
     * Runs on the background thread for load_translate. On success the cache is cleared and
     * refilled, so keys missing from the reply disappear; on failure the cache stays as it was.
     */
    private void saveTranslation(HashMap<String, Object> map) {

        try {
            JSONObject actSet = (JSONObject) map.get("json");
            String sucess = "false";
            if (actSet != null && actSet.has("success")) {
                sucess = actSet.getString("success");
            }
            if (sucess.equals("true") || sucess.equals("1")) {

                JSONArray data = actSet.getJSONArray("data");
                TranslateCache tc = TranslateCache.getInstance();

                tc.clear();

                for (int i = 0; i < data.length(); i++) {

                    JSONObject elementJson = data.getJSONObject(i);

                    String keyname = elementJson.getString("keyname");
                    String keyvalue = elementJson.getString("value");

                    tc.add(keyname,keyvalue);

                    if(keyname.equals("policy_text")){
                        // policy_text is also converted from HTML into a Spanned and stored
                        // through setPolicies, next to the raw string.
                        Spanned spannedTxt = Html.fromHtml(keyvalue);
                        tc.setPolicies(spannedTxt);
                    }

                }
            }
        } catch (JSONException e) {
            ApplicationSingelton.getInstance().logException(e);
        }

    }

}
