/*
 * Keeps process-wide state for the app in one eagerly created instance reached through
 * getInstance: session, auth token, server URLs, device identity, stored device settings, mode
 * flags and the front-desk theme. Most values follow one pattern: a setter writes both the field
 * and an AppPreferences entry, and the getter returns the field, reloading it from preferences
 * only while it is null or blank, so values survive a restart. The mode-flag getters instead read
 * preferences on every call. changeThemeColor finds a view in an Activity and styles it by
 * ComponentType from the front-desk colors and font, with buildStateListDrawable, colorLuminance
 * and ButtonDesigner producing button backgrounds. Apart from getInstance, no method is
 * synchronized.
 */
package com.dalnovex.visitme.android.checkinterminal.apphelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.CompoundButtonCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.apphelper.cache.TranslateCache;
import com.dalnovex.visitme.android.checkinterminal.components.ComponentType;
import com.dalnovex.visitme.android.checkinterminal.components.DelayAutoCompleteTextView;
import com.dalnovex.visitme.android.checkinterminal.fontawsome.FontCache;
import com.dalnovex.visitme.android.checkinterminal.models.FrontDesk;
import com.dalnovex.visitme.android.checkinterminal.models.SettingsCamera;
import com.dalnovex.visitme.android.checkinterminal.models.SettingsDriverLicenseReader;
import com.dalnovex.visitme.android.checkinterminal.models.SettingsPrinter;
import com.dalnovex.visitme.android.checkinterminal.models.SettingsQrCodeReader;
import com.dalnovex.visitme.android.checkinterminal.models.SettingsSensorBoard;
import com.dalnovex.visitme.android.checkinterminal.models.SpinnerElement;
import com.dalnovex.visitme.android.checkinterminal.models.WebserviceVersion;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserSettings;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationSingelton {


    public static final String SUPPORTED_WEBSERIVCE_VERSION = "V1.1.170";

    public static final String CLIENT_VERSION = "CLIENT_VERSION";
    public static final String WEBSERIVCE_VERSION = "WEBSERIVCE_VERSION";

    /**
     * Created when the class loads; the private constructor and the throwing clone keep this the
     * only instance.
     */
    private static ApplicationSingelton instance = new ApplicationSingelton();

    private int permission;
    /**
     * Starts as "1" until setSessionId replaces it; getBackendUrl inserts it as the last path
     * segment of every session URL.
     */
    private String sessionId = "1";
    /**
     * Empty until setSystemBaseUrl or the first getSystemBaseUrl call fills it. It holds the URL
     * in its stored form, without a forced trailing slash; getSystemBaseUrl adds the slash only to
     * the value it returns.
     */
    private String SYSTEM_BASE_URL = "";
    private String deviceID;
    private byte noPicture[] = null;
    private String currentUI = "Welcome";
    private String apitToken = "";
    /**
     * Lookup table read by t(); the theming code in changeThemeColor reads TranslateCache instead
     * of this map.
     */
    private ConcurrentHashMap<String, String> translateRepository = new ConcurrentHashMap<>();

    private FrontDesk frontDesk = null;
    private SettingsQrCodeReader settingsQrCodeReader = null;



    private Boolean serialQrCodeLibraryLoaddedSuccessfull = false;
    private SettingsPrinter settingsPrinter = null;
    private CardDispenserSettings cardDispenserSettings = null;
    private CardDispenserSettings cardDispenserCardReplacementSettings = null;
    private CardDispenserSettings cardDispenserSettingsHostAuthentication = null;
    private SettingsCamera settingsCamera = null;
    private SettingsDriverLicenseReader settingsDriverLicenseReader = null;
    private SettingsSensorBoard sensorBoard = null;

    private int acccessCardMinimum = 10;


    private String qrCodeBase64 = "";
    private String applicationMode = "";
    /**
     * The applicationMode* fields hold which features the device is configured for, and the
     * currentMode* fields which one is active now. Their initial values never reach callers,
     * because each is… method overwrites the field from preferences before returning it.
     */
    private boolean applicationModeCheckIn = true;
    private boolean applicationModeTemporaryCardReplacement = true;
    private boolean currentModeTemporaryCardReplacement = false;
    private boolean applicationModeCardReplacement = true;
    private boolean currentModeCardReplacement = false;
    private boolean applicationModeOnboarding = true;
    private boolean currentModeOnboarding = false;
    private boolean applicationModePhotoStation = true;
    private boolean currentModePhotoStation = false;


    private String kioskModel = "";
    /**
     * Both attachment ids start at -1 and both bitmaps at null; only their plain setters change
     * them. changeThemeColor's BACKGROUND_IMAGE case does nothing while the background bitmap is
     * null.
     */
    private int loadedBackgroundImageAttachmentId = -1;
    private Bitmap loadedBackGroundImageBitmap = null;
    private int loadedLogoAttachmentId = -1;
    private Bitmap loadedLogoBitmap = null;
    private String applicationConfigHash = "";
    private List<WebserviceVersion> versions = null;


    /**
     * Builds a new list on each call, always in the same order. getApplicationMode takes element
     * 0's key as the default when nothing is stored, and getApplicationModePosition returns
     * indexes into this order, so reordering the entries shifts both.
     */
    public ArrayList<SpinnerElement> getApplicationModes(){
        ArrayList<SpinnerElement> applicationModes = new ArrayList<>();
        applicationModes.add(new SpinnerElement(ApplicationMode.check_in_app.toString(), "Check-In Application"));
        applicationModes.add(new SpinnerElement(ApplicationMode.card_replacement_app.toString(), "Card replacement"));
        applicationModes.add(new SpinnerElement(ApplicationMode.check_in_card_replacement_app.toString(), "Check-In & Card replacement"));
        applicationModes.add(new SpinnerElement(ApplicationMode.host_photo_staton.toString(), "Host Photo Station"));
        return applicationModes;
    }

    private ApplicationSingelton() {

    }

    /**
     * The field is set at class load and nothing shown assigns null, so the branch does not create
     * a second instance. synchronized only serializes calls to this accessor, not access to the
     * instance's fields.
     */
    public static synchronized ApplicationSingelton getInstance() {
        if (null == instance) {
            instance = new ApplicationSingelton();
        }
        return instance;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("Clone is not allowed.");
    }

    /**
     * Fixed at 10; this class has no setter for it.
     */
    public int getAcccessCardMinimum() {
        return acccessCardMinimum;
    }

    public int getPermission() {
        return permission;
    }

    public void setPermission(int permission) {
        this.permission = permission;
    }

    public void setSessionId(String id){
        sessionId = id;
    }

    public String getSessionId(){
        return sessionId;
    }

    /**
     * Clears the session id to an empty string, not back to the initial "1". Backend URLs built
     * afterwards therefore contain an empty session segment until setSessionId runs again.
     */
    public void restSessionId(){
        this.sessionId = "";
    }

    /**
     * Computes the ID lazily from the MAC address, serial and model. If createUniqueID returns an
     * empty string, the field stays empty and the next call tries again. setDeviceID can replace
     * the computed value at any time.
     */
    public String getDeviceID() {
        if (TextUtils.isEmpty(deviceID)) {
            deviceID = createUniqueID();
        }
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }


    /**
     * Decodes the image whose resource id is R.drawable.no_picture once, encodes it as PNG and
     * caches the bytes. PNG is lossless, so the quality argument of 100 has no effect. A null or
     * empty cache triggers a rebuild, which needs a Context with resources.
     */
    public byte[] getNoPicture(Context context){
        if(noPicture == null || noPicture.length == 0){
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_picture);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            noPicture = stream.toByteArray();

        }
        return noPicture;
    }

    public String getNoPictureBase64(Context context){
        return Base64.encodeToString(getNoPicture(context), Base64.DEFAULT);
    }

    /**
     * Encodes the cached PNG bytes to Base64 and decodes them again through Base64Helper, so each
     * call produces a fresh Bitmap of the same placeholder picture.
     */
    public Bitmap getNoPictureBitmap(Context context){
        return Base64Helper.base64ToBitmap(getNoPictureBase64(context), context);
    }


    /**
     *
     * @return backendBaseURL
     */
    public String getBackendUrl(Context context){

        String backendUrl;
        if(getSystemBaseUrl(context).startsWith("https://192.168.1") || getSystemBaseUrl(context).startsWith("https://10.0.2")){
            backendUrl = getSystemBaseUrl(context) + ":8443/vendor/"+getBaseUrl() + sessionId+"/";
            backendUrl = backendUrl.replace("/:8443", ":8443");
        }else{
            backendUrl = getSystemBaseUrl(context) + "vendor_module/"+getBaseUrl() + sessionId+"/";
        }
        return backendUrl;
    }

    /**
     *
     * @param context
     * @return backendSocketUrl
     */
    public String getBackendSocketUrl(Context context){

        String backendUrl;
        if(getSystemBaseUrl(context).startsWith("https://192.168.1") || getSystemBaseUrl(context).startsWith("https://10.0.2")){
            backendUrl = getSystemBaseUrl(context) + ":8443/vendor_socket/";
            backendUrl = backendUrl.replace("/:8443", ":8443");
        }else{
            backendUrl = getSystemBaseUrl(context) + "vendor_socket_module/";
        }

        // getSystemBaseUrl upgrades "http:" to "https:", so the first replace normally turns the
        // scheme into wss. The second replace covers a base that still begins with http. Both
        // calls replace every occurrence in the string, not only the scheme.
        backendUrl = backendUrl.replace("https","wss");
        backendUrl = backendUrl.replace("http","ws");

        return backendUrl;
    }


    /**
     *
     * @return backendBaseURL
     */
    public String getBackendUrlNoSession(Context context){

        String backendUrl;

        // Uses the same host and port rules as getBackendUrl but stops after the API path, without
        // the session segment and its trailing slash.
        if(getSystemBaseUrl(context).startsWith("https://192.168.1") || getSystemBaseUrl(context).startsWith("https://10.0.2")){
            backendUrl = getSystemBaseUrl(context) + ":8443/vendor/"+getBaseUrl();
            backendUrl = backendUrl.replace("/:8443", ":8443");
        }else{
            backendUrl = getSystemBaseUrl(context) + "vendor_module/"+getBaseUrl();
        }

        return backendUrl;
    }


    /**
     *
     * @param username
     * @param password
     */
    public void setAuthToken(String username, String password, Context context){
        // The token is Base64 of "username:password". getApplicationId and getApplicationSecret
        // split the decoded text on ":" to recover the two parts, so a token set here round-trips
        // only when neither part contains a colon.
        String userPassword = username +":"+ password;
        apitToken = Base64Helper.toBase64(userPassword);
        AppPreferences appPreferences =  new AppPreferences(context.getApplicationContext());
        appPreferences.setStringPrefs("KEY_API_TOKEN",apitToken);
    }

    /**
     * Stores a ready-made token exactly as given. getApplicationId and getApplicationSecret assume
     * it decodes to "id:secret".
     */
    public void setAuthToken(String token, Context context){
        apitToken = token;
        AppPreferences appPreferences =  new AppPreferences(context.getApplicationContext());
        appPreferences.setStringPrefs("KEY_API_TOKEN",token);
    }

    public String getAuthToken(Context context){
        // isAllBlank treats null, empty and whitespace-only text as blank, so a cleared token is
        // reloaded from preferences. If preferences hold nothing either, the blank value is
        // returned and the lookup repeats on the next call.
        if( StringUtils.isAllBlank(apitToken)){
            AppPreferences appPreferences =  new AppPreferences(context.getApplicationContext());
            apitToken = appPreferences.getStringPrefs("KEY_API_TOKEN");
        }
        return apitToken;
    }

    public void setApplicationConfigHash(String applicationConfigHash, Context context) {
        this.applicationConfigHash = applicationConfigHash;
        AppPreferences appPreferences = new AppPreferences(context.getApplicationContext());
        appPreferences.setStringPrefs("KEY_APPLICATION_CONFIG_HASH", this.applicationConfigHash);
    }

    /**
     * Persisted so the last known configuration hash survives a restart. The getter consults
     * preferences only while the field is blank.
     */
    public String getApplicationConfigHash(Context context) {
        if (StringUtils.isAllBlank(applicationConfigHash)) {
            AppPreferences appPreferences = new AppPreferences(context.getApplicationContext());
            applicationConfigHash = appPreferences.getStringPrefs("KEY_APPLICATION_CONFIG_HASH");
        }
        return applicationConfigHash;
    }

    public String getApplicationId(Context context){

        if(!TextUtils.isEmpty(getAuthToken(context))){
            // Decodes the token and takes the text before the first colon; an empty token gives an
            // empty string. getAuthToken is called twice, and the second call is served from the
            // cached field.
            return Base64Helper.fromBase64(getAuthToken(context)).split(":")[0];
        }else{
            return "";
        }

    }

    public String getApplicationSecret(Context context){
        if(!TextUtils.isEmpty(getAuthToken(context))) {
            // Index 1 is the text between the first and second colon. A decoded token with no
            // colon splits into a single element, and reading index 1 then throws
            // ArrayIndexOutOfBoundsException.
            return Base64Helper.fromBase64(getAuthToken(context)).split(":")[1];
        }else{
            return "";
        }

    }

    /**
     * Fixed API path appended by the backend URL builders; it ends with a slash so the session id
     * can follow directly.
     */
    public String getBaseUrl() {
        return "api/localhost/";
    }

    public void setCurrentUI(String currentUI, Context context) {
        this.currentUI = currentUI;
        AppPreferences appPreferences = new AppPreferences(context.getApplicationContext());
        appPreferences.setStringPrefs("KEY_APPLICATION_CURRENT_UI", currentUI);
    }

    /**
     * The field starts as "Welcome", so preferences are consulted only after the field has been
     * set to a blank value.
     */
    public String getCurrentUI(Context context) {
        if (StringUtils.isAllBlank(currentUI)) {
            AppPreferences appPreferences = new AppPreferences(context.getApplicationContext());
            currentUI = appPreferences.getStringPrefs("KEY_APPLICATION_CURRENT_UI");
        }
        return currentUI;
    }

    /**
     * Returns the stored translation when the key is present. Otherwise it returns the key with
     * every underscore turned into a space, so "first_name" gives "first name". An empty key skips
     * the lookup and comes back unchanged, while a null key reaches replaceAll and throws
     * NullPointerException.
     */
    public String t(String key) {
        if (!TextUtils.isEmpty(key)) {
            if (translateRepository != null && translateRepository.size() > 0) {
                if (translateRepository.containsKey(key)) {
                    return translateRepository.get(key);
                }
            }
        }
        return key.replaceAll("_", " ");
    }

    /**
     * Builds a DecimalFormat pattern of `digits` zeros, which sets the minimum number of integer
     * digits. For example, 42 with digits 5 uses the pattern "00000" and gives "00042". A number
     * wider than the pattern keeps all its digits, so 123456 with 3 gives "123456".
     */
    public String intToString(long number, int digits) {
        char array[] = new char[digits];
        Arrays.fill(array, '0');
        DecimalFormat format = new DecimalFormat(String.valueOf(array));
        return format.format(number);
    }

    public boolean checkInternetConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network, or one that is neither connected nor connecting, counts as
        // offline. In that case a short toast shows the text of error code 5003 from Errormessage
        // and the method returns false, so callers need not show a message of their own.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null && ni.isConnectedOrConnecting()) {
            return true;
        } else {
            Errormessage error = new Errormessage("5003",
                    context.getApplicationContext());
            Toast.makeText(context, error.get_errorText(), Toast.LENGTH_SHORT)
                    .show();
            return false;
        }
    }

    public void startDialogBox(Context context, String text) {
        // Title and button label come from string resources. The empty click listener relies on
        // AlertDialog closing itself when a button is pressed, so the OK button only dismisses the
        // dialog.
        new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(context.getResources().getString(R.string.db_title)).setMessage(text)
                .setPositiveButton(context.getResources().getString(R.string.db_okay),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
    }

    public boolean hasPermission(double designator) {
        // Treats permission as a bit mask and the designator as a bit index; the test passes when
        // bit 2^designator is set. Example: permission 13 (binary 1101) with designator 3 checks
        // mask 8, and 13 & 8 = 8, so the result is true. Designator 1 checks mask 2, and 13 & 2 =
        // 0, so the result is false.
        if ((permission & (int) (Math.pow(2, designator))) == (int) (Math.pow(2,
                designator))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Combines three hashes into a UUID. The hash of the wlan0 MAC string, widened from int to
     * long, is the most significant half. The serial's hash shifted left by 32 and ORed with the
     * model's hash forms the least significant half. String hashes are deterministic, so the same
     * hardware values give the same ID on every run. A NullPointerException during this work
     * returns an empty string.
     */
    private String createUniqueID() {

        String mac = getMACAddress("wlan0");
        String device = getDeviceSerial() + "";
        String id = getDeviceModel();
        try {
            UUID deviceUuid = new UUID(mac.hashCode(), ((long) device.hashCode() << 32) | id.hashCode());
            return deviceUuid.toString();
        } catch (NullPointerException e) {
            return "";
        }

    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceSerial() {
        return Build.SERIAL;
    }

    /**
     * With a name given, interfaces whose name differs (ignoring case) are skipped and the first
     * match decides the result; with null, the first interface decides. Each byte is printed as
     * two uppercase hex digits and a colon, negative bytes as their unsigned value, and the last
     * colon is removed, so bytes 0x0A and 0x1B give "0A:1B". No match, no hardware address or any
     * exception gives an empty string.
     */
    public static String getMACAddress(String interfaceName) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (interfaceName != null) {
                    if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
                }
                byte[] mac = intf.getHardwareAddress();
                if (mac == null) return "";
                StringBuilder buf = new StringBuilder();
                for (int idx = 0; idx < mac.length; idx++)
                    buf.append(String.format("%02X:", mac[idx]));
                if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        } catch (Exception ex) {
        } // for now eat exceptions
        return "";
    }

    /**
     * Scans all interfaces and returns the first non-loopback address of the requested family,
     * recognizing IPv6 by the presence of a colon. IPv6 results lose any "%" zone suffix and are
     * uppercased, so "fe80::1%wlan0" becomes "FE80::1". If nothing is found or an exception
     * occurs, the result is an empty string.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':') < 0;
                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
        } // for now eat exceptions
        return "";
    }

    /**
     * Prefixes the installed package's versionName with "V", so versionName 2.4.1 gives "V2.4.1".
     * If the package lookup fails, the stack trace is printed and an empty string is returned.
     */
    public static String getManifestVersion(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return "V"+pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Passes an empty identifier, so identifier checks such as startsWith("box"),
     * startsWith("textViewTimer") and equals("btnAgreeTerms") never match.
     */
    public void changeThemeColor(Context context, int viewResourceId, ComponentType elementType) {
        changeThemeColor(context,viewResourceId, "", elementType);
    }
    /**
     * Styles one view of an Activity from the front-desk terminal settings; the context must be an
     * Activity, because it is cast before anything else. Colors, font and the translation for
     * identifier are read first. Each ComponentType case then finds its view by id and does
     * nothing if the view is missing. Otherwise it sets background, text color, size and typeface,
     * and sets the text where the translation is non-empty. Text sizes are in scaled pixels, the
     * unit of TextView.setTextSize(float).
     */
    public void changeThemeColor(Context context, int viewResourceId,String identifier, ComponentType elementType) {

        Activity activity = (Activity) context;
        String translation = TranslateCache.getInstance().get(identifier);
        FrontDesk frontDesk = getFrontDesk(context);
        String mainColor = frontDesk.getFrontDeskTerminalSettings().getMainColor();
        String backgroundColor = frontDesk.getFrontDeskTerminalSettings().getBackgroundColor();
        String fontColor = frontDesk.getFrontDeskTerminalSettings().getFontColor();
        // Runs before the id check and the switch, so every call needs a main color of at least
        // six hex digits, even for cases that never use the dark variant. A null or shorter value
        // throws inside colorLuminance.
        String mainColorDark = colorLuminance(mainColor, -0.36);
        String font = getFrontDesk(context).getFrontDeskTerminalSettings().getFont();

        // Ids of zero or below skip all styling, although the settings above have already been
        // read by then.
        if (viewResourceId > 0) {

            switch (elementType) {

                case CIRCLE_IMAGE_VIEW:
                    CircleImageView circleImageView = (CircleImageView) activity.findViewById(viewResourceId);
                    if (circleImageView != null) {
                        circleImageView.setBorderColor(Color.parseColor(mainColor));
                    }
                    break;
                case SPINNER:
                    Spinner spinner = (Spinner) activity.findViewById(viewResourceId);
                    if (spinner != null) {
                        // Spinners get the same state drawable as a default button: the main
                        // color, with a darker pressed state.
                        StateListDrawable stateListDrawable = buildStateListDrawable(context, ComponentType.BUTTON, frontDesk);
                        spinner.setBackground(stateListDrawable);
                    }
                    break;
                case BACKGROUND:
                    View view = activity.findViewById(viewResourceId);
                    // Only this case checks its color for emptiness. The other cases pass colors
                    // straight to Color.parseColor, which throws IllegalArgumentException on empty
                    // or malformed values.
                    if (view != null && !TextUtils.isEmpty(backgroundColor)) {
                        view.setBackgroundColor(Color.parseColor(backgroundColor));
                    }
                    break;
                case BACKGROUND_IMAGE:
                    if(ApplicationSingelton.getInstance().getLoadedBackGroundImageBitmap() != null) {
                        View backgroundImageView = activity.findViewById(viewResourceId);
                        if (backgroundImageView != null) {
                            BitmapDrawable backgroundImage = new BitmapDrawable(context.getResources(),
                                    ApplicationSingelton.getInstance().getLoadedBackGroundImageBitmap());
                            // setBackground exists only from API 16, so older releases use
                            // setBackgroundDrawable. Both apply the same shared bitmap, wrapped in
                            // a new BitmapDrawable on each call.
                            if (Build.VERSION.SDK_INT < 16) {
                                backgroundImageView.setBackgroundDrawable(backgroundImage);
                            } else {
                                backgroundImageView.setBackground(backgroundImage);
                            }
                        }
                    }
                    break;

                case DATEPICKER:

                    DatePicker datePicker = (DatePicker) activity.findViewById(viewResourceId);
                    if (datePicker != null) {
                        Field f[] = datePicker.getClass().getDeclaredFields();
                        for (int i = 0; i < datePicker.getChildCount(); i++) {
                            LinearLayout ll = (LinearLayout) datePicker.getChildAt(i);
                            if (ll != null) {
                                for(int c = 0; c < ll.getChildCount(); c++)
                                {
                                    View child = ll.getChildAt(c);
                                    // Of the date picker's grandchildren, only a CalendarView is
                                    // restyled here. Its focused-month dates take the font color
                                    // and its background becomes the default button state
                                    // drawable.
                                    if (child instanceof CalendarView) {
                                        CalendarView calendarView = (CalendarView) ll.getChildAt(c);
                                        int buttons = calendarView.getChildCount();
                                        calendarView.setFocusedMonthDateColor(Color.parseColor(fontColor));
                                        StateListDrawable stateListDrawable = new StateListDrawable();
                                        stateListDrawable.addState(new int[]{android.R.attr.state_pressed},
                                                new ColorDrawable(Color.parseColor(mainColorDark)));
                                        stateListDrawable.addState(new int[]{android.R.attr.state_enabled},
                                                new ColorDrawable(Color.parseColor(getFrontDesk(context).getFrontDeskTerminalSettings().getMainColor())));
                                        stateListDrawable.addState(new int[]{-android.R.attr.state_enabled},
                                                new ColorDrawable(Color.parseColor("#DCDCDC")));
                                        ComponentType componentType = ComponentType.BUTTON;
                                        StateListDrawable listDrawable = buildStateListDrawable(context, componentType, frontDesk);
                                        calendarView.setBackground(listDrawable);
                                    } else {

                                        if(child instanceof LinearLayout)
                                        {
                                            LinearLayout l = (LinearLayout) child;
                                            int p = l.getChildCount();

                                            View actuallyChild = l.getChildAt(c);
                                            if (actuallyChild instanceof NumberPicker)
                                            {
                                                NumberPicker mDayPicker = (NumberPicker) l.getChildAt(c);
                                            }
                                        }

                                    }
                                }

                            }
                            Log.i("", "");

                        }
                    }

                    break;

                case NUMBERPICKER:

                    NumberPicker numberPicker = (NumberPicker)activity.findViewById(viewResourceId);


                    if (numberPicker != null) {
                        StateListDrawable stateListDrawable = new StateListDrawable();
                        stateListDrawable.addState(new int[]{android.R.attr.state_pressed},
                                new ColorDrawable(Color.parseColor(mainColorDark)));
                        stateListDrawable.addState(new int[]{android.R.attr.state_enabled},
                                new ColorDrawable(Color.parseColor(getFrontDesk(context).getFrontDeskTerminalSettings().getMainColor())));
                        stateListDrawable.addState(new int[]{-android.R.attr.state_enabled},
                                new ColorDrawable(Color.parseColor("#DCDCDC")));
                        ComponentType componentType = ComponentType.BUTTON;
                        // The background is the default button state drawable from
                        // buildStateListDrawable, in the main color with a darker pressed state.
                        StateListDrawable listDrawable = buildStateListDrawable(context, componentType, frontDesk);

                        numberPicker.setBackground(listDrawable);
                        // The tint list recolors that background drawable with the configured
                        // background color.
                        numberPicker.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(backgroundColor)));
                        // NumberPicker.setTextColor exists only from API 29, so on older releases
                        // the text color comes solely from the reflection below.
                        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                            numberPicker.setTextColor(Color.parseColor(fontColor));
                            ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor(fontColor));
                            numberPicker.setDividerDrawable(listDrawable);
                        }


                        int count = numberPicker.getChildCount();
                        for(int i = 0; i < count; i++){
                            View child = numberPicker.getChildAt(i);
                            if(child instanceof EditText){
                                try{
                                    // Reflection reaches the private paint that draws the wheel's
                                    // non-selected values, which has no public setter before API
                                    // 29. If the field is absent or inaccessible, the exception is
                                    // swallowed and that paint keeps its color.
                                    Field selectorWheelPaintField = numberPicker.getClass()
                                            .getDeclaredField("mSelectorWheelPaint");
                                    selectorWheelPaintField.setAccessible(true);
                                    ((Paint)selectorWheelPaintField.get(numberPicker)).setColor(Color.parseColor(fontColor));

                                    ((EditText)child).setTextColor(Color.parseColor(fontColor));

                                    numberPicker.invalidate();
                                }
                                catch(NoSuchFieldException | IllegalAccessException | IllegalArgumentException e)
                                {
                                }
                            }
                        }


                        numberPicker.setDividerDrawable(new ColorDrawable(Color.parseColor(fontColor)));
                        // Also writes the private selection divider drawable by reflection and
                        // stops at the first field with that name. Access errors only print a
                        // stack trace.
                        for (Field field : NumberPicker.class.getDeclaredFields()) {
                            if (field.getName().equals("mSelectionDivider")) {
                                field.setAccessible(true);
                                try {
                                    field.set(numberPicker, new ColorDrawable(Color.parseColor(fontColor)));
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                } catch (IllegalAccessException e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                        }

                    }
                    break;
                case TEXT_VIEW_WELCOME:

                    TextView textViewWelcome = (TextView) activity.findViewById(viewResourceId);
                    if (textViewWelcome != null) {
                        if (!TextUtils.isEmpty(font)) {
                            textViewWelcome.setTypeface(FontCache.get(context, font));
                        }

                        if (!TextUtils.isEmpty(translation)) {
                            if (identifier.startsWith("box")) {
                                // Identifiers starting with "box" hold HTML whose markup is
                                // escaped as entities. The inner fromHtml decodes the entities
                                // into real tags and the outer one renders them. For example
                                // "&lt;b&gt;Hi&lt;/b&gt;" becomes "<b>Hi</b>" and is shown as a
                                // bold "Hi".
                                textViewWelcome.setText(Html.fromHtml(Html.fromHtml(translation).toString()));
                            } else {
                                textViewWelcome.setText(translation);
                            }
                        }
                        // The size depends on the final text length, after any translation has
                        // been applied. Up to 7 characters get 125 and longer text gets 90, so
                        // "Welcome" (7 characters) is drawn at 125 and "Good morning" at 90.
                        int textSize = textViewWelcome.getText().length();
                        textViewWelcome.setTextColor(Color.parseColor(fontColor));
                        if(textSize <= 7) {
                            textViewWelcome.setTextSize(125);
                        }
                        else{
                            textViewWelcome.setTextSize(90);
                        }
                    }

                    break;

                case TEXT_VIEW_TOP:

                    TextView textViewTop = (TextView) activity.findViewById(viewResourceId);
                    if (textViewTop != null) {
                        if (!TextUtils.isEmpty(font)) {
                            textViewTop.setTypeface(FontCache.get(context, font));
                        }
                        if (!TextUtils.isEmpty(translation)) {
                            if (identifier.startsWith("box")) {
                                textViewTop.setText(Html.fromHtml(Html.fromHtml(translation).toString()));
                            } else {
                                textViewTop.setText(translation);
                            }
                        }
                        textViewTop.setTextColor(Color.parseColor(mainColor));
                        textViewTop.setTextSize(40);
                    }
                    break;

                case TEXT_VIEW_BLACK:

                    TextView textViewBlack = (TextView) activity.findViewById(viewResourceId);
                    if (textViewBlack != null) {
                        if (!TextUtils.isEmpty(font)) {
                            textViewBlack.setTypeface(FontCache.get(context, font));
                        }

                        if (!TextUtils.isEmpty(translation)) {
                            if (identifier.startsWith("box")) {
                                textViewBlack.setText(Html.fromHtml(Html.fromHtml(translation).toString()));
                            } else {
                                textViewBlack.setText(translation);
                            }
                        }

                        // The text is black regardless of theme, except for identifiers starting
                        // with textViewTimer, which use the darkened main color; that call runs
                        // second, so it wins.
                        textViewBlack.setTextColor(Color.parseColor("#000000"));
                        if (identifier.startsWith("textViewTimer")) {
                            textViewBlack.setTextColor(Color.parseColor(mainColorDark));
                        }
                    }
                    break;
                case TEXT_VIEW:

                    TextView textView = (TextView) activity.findViewById(viewResourceId);
                    if (textView != null) {
                        if (!TextUtils.isEmpty(font)) {
                            textView.setTypeface(FontCache.get(context, font));
                        }

                        if (!TextUtils.isEmpty(translation)) {
                            if (identifier.startsWith("box")) {
                                textView.setText(Html.fromHtml(Html.fromHtml(translation).toString()));
                            } else {
                                textView.setText(translation);
                            }
                        }

                        textView.setTextColor(Color.parseColor(fontColor));
                        if (identifier.startsWith("textViewTimer")) {
                            textView.setTextColor(Color.parseColor(mainColorDark));
                        }
                    }
                    break;
                case EDIT_TEXT:
                    EditText editText = (EditText) activity.findViewById(viewResourceId);
                    if (editText != null) {
                        // The underline tint follows the main color, while text and hint share the
                        // font color.
                        editText.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(getFrontDesk(context).getFrontDeskTerminalSettings().getMainColor())));
                        editText.setTextColor(Color.parseColor(fontColor));
                        editText.setHintTextColor(Color.parseColor(fontColor));
                        editText.setTextSize(30);
                    }
                    break;
                case DELAY_AUTO_COMPLETE_TEXT_VIEW:
                    DelayAutoCompleteTextView autoCompleteEditText = (DelayAutoCompleteTextView) activity.findViewById(viewResourceId);
                    if (autoCompleteEditText != null) {
                        // isNotBlank rejects whitespace-only translations here, whereas the other
                        // cases use isEmpty and would apply them.
                        if (StringUtils.isNotBlank(translation)) {
                            autoCompleteEditText.setHint(translation);
                        }

                        autoCompleteEditText.setHintTextColor(Color.parseColor(fontColor));
                        autoCompleteEditText.setTextColor(Color.parseColor(fontColor));
                        autoCompleteEditText.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(mainColor)));
                    }
                    break;
                case BUTTON:
                    Button button = (Button) activity.findViewById(viewResourceId);
                    if (button != null) {

                        // The branch depends on the button's current background. A
                        // GradientDrawable gets the white CANCEL style with black text; anything
                        // else gets the main-color style with white text. Either branch replaces
                        // the background with a StateListDrawable, so a second call on the same
                        // button always takes the else branch.
                        if (button.getBackground() instanceof GradientDrawable) {
                            StateListDrawable stateListDrawable = buildStateListDrawable(context, ComponentType.CANCEL, frontDesk);
                            button.setBackground(stateListDrawable);
                            button.setIncludeFontPadding(false);
                            button.setTextColor(Color.parseColor("#000000"));

                            button.setTextSize(20);
                        } else {
                            StateListDrawable stateListDrawable = buildStateListDrawable(context, ComponentType.BUTTON, frontDesk);
                            button.setBackground(stateListDrawable);
                            button.setIncludeFontPadding(false);
                            button.setTextColor(Color.parseColor("#FFFFFF"));
                            button.setTextSize(20);
                        }

                        if (!TextUtils.isEmpty(font)) {
                            button.setTypeface(FontCache.get(context, font));
                        }

                        if (!TextUtils.isEmpty(translation)) {
                            button.setText(translation);
                        }
                    }
                    break;

                case BUTTON_WELCOME:
                    Button buttonWelcome = (Button) activity.findViewById(viewResourceId);
                    if (buttonWelcome != null) {
                        buttonWelcome.getBackground();
                        StateListDrawable stateListDrawable = buildStateListDrawable(context, ComponentType.BUTTON_WELCOME, frontDesk);
                        buttonWelcome.setBackground(stateListDrawable);
                        buttonWelcome.setIncludeFontPadding(false);
                        // The text color reflects the enabled state at the time of this call only.
                        // It does not follow later setEnabled changes, so callers that toggle
                        // enabled must call again; the background drawable, by contrast, switches
                        // states by itself.
                        if (buttonWelcome.isEnabled()) {
                            buttonWelcome.setTextColor(Color.parseColor("#ffffff"));
                        } else {
                            buttonWelcome.setTextColor(Color.parseColor(mainColor));
                        }

                        buttonWelcome.setTextSize(70);

                        if (!TextUtils.isEmpty(font)) {
                            buttonWelcome.setTypeface(FontCache.get(context, font));
                        }

                        if (!TextUtils.isEmpty(translation)) {
                            buttonWelcome.setText(translation);
                        }
                    }
                    break;
                case BUTTON_MAIN_SUB:
                    Button buttonMainSub = (Button) activity.findViewById(viewResourceId);
                    if (buttonMainSub != null) {

                        StateListDrawable stateListDrawable = buildStateListDrawable(context, ComponentType.BUTTON_MAIN_SUB, frontDesk);
                        buttonMainSub.setBackground(stateListDrawable);
                        buttonMainSub.setIncludeFontPadding(false);

                        buttonMainSub.setTextColor(Color.parseColor(mainColor));

                        buttonMainSub.setTextSize(20);

                        if (!TextUtils.isEmpty(font)) {
                            buttonMainSub.setTypeface(FontCache.get(context, font));
                        }

                        if (!TextUtils.isEmpty(translation)) {
                            buttonMainSub.setText(translation);
                        }
                    }
                    break;
                case BUTTON_NEXT:
                    Button buttonNext = (Button) activity.findViewById(viewResourceId);
                    if (buttonNext != null) {

                        StateListDrawable stateListDrawable = buildStateListDrawable(context, ComponentType.BUTTON_NEXT, frontDesk);

                        buttonNext.setBackground(stateListDrawable);
                        buttonNext.setIncludeFontPadding(false);
                        if (buttonNext.isEnabled()) {
                            buttonNext.setTextColor(Color.parseColor(mainColor));
                        } else {
                            buttonNext.setTextColor(Color.parseColor("#bcbcbc"));
                        }


                        // Matched by exact identifier: only the terms button uses size 40, all
                        // other next buttons use 60.
                        if (identifier.equals("btnAgreeTerms")) {
                            buttonNext.setTextSize(40);
                        } else {
                            buttonNext.setTextSize(60);
                        }

                        if (!TextUtils.isEmpty(font)) {
                            buttonNext.setTypeface(FontCache.get(context, font));
                        }

                        if (!TextUtils.isEmpty(translation)) {
                            buttonNext.setText(translation);
                        }
                    }
                    break;
                case BUTTON_CANCEL:
                    Button buttonCancel = (Button) activity.findViewById(viewResourceId);
                    if (buttonCancel != null) {

                        StateListDrawable stateListDrawable = buildStateListDrawable(context, ComponentType.BUTTON_CANCEL, frontDesk);

                        buttonCancel.setBackground(stateListDrawable);
                        buttonCancel.setIncludeFontPadding(false);
                        if (buttonCancel.isEnabled()) {
                            buttonCancel.setTextColor(Color.parseColor("#9d9d9d"));
                        } else {
                            buttonCancel.setTextColor(Color.parseColor("#bcbcbc"));
                        }

                        buttonCancel.setTextSize(25);

                        if (!TextUtils.isEmpty(font)) {
                            buttonCancel.setTypeface(FontCache.get(context, font));
                        }

                        if (!TextUtils.isEmpty(translation)) {
                            // Cancel, edit and clear buttons show their translation in upper case,
                            // using the default locale's rules.
                            buttonCancel.setText(translation.toUpperCase());
                        }
                    }
                    break;

                case BUTTON_EDIT:
                    Button buttonChange = (Button) activity.findViewById(viewResourceId);
                    if (buttonChange != null) {

                        StateListDrawable stateListDrawable = buildStateListDrawable(context, ComponentType.BUTTON_EDIT, frontDesk);

                        buttonChange.setBackground(stateListDrawable);
                        buttonChange.setIncludeFontPadding(false);
                        if (buttonChange.isEnabled()) {
                            buttonChange.setTextColor(Color.parseColor("#9d9d9d"));
                        } else {
                            buttonChange.setTextColor(Color.parseColor("#bcbcbc"));
                        }

                        buttonChange.setTextSize(20);

                        if (!TextUtils.isEmpty(font)) {
                            buttonChange.setTypeface(FontCache.get(context, font));
                        }

                        if (!TextUtils.isEmpty(translation)) {
                            buttonChange.setText(translation.toUpperCase());
                        }
                    }
                    break;

                case BUTTON_CLEAR:
                    Button buttonClear = (Button) activity.findViewById(viewResourceId);
                    if (buttonClear != null) {

                        // Clear buttons reuse the cancel-button background from ButtonDesigner but
                        // use a smaller text size of 15.
                        StateListDrawable stateListDrawable = buildStateListDrawable(context, ComponentType.BUTTON_CANCEL, frontDesk);

                        buttonClear.setBackground(stateListDrawable);
                        buttonClear.setIncludeFontPadding(false);
                        if (buttonClear.isEnabled()) {
                            buttonClear.setTextColor(Color.parseColor("#9d9d9d"));
                        } else {
                            buttonClear.setTextColor(Color.parseColor("#bcbcbc"));
                        }

                        buttonClear.setTextSize(15);

                        if (!TextUtils.isEmpty(font)) {
                            buttonClear.setTypeface(FontCache.get(context, font));
                        }

                        if (!TextUtils.isEmpty(translation)) {
                            buttonClear.setText(translation.toUpperCase());
                        }
                    }
                    break;

                case BUTTON_BACK:
                    Button buttonBack = (Button) activity.findViewById(viewResourceId);
                    if (buttonBack != null) {

                        StateListDrawable stateListDrawable = buildStateListDrawable(context, ComponentType.BUTTON_BACK, frontDesk);

                        buttonBack.setBackground(stateListDrawable);
                        buttonBack.setIncludeFontPadding(false);
                        if (buttonBack.isEnabled()) {
                            buttonBack.setTextColor(Color.parseColor("#000000"));
                        } else {
                            buttonBack.setTextColor(Color.parseColor("#bcbcbc"));
                        }

                        buttonBack.setTextSize(30);

                        if (!TextUtils.isEmpty(font)) {
                            buttonBack.setTypeface(FontCache.get(context, font));
                        }

                        if (!TextUtils.isEmpty(translation)) {
                            buttonBack.setText(translation);
                        }
                    }
                    break;
                case BUTTON_END:
                    Button buttonEnd = (Button) activity.findViewById(viewResourceId);
                    if (buttonEnd != null) {

                        StateListDrawable stateListDrawable = buildStateListDrawable(context, ComponentType.BUTTON_END, frontDesk);

                        buttonEnd.setBackground(stateListDrawable);
                        buttonEnd.setIncludeFontPadding(false);
                        if (buttonEnd.isEnabled()) {
                            buttonEnd.setTextColor(Color.parseColor("#ffffff"));
                        } else {
                            buttonEnd.setTextColor(Color.parseColor("#bcbcbc"));
                        }

                        buttonEnd.setTextSize(30);

                        if (!TextUtils.isEmpty(font)) {
                            buttonEnd.setTypeface(FontCache.get(context, font));
                        }

                        if (!TextUtils.isEmpty(translation)) {
                            buttonEnd.setText(translation);
                        }
                    }
                    break;
                case BUTTON_ROUND_ICON:
                    Button buttonRoundIcon = (Button) activity.findViewById(viewResourceId);

                    if (buttonRoundIcon != null) {
                        // Uses the fontawesome-webfont.ttf typeface and ignores both the
                        // translation and the configured font, so the button's existing text is
                        // left as it is.
                        buttonRoundIcon.setTypeface(FontCache.get(context, "fontawesome-webfont.ttf"));
                        StateListDrawable stateListDrawable = buildStateListDrawable(context, ComponentType.BUTTON_ROUND_ICON, frontDesk);
                        buttonRoundIcon.setBackground(stateListDrawable);
                        buttonRoundIcon.setIncludeFontPadding(false);
                        buttonRoundIcon.setTextColor(Color.parseColor("#FFFFFF"));
                        buttonRoundIcon.setTextSize(70);
                    }
                    break;

                case WEB_VIEW:
                    // The view is passed even when findViewById returns null; setWebViewValue does
                    // nothing for a null view or blank content.
                    setWebViewValue((WebView) activity.findViewById(viewResourceId), activity, translation);
                    break;

                case CHECKBOX:
                    CheckBox checkBox = (CheckBox) activity.findViewById(viewResourceId);
                    if (checkBox != null) {
                        // The icon font is applied first and is replaced by the configured font
                        // when one is set. The check mark is tinted with the main color.
                        checkBox.setTypeface(FontCache.get(context, "fontawesome-webfont.ttf"));
                        checkBox.setTextColor(Color.parseColor(mainColor));
                        checkBox.setTextSize(20);
                        CompoundButtonCompat.setButtonTintList(checkBox, ColorStateList.valueOf(Color.parseColor(mainColor)));
                        if (!TextUtils.isEmpty(font)) {
                            checkBox.setTypeface(FontCache.get(context, font));
                        }

                        if (!TextUtils.isEmpty(translation)) {
                            checkBox.setText(translation);
                        }
                    }
                    break;

                default:

                    break;

            }

        }
    }

    /**
     * Builds a background with three states: pressed, enabled and disabled. StateListDrawable uses
     * the first entry whose states match, and a pressed button is also enabled, so the pressed
     * entry must be added before the enabled one or it would never show. Named button types are
     * delegated to ButtonDesigner with the frontDesk argument, while the inline branches read the
     * main color through getFrontDesk(context).
     */
    private StateListDrawable buildStateListDrawable(Context context, ComponentType componentType, FrontDesk frontDesk) {

        String frontDeskMainColor = getFrontDesk(context).getFrontDeskTerminalSettings().getMainColor();
        // Holds the main color itself, not a darkened one. The enabled strokes below use it, so
        // the enabled border matches the fill.
        String mainColorDarkResponse = getFrontDesk(context).getFrontDeskTerminalSettings().getMainColor();

        StateListDrawable stateListDrawable = new StateListDrawable();

        switch (componentType) {

            case BUTTON_ROUND_ICON:

                String mainColorDark = colorLuminance(frontDeskMainColor, -0.36);
                int mainColorDarkInt = Color.parseColor(mainColorDark);

                GradientDrawable gradientDrawable = new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{mainColorDarkInt, mainColorDarkInt}
                );
                // A corner radius of 150 pixels makes a button up to 300 pixels across fully
                // round. The pressed fill and the 10 pixel stroke are both the main color darkened
                // by 36 percent.
                gradientDrawable.setCornerRadius(150);
                gradientDrawable.setStroke(10,mainColorDarkInt);

                stateListDrawable.addState(new int[]{android.R.attr.state_pressed},
                        gradientDrawable);


                int mainColorInt = Color.parseColor(frontDeskMainColor);

                GradientDrawable gradientDrawableEnabled = new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{mainColorInt, mainColorInt}
                );
                gradientDrawableEnabled.setCornerRadius(150);
                gradientDrawableEnabled.setStroke(10,Color.parseColor(mainColorDarkResponse));

                stateListDrawable.addState(new int[]{android.R.attr.state_enabled},
                        gradientDrawableEnabled);

                // The disabled state is a flat gray ColorDrawable, without the rounded shape or
                // the stroke.
                stateListDrawable.addState(new int[]{-android.R.attr.state_enabled},
                        new ColorDrawable(Color.parseColor("#DCDCDC")));

                return stateListDrawable;

            case BUTTON_NEXT:
                // These types get their look from ButtonDesigner, which receives the frontDesk
                // passed in rather than the one read above.
                return ButtonDesigner.buildStateListDrawableButtonNext(context, frontDesk);
            case BUTTON_BACK:
                return ButtonDesigner.buildStateListDrawableButtonBack(context, frontDesk);
            case BUTTON_CANCEL:
                return ButtonDesigner.buildStateListDrawableButtonCancel(context, frontDesk);
            case BUTTON_CLEAR:
                return ButtonDesigner.buildStateListDrawableButtonClear(context, frontDesk);
            case BUTTON_EDIT:
                return ButtonDesigner.buildStateListDrawableButtonEdit(context, frontDesk);
            case BUTTON_END:
                return ButtonDesigner.buildStateListDrawableButtonEnd(context, frontDesk);

            case BUTTON_WELCOME:
                return ButtonDesigner.buildStateListDrawableButtonWelcome(context, frontDesk);
            case BUTTON_MAIN_SUB:
                return ButtonDesigner.buildStateListDrawableButtonMainSub(context, frontDesk);

            case CANCEL:

                // Darkening white by 36 percent gives 255 × 0.64 = 163.2, rounded to 163 = 0xa3.
                // Pressed cancel buttons are therefore #a3a3a3, with the same dark gray 5 pixel
                // border as the white enabled state.
                String whiteColorDark = colorLuminance("#FFFFFF", -0.36);
                int whiteColorDarkInt = Color.parseColor(whiteColorDark);

                GradientDrawable gradientDrawableCancel = new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{whiteColorDarkInt, whiteColorDarkInt}
                );
                int radiusIntCancel = 10;
                gradientDrawableCancel.setCornerRadius(radiusIntCancel);
                gradientDrawableCancel.setStroke(5,Color.parseColor("#404040"));

                stateListDrawable.addState(new int[]{android.R.attr.state_pressed},
                        gradientDrawableCancel);


                GradientDrawable gradientDrawableEnabledCancel = new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{Color.parseColor("#FFFFFF"), Color.parseColor("#FFFFFF")}
                );
                gradientDrawableEnabledCancel.setCornerRadius(radiusIntCancel);
                gradientDrawableEnabledCancel.setStroke(5,Color.parseColor("#404040"));

                stateListDrawable.addState(new int[]{android.R.attr.state_enabled},
                        gradientDrawableEnabledCancel);

                stateListDrawable.addState(new int[]{-android.R.attr.state_enabled},
                        new ColorDrawable(Color.parseColor("#DCDCDC")));

                return stateListDrawable;

            // Used for BUTTON and every other type not listed above. It has a 10 pixel radius, a
            // pressed fill and stroke darkened by 36 percent, and an enabled fill in the main
            // color with a main-color stroke.
            default:

                String defaultColorDark = colorLuminance(frontDeskMainColor, -0.36);
                int defaultColorDarkInt = Color.parseColor(defaultColorDark);

                GradientDrawable gradientDrawableDefault = new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{defaultColorDarkInt, defaultColorDarkInt}
                );
                int radiusIntDefault = 10;
                gradientDrawableDefault.setCornerRadius(radiusIntDefault);
                gradientDrawableDefault.setStroke(10,defaultColorDarkInt);

                stateListDrawable.addState(new int[]{android.R.attr.state_pressed},
                        gradientDrawableDefault);


                int defaultMainColorInt = Color.parseColor(frontDeskMainColor);

                GradientDrawable gradientDrawableDefaultEnabled = new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{defaultMainColorInt, defaultMainColorInt}
                );
                gradientDrawableDefaultEnabled.setCornerRadius(radiusIntDefault);
                gradientDrawableDefaultEnabled.setStroke(10,Color.parseColor(mainColorDarkResponse));

                stateListDrawable.addState(new int[]{android.R.attr.state_enabled},
                        gradientDrawableDefaultEnabled);

                stateListDrawable.addState(new int[]{-android.R.attr.state_enabled},
                        new ColorDrawable(Color.parseColor("#DCDCDC")));

                return stateListDrawable;
        }
    }

    /**
     * Wraps an HTML fragment in a full page whose table layout centers it vertically and which
     * defines three welcome-text font classes, then loads it into the WebView on a transparent
     * background. Nothing happens for a null view or blank content.
     */
    public void setWebViewValue(WebView webView, Context context, String htmlContent) {

        if (webView != null && StringUtils.isNotBlank(htmlContent)) {
            // Replaces every occurrence of "icons", in attributes and text alike, with the system
            // base URL followed by "icons". Image paths then point at the server instead of
            // resolving against the load's base URL.
            htmlContent = htmlContent.replace("icons", ApplicationSingelton.getInstance().getSystemBaseUrl(context) + "icons");
            String style =
                "<!DOCTYPE html>\n" +
                "<html>\n" +
                "<head>\n" +
                "<style>\n"+
                "html, body {\n" +
                "   height: 100%;\n" +
                "}" +

                ".main {\n" +
                "   height: 100%;\n" +
                "   width: 100%;\n" +
                "   display: table;\n" +
                "   }"+

                ".wrapper {\n" +
                    "   display: table-cell;\n" +
                    "   height: 100%;\n" +
                    "   vertical-align: middle;\n" +
                "}"+

                "font.welcome-text-small-bold {\n" +
                "    color: #FFFFFF;\n" +
                "    font-family: tahoma,arial,verdana,sans-serif;\n" +
                "    text-shadow: 0 0 8px #000000;\n" +
                "    font-size: 52px;\n" +
                "    font-weight: bold;\n" +
                "}"+

                "font.welcome-text-medium-bold {\n" +
                "    color: #FFFFFF;\n" +
                "    font-family: tahoma,arial,verdana,sans-serif;\n" +
                "    text-shadow: 0 0 8px #000000;\n" +
                "    font-size: 84px;\n" +
                "    font-weight: bold;\n" +
                "}"+

                "font.welcome-text-large-bold {\n" +
                "    color: #FFFFFF;\n" +
                "    font-family: tahoma,arial,verdana,sans-serif;\n" +
                "    text-shadow: 0 0 8px #000000;\n" +
                "    font-size: 128px;\n" +
                "    font-weight: bold;\n" +
                "}"+

                "</style>\n" +

                "</head>\n" +
                "<body>" +
                    "   <div class = \"main\">\n" +
                    "       <div class = \"wrapper\">";
            String htmlContentEnd =
                    "</div>\n" +
                    "</div>\n" +
                    "</body>\n" +
                    "</html>";
            htmlContent = style + htmlContent + htmlContentEnd;

            // Mixed content is allowed, so http resources load inside the page; images load
            // automatically and DOM storage is enabled. A plain WebViewClient keeps link
            // navigation inside this WebView instead of handing it to another app.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.setWebViewClient(new WebViewClient());

            // Relative links in the page resolve against the base URL given here, which is why
            // icon paths were made absolute above. The transparent background lets the screen
            // behind show through.
            webView.loadDataWithBaseURL("blarg://ignored", htmlContent, "text/html", "utf-8", "");
            webView.setBackgroundColor(Color.TRANSPARENT);
        }


    }

    /**
     * Recolors the first EditText child's text and the private wheel paint, and returns true as
     * soon as that succeeds; in that case the divider code below never runs. If there is no
     * EditText child, or reflection fails for each one, it sets the divider color and returns
     * false.
     */
    public static boolean setNumberPickerTextColor(NumberPicker numberPicker, final int color)
    {
        final int count = numberPicker.getChildCount();
        for(int i = 0; i < count; i++){
            View child = numberPicker.getChildAt(i);
            if(child instanceof EditText){
                try{
                    Field selectorWheelPaintField = numberPicker.getClass()
                            .getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint)selectorWheelPaintField.get(numberPicker)).setColor(color);
                    ((EditText)child).setTextColor(color);
                    numberPicker.invalidate();
                    return true;
                }
                catch(NoSuchFieldException e){
                    Log.w("NumberPickerTextColor",e);
                }
                catch(IllegalAccessException e){
                    Log.w("NumberPickerTextColor",e);
                }
                catch(IllegalArgumentException e){
                    Log.w("NumberPickerTextColor",e);
                }
            }
        }

        numberPicker.setDividerDrawable(new ColorDrawable(color));
        for (Field field : NumberPicker.class.getDeclaredFields()) {
            if (field.getName().equals("mSelectionDivider")) {
                field.setAccessible(true);
                try {
                    field.set(numberPicker, new ColorDrawable(color));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
        return false;
    }


    /**
     * Accepts "RRGGBB" or "AARRGGBB", with or without "#". Each channel is scaled by 1 + lum,
     * clamped to 0..255, rounded and written as two lowercase hex digits, and alpha is copied
     * unchanged. Example: "#3366CC" with -0.36 gives 51 → 32.64 → 33 = 21, 102 → 65.28 → 65 = 41
     * and 204 → 130.56 → 131 = 83, so the result is "#214183". Input with fewer than six hex
     * digits makes substring throw.
     */
    public static String colorLuminance(String hex, Double lum) {

        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        }
        // convert to decimal and change luminosity
        String rgb = "#";
        String c;
        int i;
        String alpha = "";

        // More than six digits are read as a two-digit alpha prefix followed by the color digits.
        if(hex.length() > 6){
            alpha = hex.substring(0,2);
            hex = hex.substring(2,hex.length());
        }

        for (i = 0; i < 3; i++) {
            c = Integer.valueOf(hex.substring(i * 2, (i * 2 + 2)), 16).toString();
            Double cDouble =  Double.valueOf(Integer.valueOf(c));
            cDouble = cDouble + (cDouble * lum);
            c = Integer.toHexString((int)Math.round(Math.min(Math.max(0, cDouble), 255)));
            // Left-pads each channel to two digits: "5" becomes "05" because "005".substring(1)
            // drops the extra zero.
            c = ("00" + c).substring(c.length());
            rgb += c;
        }

        // Puts the alpha back in front, so "80FF0000" with -0.36 gives "#80a30000".
        if(!TextUtils.isEmpty(alpha) && rgb.startsWith("#")){
            rgb = "#"+alpha+rgb.substring(1);
        }


        return rgb;
    }

    /**
     * Stores the raw JSON so getFrontDesk can rebuild the object after a restart, then replaces
     * the cached object directly.
     */
    public void setFrontDesk(JSONObject object, Context context) {
        AppPreferences appPreferences = new AppPreferences(context);
        appPreferences.setStringPrefs("KEY_FRONT_DESK", object.toString());
        frontDesk = new FrontDesk(object);
    }

    /**
     * Loads lazily. Stored JSON is parsed into a FrontDesk, and when nothing is stored the
     * no-argument constructor is used. If parsing throws JSONException, the field stays null, null
     * is returned, and the next call tries again.
     */
    public FrontDesk getFrontDesk(Context context) {

        if (frontDesk == null) {
            try {
                AppPreferences appPreferences = new AppPreferences(context);
                String jsonString = appPreferences.getStringPrefs("KEY_FRONT_DESK");
                if(!TextUtils.isEmpty(jsonString)){
                    JSONObject object = new JSONObject(jsonString);
                    frontDesk = new FrontDesk(object);
                }else{
                    frontDesk = new FrontDesk();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return frontDesk;
    }

    /**
     * Entries missing software or version are left out of the in-memory list, but the whole array
     * is stored, so getVersions skips the same entries after a restart.
     */
    public void setVersions(JSONArray jsonArray, Context context) {
        AppPreferences appPreferences = new AppPreferences(context);
        versions = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject object = jsonArray.getJSONObject(i);
                versions.add(new WebserviceVersion(object.getString("software"), object.getString("version")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        appPreferences.setStringPrefs("KEY_VERSIONS", jsonArray.toString());
    }


    /**
     * Parses the stored array once and caches the list. A bad entry is skipped, and an unparsable
     * array leaves an empty list. getVersion resets the cache to null, so the next call here
     * parses preferences again.
     */
    public List<WebserviceVersion> getVersions(Context context) {
        if (versions == null) {
            try {
                versions = new ArrayList<>();
                AppPreferences appPreferences = new AppPreferences(context);
                String jsonString = appPreferences.getStringPrefs("KEY_VERSIONS");
                if (!TextUtils.isEmpty(jsonString)) {
                    JSONArray jsonArray = new JSONArray(jsonString);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            JSONObject object = jsonArray.getJSONObject(i);
                            versions.add(new WebserviceVersion(object.getString("software"), object.getString("version")));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return versions;
    }

    /**
     * Reads preferences directly rather than the cached list and returns the first entry whose
     * software equals name. It returns null when nothing is stored, when no entry matches, or when
     * an entry fails to parse before the match, because the JSONException ends the whole loop.
     */
    public WebserviceVersion getVersion(Context context, String name){
        WebserviceVersion webserviceVersion = null;

        try {

            versions = null;
            AppPreferences appPreferences = new AppPreferences(context);
            String jsonString = appPreferences.getStringPrefs("KEY_VERSIONS");
            if(!TextUtils.isEmpty(jsonString)){
                JSONArray jsonArray = new JSONArray(jsonString);
                for(int i = 0; i < jsonArray.length(); i++){
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if(jsonObject.getString("software").equals(name)){
                        webserviceVersion = new WebserviceVersion(jsonObject.getString("software"), jsonObject.getString("version"));
                        break;
                    }
                }
            }else{

                return null;
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return webserviceVersion;
    }

    /**
     * Returns true when the stored version of name is greater than or equal to the requested
     * version, compared numerically part by part. Both strings need exactly two dots; otherwise,
     * or when name is not stored, the result is false. Examples: stored 1.3.0 against 1.2.9 is
     * true, 1.2.3 against 1.2.3 is true, and 1.1.9 against 1.2.0 is false. A non-numeric part
     * throws NumberFormatException.
     */
    public boolean versionHigherThen(Context context, String version, String name){

        //assuming nobody uses version like to 10.04.03.33.44....
        if(StringUtils.countMatches(version, ".") != 2){
            return false;
        }

        WebserviceVersion webserviceVersion = getVersion(context, name);
        if(webserviceVersion != null){
            if(StringUtils.countMatches(webserviceVersion.getVersion(), ".") == 2){
                int versionMajor = Integer.valueOf(webserviceVersion.getVersion().split("\\.")[0]);
                int versionMinor = Integer.valueOf(webserviceVersion.getVersion().split("\\.")[1]);
                int versionPunctual = Integer.valueOf(webserviceVersion.getVersion().split("\\.")[2]);

                int requestMajor= Integer.valueOf(version.split("\\.")[0]);
                int requestMinor = Integer.valueOf(version.split("\\.")[1]);
                int requestPunctual = Integer.valueOf(version.split("\\.")[2]);

                // Major decides first, then minor; the patch part is compared only when both are
                // equal, and equality there counts as a pass.
                if(versionMajor != requestMajor){
                    return versionMajor > requestMajor;
                }else if(versionMinor != requestMinor){
                    return versionMinor > requestMinor;
                }else if(versionPunctual >= requestPunctual){
                    return true;
                }
            }
        }
        return false;
    }

    public void setQrCodeBase64(String qrData, Context context) {
        AppPreferences appPreferences = new AppPreferences(context);
        // Null or empty data is stored as an empty string while the field keeps the value as
        // given, so the getter then reloads that empty stored value.
        appPreferences.setStringPrefs("KEY_QR_CODE", !TextUtils.isEmpty(qrData) ? qrData : "");
        this.qrCodeBase64 = qrData;
    }

    public String getQrCodeBase64(Context context) {
        if(TextUtils.isEmpty(qrCodeBase64)){
            AppPreferences appPreferences = new AppPreferences(context);
            this.qrCodeBase64 = appPreferences.getStringPrefs("KEY_QR_CODE");
        }
        return qrCodeBase64;
    }

    /*QR CODE READER SERIAL USB*******************************************************************/
    public void setQrCodeReader(SettingsQrCodeReader settingsQrCodeReader, Context context) {
        // The settings object is persisted as JSON text, and the getter rebuilds it from that text
        // through the model's string constructor. The driver license reader, printer, sensor
        // board, card dispenser and camera settings below follow the same pattern.
        AppPreferences appPreferences = new AppPreferences(context);
        appPreferences.setStringPrefs("KEY_QR_CODE_READER_SETTINGS", settingsQrCodeReader.toJSONObject().toString());
        this.settingsQrCodeReader = settingsQrCodeReader;
    }

    public SettingsQrCodeReader getQrCodeReader(Context context) {
        // Built once per process and then served from the field; setQrCodeReader replaces the
        // cached object. The string constructor receives whatever preferences return when nothing
        // was saved.
        if (settingsQrCodeReader == null) {
            AppPreferences appPreferences = new AppPreferences(context);
            settingsQrCodeReader = new SettingsQrCodeReader(appPreferences.getStringPrefs("KEY_QR_CODE_READER_SETTINGS"));
        }
        return settingsQrCodeReader;
    }


    public Boolean getSerialQrCodeLibraryLoaddedSuccessfull() {
        return serialQrCodeLibraryLoaddedSuccessfull;
    }

    public void setSerialQrCodeLibraryLoaddedSuccessfull(Boolean serialQrCodeLibraryLoaddedSuccessfull) {
        this.serialQrCodeLibraryLoaddedSuccessfull = serialQrCodeLibraryLoaddedSuccessfull;
    }

    /*SERIAL USB CARD READER**********************************************************************/
    public void setDriverLicenseReaderSettings(SettingsDriverLicenseReader settingsDriverLicenseReader, Context context) {
        AppPreferences appPreferences = new AppPreferences(context);
        appPreferences.setStringPrefs("KEY_DRIVER_LICENSE_READER_SETTINGS", settingsDriverLicenseReader.toJSONObject().toString());
        this.settingsDriverLicenseReader = settingsDriverLicenseReader;
    }

    /*SERIAL USB CARD READER**********************************************************************/
    public SettingsDriverLicenseReader getDriverLicenseReaderSettings(Context context) {
        if (settingsDriverLicenseReader == null) {
            AppPreferences appPreferences = new AppPreferences(context);
            settingsDriverLicenseReader = new SettingsDriverLicenseReader(appPreferences.getStringPrefs("KEY_DRIVER_LICENSE_READER_SETTINGS"));
        }
        return settingsDriverLicenseReader;
    }

    /*SERIAL USB PRINTER**********************************************************************/
    public void setPrinterSettings(SettingsPrinter settingsPrinter, Context context) {
        AppPreferences appPreferences = new AppPreferences(context);
        appPreferences.setStringPrefs("KEY_PRINTER_SETTINGS", settingsPrinter.toJSONObject().toString());
        this.settingsPrinter = settingsPrinter;
    }

    /*SERIAL USB PRINTER**********************************************************************/
    public SettingsPrinter getPrinterSettings(Context context) {
        if (settingsPrinter == null) {
            AppPreferences appPreferences = new AppPreferences(context);
            settingsPrinter = new SettingsPrinter(appPreferences.getStringPrefs("KEY_PRINTER_SETTINGS"));
        }
        return settingsPrinter;
    }

    /*SENSOR BOARD SETTINGS**********************************************************************/
    public void setSensorBoardSettings(SettingsSensorBoard settingsSensorBoard, Context context) {
        AppPreferences appPreferences = new AppPreferences(context);
        appPreferences.setStringPrefs("KEY_SENSOR_BOARD_SETTINGS", settingsSensorBoard.toJSONObject().toString());
        this.sensorBoard = settingsSensorBoard;
    }

    /*SENSOR BOARD SETTINGS**********************************************************************/
    public SettingsSensorBoard getSensorBoardSettings(Context context) {
        if (sensorBoard == null) {
            AppPreferences appPreferences = new AppPreferences(context);
            sensorBoard = new SettingsSensorBoard(appPreferences.getStringPrefs("KEY_SENSOR_BOARD_SETTINGS"));
        }
        return sensorBoard;
    }

    /*CARD DISPENSER SETTINGS**********************************************************************/
    public void setCardDispenserSettings(CardDispenserSettings cardDispenserSettings, Context context) {
        AppPreferences appPreferences = new AppPreferences(context);
        appPreferences.setStringPrefs("KEY_CARD_DISPENSER_SETTINGS", cardDispenserSettings.toJSONObject().toString());
        this.cardDispenserSettings = cardDispenserSettings;
    }

    /*CARD DISPENSER SETTINGS**********************************************************************/
    public CardDispenserSettings getCardDispenserSettings(Context context) {
        if (cardDispenserSettings == null) {
            AppPreferences appPreferences = new AppPreferences(context);
            cardDispenserSettings = new CardDispenserSettings(appPreferences.getStringPrefs("KEY_CARD_DISPENSER_SETTINGS"));
        }
        return cardDispenserSettings;
    }

    /*CARD STACKER COUNT**********************************************************************/
    public int decreaseStackerCount(Context context){
        // Decrements and persists the card count only when it is above zero: 3 becomes 2, which is
        // both stored and returned. A count of 0 returns 0 and writes nothing. The cached settings
        // object is mutated in place, so other holders of it see the change.
        CardDispenserSettings cardDispenserSettings = getCardDispenserSettings(context);
        if(cardDispenserSettings.getCardCount() > 0) {
            int cardCount = cardDispenserSettings.getCardCount() - 1;
            cardDispenserSettings.setCardCount(cardCount);
            setCardDispenserSettings(cardDispenserSettings, context);
            return cardCount;
        }
        else{
            return 0;
        }
    }

    /*CARD DISPENSER CARD REPLACEMENT SETTINGS**********************************************************************/
    public void setCardDispenserCardReplacementSettings(CardDispenserSettings cardDispenserCardReplacementSettings, Context context) {
        AppPreferences appPreferences = new AppPreferences(context);
        appPreferences.setStringPrefs("KEY_CARD_DISPENSER_SETTINGS_CARD_REPLACMENT", cardDispenserCardReplacementSettings.toJSONObject().toString());
        this.cardDispenserCardReplacementSettings = cardDispenserCardReplacementSettings;
    }

    /*CARD DISPENSER CARD REPLACEMENT SETTINGS**********************************************************************/
    public CardDispenserSettings getCardDispenserCardReplacementSettings(Context context) {
        if (cardDispenserCardReplacementSettings == null) {
            AppPreferences appPreferences = new AppPreferences(context);
            cardDispenserCardReplacementSettings = new CardDispenserSettings(appPreferences.getStringPrefs("KEY_CARD_DISPENSER_SETTINGS_CARD_REPLACMENT"));
        }
        return cardDispenserCardReplacementSettings;
    }

    /*CARD STACKER COUNT REPLACEMENT**********************************************************************/
    public int decreaseStackerCountCardReplacement(Context context){
        // Same rule as decreaseStackerCount, applied to the card replacement dispenser's separate
        // settings and preference key.
        CardDispenserSettings cardDispenserSettings = getCardDispenserCardReplacementSettings(context);
        if(cardDispenserSettings.getCardCount() > 0) {
            int cardCount = cardDispenserSettings.getCardCount() - 1;
            cardDispenserSettings.setCardCount(cardCount);
            setCardDispenserCardReplacementSettings(cardDispenserSettings, context);
            return cardCount;
        }
        else{
            return 0;
        }
    }

    /*CARD DISPENSER HOST AUTHENTICATION SETTINGS**********************************************************************/
    public void setCardDispenserHostAuthenticationSettings(CardDispenserSettings cardDispenserSettingsHostAuthentication, Context context) {
        AppPreferences appPreferences = new AppPreferences(context);
        appPreferences.setStringPrefs("KEY_CARD_DISPENSER_SETTINGS_HOST_AUTHENTICATION", cardDispenserSettingsHostAuthentication.toJSONObject().toString());
        this.cardDispenserSettingsHostAuthentication = cardDispenserSettingsHostAuthentication;
    }

    /*CARD DISPENSER HOST AUTHENTICATION SETTINGS**********************************************************************/
    public CardDispenserSettings getCardDispenserHostAuthenticationSettings(Context context) {
        if (cardDispenserSettingsHostAuthentication == null) {
            AppPreferences appPreferences = new AppPreferences(context);
            cardDispenserSettingsHostAuthentication = new CardDispenserSettings(appPreferences.getStringPrefs("KEY_CARD_DISPENSER_SETTINGS_HOST_AUTHENTICATION"));
        }
        return cardDispenserSettingsHostAuthentication;
    }

    /*CARD STACKER COUNT HOST AUTHENTICATION**********************************************************************/
    public int decreaseStackerCountHostAuthentication(Context context){
        CardDispenserSettings cardDispenserSettings = getCardDispenserHostAuthenticationSettings(context);
        // Unlike the other two counters, this one always writes. Math.max clamps the result, so 0
        // stays 0 and is still persisted, while 3 becomes 2.
        int cardCount = Math.max(0, cardDispenserSettings.getCardCount() - 1);
        cardDispenserSettings.setCardCount(cardCount);
        setCardDispenserHostAuthenticationSettings(cardDispenserSettings, context);
        return cardCount;
    }


    /*CAMERA SETTINGS**********************************************************************/
    public void setCameraSettings(SettingsCamera settingsCamera, Context context) {
        AppPreferences appPreferences = new AppPreferences(context);
        appPreferences.setStringPrefs("KEY_CAMERA_SETTINGS", settingsCamera.toJSONObject().toString());
        this.settingsCamera = settingsCamera;
    }

    /*CAMERA SETTINGS**********************************************************************/
    public SettingsCamera getCameraSettings(Context context) {
        if (settingsCamera == null) {
            AppPreferences appPreferences = new AppPreferences(context);
            settingsCamera = new SettingsCamera(appPreferences.getStringPrefs("KEY_CAMERA_SETTINGS"));
        }
        return settingsCamera;
    }




    /**
     * Fixed payload naming the application location as KIOSK; put declares JSONException, so the
     * catch only prints a trace.
     */
    public JSONObject getLocationJSON() {
        JSONObject locationJSON = new JSONObject();
        try {
            locationJSON.put("application_location", "KIOSK");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return locationJSON;
    }

    /**
     * Collects the device ID (computed on first use), the wlan0 MAC, the first non-loopback IPv4
     * address, serial, model, the fixed type "kiosk" and the "V"-prefixed app version. Lookups
     * that fail contribute empty strings, and a JSONException leaves the object with the keys
     * added so far.
     */
    public JSONObject getDeviceMetaData(Context context) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("deviceId", getDeviceID());
            jsonObject.put("macAddress", getMACAddress("wlan0"));
            jsonObject.put("ipAddress", getIPAddress(true));
            jsonObject.put("serial", getDeviceSerial());
            jsonObject.put("model", getDeviceModel());
            jsonObject.put("type","kiosk");
            jsonObject.put("version", getManifestVersion(context));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public void setApplicationMode(String applicationMode, Context context) {
        this.applicationMode = applicationMode;
        AppPreferences appPreferences = new AppPreferences(context.getApplicationContext());
        appPreferences.setStringPrefs("KEY_APPLICATION_MODE", applicationMode);
    }

    /**
     * Converts a single stored mode value into the separate mode flags. A blank field is loaded
     * from preferences and, if still blank, defaults to element 0 of getApplicationModes. Each
     * recognized key sets the check-in, card replacement, photo station and onboarding flags; the
     * temporary card replacement flag is untouched. Afterwards the field and the stored value both
     * become "DEPRECATED", which is also what is returned, so later calls match no case and leave
     * the flags as they are.
     */
    @Deprecated
    public String getApplicationMode(Context context) {
        if (StringUtils.isAllBlank(applicationMode)) {
            AppPreferences appPreferences = new AppPreferences(context.getApplicationContext());
            applicationMode = appPreferences.getStringPrefs("KEY_APPLICATION_MODE");
            if(StringUtils.isAllBlank(applicationMode)){
                applicationMode = getApplicationModes().get(0).getKey();
            }
        }

        switch (applicationMode){
            case "check_in_app":
                setApplicationModeCheckIn(true, context);
                setApplicationModeCardReplacement(false, context);
                setApplicationModePhotoStation(false, context);
                setApplicationModeOnboarding(false, context);
                break;

            case "card_replacement_app":
                setApplicationModeCheckIn(false, context);
                setApplicationModeCardReplacement(true, context);
                setApplicationModePhotoStation(false, context);
                setApplicationModeOnboarding(false, context);
                break;

            case "check_in_card_replacement_app":
                setApplicationModeCheckIn(true, context);
                setApplicationModeCardReplacement(true, context);
                setApplicationModePhotoStation(false, context);
                setApplicationModeOnboarding(false, context);
                break;

            case "host_photo_staton":
                setApplicationModeCheckIn(false, context);
                setApplicationModeCardReplacement(false, context);
                setApplicationModePhotoStation(true, context);
                setApplicationModeOnboarding(false, context);
                break;
        }

        setApplicationMode("DEPRECATED", context);

        return applicationMode;
    }

    /**
     * Reads preferences on every call and refreshes the field from them, so a value written by the
     * setter is visible here immediately. The field's initial value is never returned.
     */
    public boolean isApplicationModeCheckIn(Context context) {
        AppPreferences appPreferences = new AppPreferences(context.getApplicationContext());
        this.applicationModeCheckIn = appPreferences.getBooleanPrefs("KEY_APPLICATION_MODE_CHECK_IN");
        return applicationModeCheckIn;
    }

    public void setApplicationModeCheckIn(boolean applicationModeCheckIn, Context context) {
        this.applicationModeCheckIn = applicationModeCheckIn;
        AppPreferences appPreferences = new AppPreferences(context.getApplicationContext());
        appPreferences.setBooleanPrefs("KEY_APPLICATION_MODE_CHECK_IN", applicationModeCheckIn);
    }

    public boolean isApplicationModeTemporaryCardReplacement(Context context) {
        AppPreferences appPreferences = new AppPreferences(context.getApplicationContext());
        this.applicationModeTemporaryCardReplacement = appPreferences.getBooleanPrefs("KEY_APPLICATION_MODE_TEMPORARY_CARD_REPLACEMENT");
        return applicationModeTemporaryCardReplacement;
    }

    public void setApplicationModeTemporaryCardReplacement(boolean applicationModeTemporaryCardReplacement, Context context) {
        this.applicationModeTemporaryCardReplacement = applicationModeTemporaryCardReplacement;
        AppPreferences appPreferences = new AppPreferences(context.getApplicationContext());
        appPreferences.setBooleanPrefs("KEY_APPLICATION_MODE_TEMPORARY_CARD_REPLACEMENT", applicationModeTemporaryCardReplacement);
    }

    /**
     * The current-mode flags use their own preference keys, separate from the configured-mode
     * keys, so setting or resetting them leaves the device configuration alone.
     */
    public boolean isCurrentModeTemporaryCardReplacement(Context context) {
        AppPreferences appPreferences = new AppPreferences(context.getApplicationContext());
        this.currentModeTemporaryCardReplacement = appPreferences.getBooleanPrefs("KEY_APPLICATION_MODE_CURENT_TEMPORARY_CARD_REPLACEMENT");
        return currentModeTemporaryCardReplacement;
    }

    public void setCurrentModeTemporaryCardReplacement(boolean currentModeTemporaryCardReplacement, Context context) {
        this.currentModeTemporaryCardReplacement = currentModeTemporaryCardReplacement;
        AppPreferences appPreferences = new AppPreferences(context.getApplicationContext());
        appPreferences.setBooleanPrefs("KEY_APPLICATION_MODE_CURENT_TEMPORARY_CARD_REPLACEMENT", currentModeTemporaryCardReplacement);
    }

    public boolean isApplicationModeCardReplacement(Context context) {
        AppPreferences appPreferences = new AppPreferences(context.getApplicationContext());
        this.applicationModeCardReplacement = appPreferences.getBooleanPrefs("KEY_APPLICATION_MODE_CARD_REPLACEMENT");
        return applicationModeCardReplacement;
    }

    public void setApplicationModeCardReplacement(boolean applicationModeCardReplacement, Context context) {
        this.applicationModeCardReplacement = applicationModeCardReplacement;
        AppPreferences appPreferences = new AppPreferences(context.getApplicationContext());
        appPreferences.setBooleanPrefs("KEY_APPLICATION_MODE_CARD_REPLACEMENT", applicationModeCardReplacement);
    }

    public boolean isCurrentModeCardReplacement(Context context) {
        AppPreferences appPreferences = new AppPreferences(context.getApplicationContext());
        this.currentModeCardReplacement = appPreferences.getBooleanPrefs("KEY_APPLICATION_MODE_CURENT_CARD_REPLACEMENT");
        return currentModeCardReplacement;
    }

    public void setCurrentModeCardReplacement(boolean currentModeCardReplacement, Context context) {
        this.currentModeCardReplacement = currentModeCardReplacement;
        AppPreferences appPreferences = new AppPreferences(context.getApplicationContext());
        appPreferences.setBooleanPrefs("KEY_APPLICATION_MODE_CURENT_CARD_REPLACEMENT", currentModeCardReplacement);
    }

    public boolean isApplicationModePhotoStation(Context context) {
        AppPreferences appPreferences = new AppPreferences(context.getApplicationContext());
        this.applicationModePhotoStation = appPreferences.getBooleanPrefs("KEY_APPLICATION_MODE_PHOTO_STATION");
        return applicationModePhotoStation;
    }

    public void setApplicationModePhotoStation(boolean applicationModePhotoStation, Context context) {
        this.applicationModePhotoStation = applicationModePhotoStation;
        AppPreferences appPreferences = new AppPreferences(context.getApplicationContext());
        appPreferences.setBooleanPrefs("KEY_APPLICATION_MODE_PHOTO_STATION", applicationModePhotoStation);
    }

    public boolean isCurrentModePhotoStation(Context context) {
        AppPreferences appPreferences = new AppPreferences(context.getApplicationContext());
        this.currentModePhotoStation = appPreferences.getBooleanPrefs("KEY_APPLICATION_MODE_CURENT_PHOTO_STATION");
        return currentModePhotoStation;
    }

    public void setCurrentModePhotoStation(boolean currentModePhotoStation, Context context) {
        this.currentModePhotoStation = currentModePhotoStation;
        AppPreferences appPreferences = new AppPreferences(context.getApplicationContext());
        appPreferences.setBooleanPrefs("KEY_APPLICATION_MODE_CURENT_PHOTO_STATION", currentModePhotoStation);
    }

    public boolean isApplicationModeOnboarding(Context context) {
        AppPreferences appPreferences = new AppPreferences(context.getApplicationContext());
        this.applicationModeOnboarding = appPreferences.getBooleanPrefs("KEY_APPLICATION_MODE_ONBOARDING");
        return applicationModeOnboarding;
    }

    public void setApplicationModeOnboarding(boolean applicationModeOnboarding, Context context) {
        this.applicationModeOnboarding = applicationModeOnboarding;
        AppPreferences appPreferences = new AppPreferences(context.getApplicationContext());
        appPreferences.setBooleanPrefs("KEY_APPLICATION_MODE_ONBOARDING", applicationModeOnboarding);
    }

    public boolean isCurrentModeOnboarding(Context context) {
        AppPreferences appPreferences = new AppPreferences(context.getApplicationContext());
        this.currentModeOnboarding = appPreferences.getBooleanPrefs("KEY_APPLICATION_MODE_CURENT_ONBOARDING");
        return currentModeOnboarding;
    }

    public void setCurrentModeOnboarding(boolean currentModeOnboarding, Context context) {
        this.currentModeOnboarding = currentModeOnboarding;
        AppPreferences appPreferences = new AppPreferences(context.getApplicationContext());
        appPreferences.setBooleanPrefs("KEY_APPLICATION_MODE_CURENT_ONBOARDING", currentModeOnboarding);
    }

    /**
     * Clears the four current-mode flags and writes each one to preferences. Check-in has no
     * current-mode flag, and the configured application modes stay unchanged.
     */
    public void resetAllCurrentModes(Context context){
        setCurrentModePhotoStation(false, context);
        setCurrentModeCardReplacement(false, context);
        setCurrentModeTemporaryCardReplacement(false, context);
        setCurrentModeOnboarding(false, context);
    }

    /**
     * The counter increments before the comparison, so a match at the first element returns 0 and
     * a match at the fourth returns 3. When nothing matches, the loop runs to the end and also
     * returns 3, the last index.
     */
    public int getApplicationModePosition(String key){
        int counter = -1;
        for(SpinnerElement spinnerElement : getApplicationModes()){
            counter++;
            if(spinnerElement.getKey().equals(key)){
               break;
            }
        }
        return counter;
    }
    /**
     * Compares by key only. It returns 0 both for a match at the first position and when nothing
     * matches, so a missing element selects the first item.
     */
    public int getPositioninArrayAdapterBySpinnerElement(ArrayAdapter<SpinnerElement> adapter, SpinnerElement spinnerElement) {
        for (int i = 0; i < adapter.getCount(); i++) {
            SpinnerElement element = (SpinnerElement) adapter.getItem(i);
            if(element.getKey().equals(spinnerElement.getKey())){
                return i;
            }
        }
        return 0;
    }

    /**
     * Same lookup using a plain key string, with the same fallback to 0.
     */
    public int getPositioninArrayAdapterByKey(ArrayAdapter<SpinnerElement> adapter, String key) {
        for (int i = 0; i < adapter.getCount(); i++) {
            SpinnerElement element = adapter.getItem(i);
            if(element.getKey().equals(key)){
                return i;
            }
        }
        return 0;
    }

    /**
     * Upgrades "http:" to "https:" unless the value already starts with "https:", and otherwise
     * stores the value unchanged. No trailing slash is added here; getSystemBaseUrl adds it when
     * returning. A null URL throws at startsWith.
     */
    public void setSystemBaseUrl(String systemBaseUrl, Context context){
        if(!systemBaseUrl.startsWith("https:")){
            systemBaseUrl = systemBaseUrl.replace("http:", "https:");
        }

        AppPreferences appPreferences = new AppPreferences(context);
        appPreferences.setStringPrefs("KEY_SYSTEM_BASE_URL", systemBaseUrl);
        SYSTEM_BASE_URL = systemBaseUrl;
    }

    /**
     * Loads the stored base URL on first use, falling back to a built-in default when nothing is
     * stored. It re-applies the https upgrade and returns the URL with a trailing slash, which the
     * backend URL builders rely on. The slash is added only to the returned copy, so the field
     * keeps its stored form.
     */
    public String getSystemBaseUrl(Context context){
        if(TextUtils.isEmpty(SYSTEM_BASE_URL)){
            AppPreferences appPreferences = new AppPreferences(context);
            String url = appPreferences.getStringPrefs("KEY_SYSTEM_BASE_URL");
            SYSTEM_BASE_URL = !TextUtils.isEmpty(url) ? url :  "https://cloud.vendor.example";
        }

        if(!SYSTEM_BASE_URL.startsWith("https:")){
            SYSTEM_BASE_URL = SYSTEM_BASE_URL.replace("http:", "https:");
        }
        if(!SYSTEM_BASE_URL.endsWith("/")){
            return SYSTEM_BASE_URL+"/";
        }

        return SYSTEM_BASE_URL;
    }

    public int getLoadedBackgroundImageAttachmentId() {
        return loadedBackgroundImageAttachmentId;
    }

    public void setLoadedBackgroundImageAttachmentId(int loadedBackgroundImageAttachmentId) {
        this.loadedBackgroundImageAttachmentId = loadedBackgroundImageAttachmentId;
    }

    public Bitmap getLoadedBackGroundImageBitmap() {
        return loadedBackGroundImageBitmap;
    }

    /**
     * Takes a Bitmap and stores it as is; changeThemeColor's BACKGROUND_IMAGE case reads it
     * through getLoadedBackGroundImageBitmap.
     */
    public void setLoadedBackGroundImageBase64(Bitmap loadedBackGroundImageBitmap) {
        this.loadedBackGroundImageBitmap = loadedBackGroundImageBitmap;
    }


    public int getLoadedLogoAttachmentId() {
        return loadedLogoAttachmentId;
    }

    public void setLoadedLogoAttachmentId(int loadedLogoAttachmentId) {
        this.loadedLogoAttachmentId = loadedLogoAttachmentId;
    }

    public Bitmap getLoadedLogoBitmap() {
        return loadedLogoBitmap;
    }

    public void setLoadedLogoBitmap(Bitmap loadedLogoBitmap) {
        this.loadedLogoBitmap = loadedLogoBitmap;
    }

    /**
     * Only the message reaches the Crashlytics log; priority and tag are ignored.
     */
    public void log(int priority, String tag, String message) {
        FirebaseCrashlytics.getInstance().log(message);
    }

    /**
     * Records the exception as a non-fatal Crashlytics report and also prints its stack trace.
     */
    public void logException(Exception ex) {
        FirebaseCrashlytics.getInstance().recordException(ex);
        ex.printStackTrace();
    }

    public void setDeviceIdCrashLystics(Context context){
        // Uses the application id decoded from the auth token as the Crashlytics user id, so the
        // id is empty until a token is available.
        FirebaseCrashlytics.getInstance().setUserId(ApplicationSingelton.getInstance().getApplicationId(context));
    }

    public String getKioskNameDescriptor(Context context){
        // Produces "frontDeskId(name) - building Device :deviceId". getFrontDesk is called three
        // times and returns the cached object after the first call.
        return getFrontDesk(context).getFrontDeskId()+"("+getFrontDesk(context).getName()+") - "+getFrontDesk(context).getBuilding()+" Device :"+ApplicationSingelton.getInstance().getDeviceID();
    }

    public void setKioskModel(String kioskModel, Context context) {
        this.kioskModel = kioskModel;
        AppPreferences appPreferences = new AppPreferences(context.getApplicationContext());
        appPreferences.setStringPrefs("KEY_KIOSK_MODEL", this.kioskModel);
    }

    /**
     * Falls back to "tablet" when neither the field nor preferences hold a value. The default is
     * not written back, so preferences stay empty until setKioskModel runs.
     */
    public String getKioskModel(Context context) {
        if (StringUtils.isAllBlank(kioskModel)) {
            AppPreferences appPreferences = new AppPreferences(context.getApplicationContext());
            kioskModel = appPreferences.getStringPrefs("KEY_KIOSK_MODEL");
            if(StringUtils.isAllBlank(kioskModel)){
                kioskModel = "tablet";
            }
        }
        return kioskModel;
    }
}
