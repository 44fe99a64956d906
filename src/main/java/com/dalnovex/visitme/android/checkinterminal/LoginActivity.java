/*
 * Runs the kiosk's login and device-registration screen, choosing between factory testing and
 * normal start-up. When the static MANUFACTURER_TESTING flag is set, onCreate only opens
 * ManufacturerTesting. Otherwise it sets up the server manager and preferences, keeps the base-URL
 * field in step with ApplicationSingelton, and goes on to WelcomeActivity if a configuration is
 * already loaded. It also re-plugs the USB bus through a root shell and may start
 * BackgroundService. The register button builds a login dialog whose view is kept in inflatedView,
 * so onAuthenticateUser must only run after that dialog exists; errors reach the user through
 * startDialogBox or the error text view.
 */
package com.dalnovex.visitme.android.checkinterminal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.Fenvavio.sdk.CardDispenser;
import com.Fenvavio.sdk.KioskCardDispenser;
import com.brother.ptouch.sdk.Printer;
import com.dalnovex.visitme.android.checkinterminal.admin.ManufacturerTesting;
import com.dalnovex.visitme.android.checkinterminal.apphelper.AppPreferences;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.apphelper.Errormessage;
import com.dalnovex.visitme.android.checkinterminal.models.DalnovexServicesTypeEnum;
import com.dalnovex.visitme.android.checkinterminal.services.BackgroundService;
import com.dalnovex.visitme.android.checkinterminal.services.KioskLabelPrinter;
import com.dalnovex.visitme.android.checkinterminal.services.ServerException;
import com.dalnovex.visitme.android.checkinterminal.services.ServerManager;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class LoginActivity extends Activity
        implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Static, so one value is shared by every instance and read only in onCreate. When true,
     * sManager, appPreferences and et_system_url are never set, so the methods that use them need
     * the normal start-up path to have run.
     */
    public static boolean MANUFACTURER_TESTING;
    /**
     * Holds the builder of the most recent registration dialog; each press of the register button
     * replaces it.
     */
    private AlertDialog.Builder builder;
    /**
     * Bound in onCreate before the testing branch, so it is set on both paths; showErrorDialogBox
     * writes into it.
     */
    TextView error;
    EditText et_system_url;
    /**
     * One static receiver shared by every instance; both USB permission request methods register
     * it for their own permission action.
     */
    private static final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This cast throws ClassCastException unless the receiving context is an Activity.
            Activity activity = (Activity) context;
        }
    };
    /**
     * Created in onCreate with this activity; the server calls in initDeviceData,
     * userAuthentication and registerDevice go through it and report failure as exceptions.
     */
    private ServerManager sManager;
    private AppPreferences appPreferences;
    /**
     * Null until the register button has built the dialog; onAuthenticateUser reads the username
     * and password fields from it.
     */
    private View inflatedView;


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_device);
        error = (TextView) findViewById(R.id.txtError);

        // In testing mode the whole normal set-up below is skipped, not just the network part.
        if (MANUFACTURER_TESTING) {
            // FLAG_ACTIVITY_CLEAR_TOP brings an existing ManufacturerTesting instance forward
            // instead of stacking a new one.
            Intent main = new Intent(getApplicationContext(), ManufacturerTesting.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(main);
        } else {
            sManager = new ServerManager(this);
            ApplicationSingelton.getInstance().setDeviceIdCrashLystics(getApplicationContext());
            ApplicationSingelton.getInstance().getApplicationMode(getApplicationContext());

            // Hides the navigation and status bars so the kiosk screen fills the display.
            getWindow().getDecorView().
                    setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN);

            appPreferences = new AppPreferences(getApplicationContext());

            String baseUrl = ApplicationSingelton.getInstance().getSystemBaseUrl(getApplicationContext());
            et_system_url = findViewById(R.id.et_system_url);
            // An empty or missing stored URL is replaced by a fixed default address, and the next
            // line writes the field back. The singleton therefore never keeps an empty base URL
            // after start-up.
            et_system_url.setText(TextUtils.isEmpty(baseUrl) ? "https://cloud.provider.example" : baseUrl);
            ApplicationSingelton.getInstance().setSystemBaseUrl(et_system_url.getText().toString(), getApplicationContext());

            saveBaseUrlToPreference();

            et_system_url.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    saveBaseUrlToPreference();
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            // Enumerates the attached USB devices; its result is not used by the code that follows
            // here.
            getDetail();

            // May start WelcomeActivity, but onCreate still carries on with the USB re-plug and
            // the service start below.
            checkApplicationStatus();

            // On a thread of its own, as it waits until the root shell exits.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    replugUsb();
                }
            }).start();

            // The sensor board settings and BackgroundService are started only when
            // versionHigherThen accepts the dalnovex_socket service against "1.1.1".
            if (ApplicationSingelton.getInstance().versionHigherThen(getApplicationContext(),
                    "1.1.1", DalnovexServicesTypeEnum.dalnovex_socket.toString())) {

                ApplicationSingelton.getInstance().getSensorBoardSettings(getApplicationContext());

                // Started with the application context so the service is not tied to this
                // activity.
                Intent svc = new Intent(getApplicationContext(), BackgroundService.class);
                getApplicationContext().startService(svc);
            }
        }

    }

    /**
     * Copies the field's current text into the singleton; this needs et_system_url, which is only
     * bound on the non-testing path.
     */
    private void saveBaseUrlToPreference() {
        String currentBaseUrl = et_system_url.getText().toString();
        ApplicationSingelton.getInstance().setSystemBaseUrl(currentBaseUrl, getApplicationContext());
    }

    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * A true KEY_APP_CONFIG_LOADED flag leads straight to WelcomeActivity. Otherwise, if an auth
     * token is stored, device data is requested. A ServerException is swallowed, so the login
     * screen simply stays open.
     */
    public void checkApplicationStatus() {

        if (appPreferences.getBooleanPrefs("KEY_APP_CONFIG_LOADED")) {
            startActivity(new Intent(getApplicationContext(), WelcomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } else {


            try {
                if (!TextUtils.isEmpty(ApplicationSingelton.getInstance().getAuthToken(getApplicationContext())))
                    sManager.initDeviceData();
            } catch (ServerException e) {
            }
        }
    }

    public void onCheckboxClicked(View view) {
        // The checkbox state is read but not acted on
        ((CheckBox) view).isChecked();
        view.getId();
    }

    /**
     * Click handler that dispatches on the pressed view's id; any id other than the two buttons is
     * ignored.
     */
    public void wechsleActivity(View v) {

        switch (v.getId()) {
            case R.id.btn_cancel:
                // ACTION_MAIN with CATEGORY_HOME opens the launcher; this activity is not
                // finished.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                break;

            case R.id.btn_register_device:
                // Makes sure the singleton holds the typed URL before any registration request is
                // sent.
                saveBaseUrlToPreference();

                // Inflated without a parent and kept in the field so onAuthenticateUser can later
                // read the same EditTexts.
                inflatedView = getLayoutInflater().inflate(R.layout.auth_user_dialog, null);

                LinearLayout loginDialog = inflatedView.findViewById(R.id.login_dialog);

                loginDialog.setBackgroundColor(getResources().getColor(R.color.BLACK));

                Button registerButton = (Button) inflatedView.findViewById(R.id.btn_login_auth_user);

                registerButton.setTag("Execute Registration");

                EditText tv_username = (EditText) inflatedView.findViewById(R.id.loginview_register_device_username);

                tv_username.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

                // Pre-fills the last username saved by onAuthenticateUser, or a fixed default
                // address when none is stored.
                String lastUser = appPreferences.getStringPrefs("KEY_LAST_USER_EMAIL");

                if (!TextUtils.isEmpty(lastUser)) {
                    tv_username.setText(lastUser);
                } else {
                    tv_username.setText("admin@system.com");
                }

                EditText tv_password = (EditText) inflatedView.findViewById(R.id.loginview_register_device_password);

                // The password is cleared each time, so it is never carried over from an earlier
                // dialog.
                tv_password.setText("");

                builder = new AlertDialog.Builder(this);
                // Both the OK and Cancel listeners are empty, so either button just dismisses the
                // dialog without sending anything.
                builder.setTitle(R.string.app_name)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {

                                    }
                                })
                        .setView(inflatedView)
                        .setCancelable(true)
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                    }
                                });

                builder.show();
                break;
        }
    }

    /**
     * Shows the error text in the screen's error view, bound in onCreate.
     */
    public void showErrorDialogBox(String error) {

        // Errormessage is built from the raw error string and the context, and only its error text
        // is shown.
        Errormessage emsg = new Errormessage(error, getApplicationContext());

        this.error.setText(emsg.get_errorText());
    }

    public void changeToMainView() {
        startActivity(new Intent(getApplicationContext(), WelcomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    /**
     * Both values are trimmed for the emptiness check, so a password of only spaces is rejected.
     * The untrimmed text is what gets sent to userAuthentication, while the trimmed username is
     * what gets saved.
     */
    public void onAuthenticateUser(View v) {

        EditText username = (EditText) inflatedView.findViewById(R.id.loginview_register_device_username);
        EditText password = (EditText) inflatedView.findViewById(R.id.loginview_register_device_password);

        String usernameString = username.getText().toString().trim();
        String passwordString = password.getText().toString().trim();

        if (TextUtils.isEmpty(usernameString) || TextUtils.isEmpty(passwordString)) {
            startDialogBox("Username and password cannot be empty");
        } else {

            // Saved before the request, so even a failed attempt pre-fills this username the next
            // time the dialog opens.
            appPreferences.setStringPrefs("KEY_LAST_USER_EMAIL", usernameString);

            // Every exception is shown through its message in an info dialog instead of
            // propagating.
            try {
                sManager.userAuthentication(username.getText().toString(), password.getText().toString());
            } catch (Exception e) {
                startDialogBox(e.getMessage());
            }
        }

    }

    /**
     * Ends the task and every activity of its affinity, then kills this process.
     */
    public void onCloseApplication(View v) {

        finishAndRemoveTask();
        finishAffinity();
        android.os.Process.killProcess(
                android.os.Process.myPid()
        );
        finish();
        System.exit(0);
    }


    /**
     * Any ServerException is reported with one fixed credentials message, whatever its cause.
     */
    public void registerDevice() {

        try {
            sManager.registerDevice();
        } catch (ServerException e) {
            startDialogBox("Username not local or wrong credentials");
        }
    }

    /**
     * Modal alert showing the given text; its Ok button only dismisses it.
     */
    public void startDialogBox(String error) {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("InfoBox")
                .setMessage(error)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }

                })
                .show();
    }

    /**
     * Left empty so the back key cannot take the user off the kiosk screen.
     */
    @Override
    public void onBackPressed() {
    }

    public void installItNow() {

    }


    /**
     * Request codes 0, 1 and 2 are accepted without any action; all other codes go to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i("", "");
        switch (requestCode) {
            case 0:
                break;

            case 1:
                break;
            case 2:
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

    }

    /**
     * Reads name, ids and class of each attached device into locals; with no devices attached the
     * loop does nothing.
     */
    public void getDetail() {
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        for (UsbDevice device : deviceList.values()) {
            String deviceName = device.getDeviceName();
            int deviceId = device.getDeviceId();
            int vendorId = device.getVendorId();
            int productId = device.getProductId();
            int deviceClass = device.getDeviceClass();
            int deviceSubClass = device.getDeviceSubclass();
        }

    }

    /**
     * Looks up the label printer through KioskLabelPrinter; when none is found the user sees a
     * power/USB hint. If the printer's USB device is present but lacks permission, the static
     * receiver is registered for the printer action and the system permission prompt is shown. The
     * answer arrives as a broadcast through the PendingIntent. A missing USB device or a
     * permission already held leads to no action.
     */
    public void requestPrinterPermission(Context context) {
        Log.i("ContentValues", "CAMERA permission has NOT been granted. Requesting permission.");

        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        Printer sLabelPrintDefinition = KioskLabelPrinter.getPrinterDefinition(usbManager, context);

        if (sLabelPrintDefinition != null) {

            UsbDevice usbDevice = sLabelPrintDefinition.getUsbDevice(usbManager);
            if (usbDevice != null) {
                if (!usbManager.hasPermission(usbDevice)) {
                    PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, new Intent("com.android.label.printer.USB_PERMISSION"), 0);
                    IntentFilter filter = new IntentFilter("com.android.label.printer.USB_PERMISSION");
                    context.registerReceiver(mUsbReceiver, filter);
                    usbManager.requestPermission(usbDevice, mPermissionIntent);
                }
            }

        } else
            startDialogBox("Cannot find label printer, please check the power and the USB connection");
    }

    /**
     * Same flow as requestPrinterPermission for the card dispenser, using its own action string;
     * when no USB device is found, nothing is shown to the user.
     */
    public void requestCardDispenserPermission(Context context) {
        Log.i("ContentValues", "CAMERA permission has NOT been granted. Requesting permission.");


        CardDispenser sDispenserInstance = KioskCardDispenser.getCardDispenserDefinition();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);


        UsbDevice usbDevice = sDispenserInstance.getUsbDevice(usbManager);
        if (usbDevice != null) {
            if (!usbManager.hasPermission(usbDevice)) {
                PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, new Intent("com.android.card.dispenser.USB_PERMISSION"), 0);
                IntentFilter filter = new IntentFilter("com.android.card.dispenser.USB_PERMISSION");
                context.registerReceiver(mUsbReceiver, filter);
                usbManager.requestPermission(usbDevice, mPermissionIntent);
            }
        }
    }

    /**
     * Writes 0 and then 1 to the usb1 authorized file, which disconnects and then reconnects the
     * devices on that bus so they enumerate afresh. This needs a working su binary; if exec or the
     * writes fail, the IOException is only logged.
     */
    static void replugUsb() {
        Log.d("", "replugUsb()");
        try {
            Process su = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(su.getOutputStream());

            // That's the same as running:
            // su
            // echo 0 > /sys/bus/usb/devices/usb1/authorized
            // echo 1 > /sys/bus/usb/devices/usb1/authorized

            os.writeBytes("echo 0 > /sys/bus/usb/devices/usb1/authorized\n");
            os.flush();

            os.writeBytes("echo 1 > /sys/bus/usb/devices/usb1/authorized\n");
            os.flush();

            // Ends the root shell; without it waitFor would keep blocking, since the shell keeps
            // reading its input.
            os.writeBytes("exit\n");
            os.flush();

            su.waitFor();
        } catch (IOException | InterruptedException e) {
            // Failures are logged and not rethrown, so start-up goes on without the re-plug.
            Log.e("", "replugUsb: failed", e);
        }
    }

}
