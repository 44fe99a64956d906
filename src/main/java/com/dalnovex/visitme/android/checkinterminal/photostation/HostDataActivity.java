/*
 * Builds a four-field form for a host's first name, last name, email and department, then
 * validates the input and submits the values to the server as one JSON object. Every onResume
 * rebuilds the field list in startCollectionVisitorData and then the views in initMultiForm, so
 * any text already typed is discarded when the screen comes back to the foreground. Each EditText
 * is tagged with its field's API key, and nextClicked finds the inputs again by that tag, so the
 * list and the tags link the two methods. goToTakePictureOfHost stores one host record with the
 * given entity id and opens the picture screen.
 */
package com.dalnovex.visitme.android.checkinterminal.photostation;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.apphelper.AndroidBug5497Workaround;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.apphelper.EditTextSetInputType;
import com.dalnovex.visitme.android.checkinterminal.apphelper.EditTextValidator;
import com.dalnovex.visitme.android.checkinterminal.apphelper.HeaderBuilder;
import com.dalnovex.visitme.android.checkinterminal.apphelper.cache.TranslateCache;
import com.dalnovex.visitme.android.checkinterminal.components.ComponentType;
import com.dalnovex.visitme.android.checkinterminal.models.EntityField;
import com.dalnovex.visitme.android.checkinterminal.models.FrontDeskTerminalSettings;
import com.dalnovex.visitme.android.checkinterminal.services.ServerException;
import com.dalnovex.visitme.android.checkinterminal.services.ServerManager;
import com.dalnovex.visitme.android.checkinterminal.services.db.DBHostEntity;
import com.dalnovex.visitme.android.checkinterminal.services.db.DatabaseHandler;
import com.dalnovex.visitme.android.checkinterminal.visit.VisitTakePictureActivity;
import com.dalnovex.visitme.android.checkinterminal.workflow.WorkflowActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Button clicks arrive through onButtonClick and the Enter key through onKeyUp, and both lead to
 * nextClicked.
 */
public class HostDataActivity extends WorkflowActivity {
    private int currentPosition = 0;
    /**
     * Field definitions in display order, replaced with a new list on every resume and read by
     * both initMultiForm and nextClicked.
     */
    private java.util.List<EntityField> entityFields = new ArrayList<>();
    /**
     * Uptime in milliseconds of the last accepted button click, compared with
     * SystemClock.elapsedRealtime for the one-second debounce.
     */
    private long mLastClickTime = 0, mLastLicenseTime = 0;
    private Activity activity;
    private JSONObject visitor;
    /**
     * Created anew in initVariables on every resume, so it is set before nextClicked can submit.
     */
    private ServerManager sManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photostation_host_data);

        // Theme colors are applied once per creation, while the form itself is built in onResume.
        transFormComponents();

    }

    private void transFormComponents() {
        // Passes a view id, a key string and a component type to the singleton for each of the
        // title, the cancel and next buttons, and the background.
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.txtVisitVisitorDataTitle, "txtVisitVisitorDataTitle", ComponentType.TEXT_VIEW_TOP);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btn_visit_visitor_data_cancel, "btnCancel", ComponentType.BUTTON_CANCEL);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btn_visit_visitor_data_next, "btnNext", ComponentType.BUTTON_NEXT);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.background, "background", ComponentType.BACKGROUND);

    }

    @Override
    protected void onResume() {
        super.onResume();
        hideToolbar();
        HeaderBuilder.buildHeader(this);
        AndroidBug5497Workaround.getInstance().assistActivity(this);
        // initVariables must run before startCollectionVisitorData so that sManager exists before
        // any submit.
        initVariables();
        startCollectionVisitorData();
    }


    @Override
    protected void onPause() {
        super.onPause();
        hideToolbar();
    }


    private void initVariables() {
        sManager = new ServerManager(this);

        activity = this;

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

    }


    public void onButtonClick(View v) {
        // Ignores clicks less than 1000 ms after the last accepted one. For example, a click at
        // 5400 ms after one at 5000 ms returns here, while a click at 6000 ms passes and becomes
        // the new reference.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        switch (v.getId()) {

            case R.id.btn_visit_visitor_data_next: {
                nextClicked();
                break;
            }
            case R.id.btn_visit_visitor_data_cancel: {
                showCancelDialogBox();
                break;
            }

            default:
                break;
        }
    }

    /**
     * The body is empty and does not call super, so the system back key does not close this
     * screen.
     */
    @Override
    public void onBackPressed() {
    }


    private int getMaxVisitorFieldsCount() {
        return entityFields.size();
    }


    /**
     * Resets the position and list, then fills the list with four fixed, required host fields. The
     * API keys set here become both the view tags and the JSON keys.
     */
    private void startCollectionVisitorData() {
        currentPosition = 0;

        entityFields = null;
        entityFields = new ArrayList<>();


        EntityField visitorFirstName = new EntityField();
        visitorFirstName.setKeyName("FirstName", "string");
        visitorFirstName.setInternalName("first_name");
        visitorFirstName.setFieldName("first name");
        visitorFirstName.setApiKey("host_first_name");
        visitorFirstName.setCustom(false);
        visitorFirstName.setEntityType("host");
        visitorFirstName.setMaxFieldLength(255);
        visitorFirstName.setFieldType("string");
        visitorFirstName.setRequired(true);


        EntityField visitorLastName = new EntityField();
        visitorLastName.setKeyName("LastName", "string");
        visitorLastName.setInternalName("last_name");
        visitorLastName.setFieldName("last name");
        visitorLastName.setApiKey("host_last_name");
        visitorLastName.setCustom(false);
        visitorLastName.setEntityType("host");
        visitorLastName.setMaxFieldLength(255);
        visitorLastName.setFieldType("string");
        visitorLastName.setRequired(true);


        EntityField visitorEmail = new EntityField();
        // Email uses the "email" type both as the second setKeyName argument and as the field
        // type, unlike the three string fields.
        visitorEmail.setKeyName("email", "email");
        visitorEmail.setInternalName("email");
        visitorEmail.setFieldName("email");
        visitorEmail.setApiKey("host_email");
        visitorEmail.setCustom(false);
        visitorEmail.setEntityType("host");
        visitorEmail.setMaxFieldLength(255);
        visitorEmail.setFieldType("email");
        visitorEmail.setRequired(true);


        EntityField visitorDepartment = new EntityField();
        visitorDepartment.setKeyName("Department", "string");
        visitorDepartment.setInternalName("department");
        visitorDepartment.setFieldName("department");
        visitorDepartment.setApiKey("host_department");
        visitorDepartment.setCustom(false);
        visitorDepartment.setEntityType("host");
        // Department is limited to 45 characters, against 255 for the other three fields. Each
        // field object is later passed to EditTextSetInputType and EditTextValidator.
        visitorDepartment.setMaxFieldLength(45);
        visitorDepartment.setFieldType("string");
        visitorDepartment.setRequired(true);


        // The add order sets the display order from top to bottom and the order in which
        // nextClicked checks the fields.
        entityFields.add(visitorFirstName);
        entityFields.add(visitorLastName);
        entityFields.add(visitorEmail);
        entityFields.add(visitorDepartment);

        // The views are built only after the list is complete, because initMultiForm iterates over
        // it.
        initMultiForm();

    }

    private void initMultiForm() {
        LinearLayout multiFormDataLayout = (LinearLayout) findViewById(R.id.multiFormDataLayout);
        // Removes views from an earlier resume so the fields are not shown twice.
        if (multiFormDataLayout.getChildCount() > 0)
            multiFormDataLayout.removeAllViews();


        for (int i = 0; i < entityFields.size(); i++) {
            EntityField visitorEntityField = entityFields.get(i);

            EditText et = new EditText(getApplicationContext());
            LinearLayout.LayoutParams etParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            et.setLayoutParams(etParam);
            // nextClicked looks the input up by this tag with findViewWithTag, so the API keys
            // must differ between fields.
            et.setTag(visitorEntityField.getApiKey());

            // Picks the translated mandatory or optional text. The fallbacks below apply when that
            // translation is empty; for example, a required field with no lblMandatory text gets
            // "mandatory field *".
            String requiredFieldText = visitorEntityField.getRequired() ?
                    TranslateCache.getInstance().get("lblMandatory") :
                    TranslateCache.getInstance().get("lblOptional");
            String fixedRequiredFieldText;
            if (visitorEntityField.getRequired()) {
                if (!TextUtils.isEmpty(requiredFieldText)) {
                    fixedRequiredFieldText = requiredFieldText + " *";
                } else {
                    fixedRequiredFieldText = "mandatory field *";
                }

            } else {

                if (!TextUtils.isEmpty(requiredFieldText)) {
                    fixedRequiredFieldText = requiredFieldText;
                } else {
                    fixedRequiredFieldText = "optional field";
                }
            }
            // The label key is "ET" plus the key name, e.g. "ETFirstName" for the first field.
            String translateFieldText = TranslateCache.getInstance().get("ET" + visitorEntityField.getKeyName());


            EditTextSetInputType.setInputType(HostDataActivity.this, et, visitorEntityField);

            // The text color set here is overwritten a few lines below by the font color from the
            // same terminal settings, so those later calls decide the final look.
            et.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(ApplicationSingelton.getInstance().getFrontDesk(getApplicationContext()).getFrontDeskTerminalSettings().getMainColor())));
            et.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.BLACK));

            et.setEms(50);
            et.setTextSize(25);
            FrontDeskTerminalSettings ts = ApplicationSingelton.getInstance().getFrontDesk(getApplicationContext()).getFrontDeskTerminalSettings();
            String fontColor = ts.getFontColor();

            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
            // the main and font colors in the settings must be valid color strings.
            et.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(ts.getMainColor())));
            et.setTextColor(Color.parseColor(fontColor));
            et.setHintTextColor(Color.parseColor(fontColor));

            //set et layout params
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(0, 18, 0, 0);
            // Replaces etParam from above, so only these params, with an 18 px top margin, stay on
            // the view.
            et.setLayoutParams(layoutParams);

            /************************************About TextView*****************************************/

            //create wrapper layout
            LinearLayout llVisitorFieldWrapper = new LinearLayout(getApplicationContext());

            //create wrapper layout params
            LinearLayout.LayoutParams llVisitorFieldWrapperParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            llVisitorFieldWrapperParams.setMargins(0, 5, 0, 5);
            llVisitorFieldWrapper.setLayoutParams(llVisitorFieldWrapperParams);

            //create relative layout to imitate input field with border and text view containing field detail
            RelativeLayout rlVisitorField = new RelativeLayout(getApplicationContext());
            rlVisitorField.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            rlVisitorField.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.dalnovex_round_border));

            //create linear layout wrapping et
            LinearLayout llEditText = new LinearLayout(getApplicationContext());
            llEditText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            llEditText.addView(et);

            TextView tvView = new TextView(getApplicationContext());
            tvView.setTextColor(Color.parseColor(fontColor));
            // Required fields show the label plus " *", so fixedRequiredFieldText appears only for
            // optional fields. For example, an optional label L with an empty lblOptional
            // translation becomes "L (optional field)".
            if (visitorEntityField.getRequired() == true) {
                tvView.setText(translateFieldText + " *");
            } else {
                tvView.setText(translateFieldText + (!TextUtils.isEmpty(fixedRequiredFieldText) ? (" (" + fixedRequiredFieldText + ")") : ""));
            }

            //add et and tv to rlVisitorField
            rlVisitorField.addView(tvView);
            // The TextView goes in first and the EditText wrapper second. No RelativeLayout rules
            // are set, so both are placed at its top-left corner.
            rlVisitorField.addView(llEditText);

            //Add rlVisitorField inside llVisitorFieldWrapper
            llVisitorFieldWrapper.addView(rlVisitorField);

            //Add llVisitorFieldWrapper to multiFormDataLayout
            multiFormDataLayout.addView(llVisitorFieldWrapper);

        }
    }


    /**
     * Checks every field even after one fails, so all invalid inputs turn red in a single pass.
     * The JSON object is sent only if every field validates and every put succeeds.
     */
    private void nextClicked() {

        boolean validEntries = true;


        LinearLayout multiFormDataLayout = (LinearLayout) findViewById(R.id.multiFormDataLayout);

        JSONObject hostObject = new JSONObject();


        for (int i = 0; i < entityFields.size(); i++) {
            EntityField visitorEntityField = entityFields.get(i);

            String apiKey = visitorEntityField.getApiKey();
            // Finds the input by the API-key tag set in initMultiForm. This relies on the list and
            // the views coming from the same rebuild.
            EditText et = (EditText) multiFormDataLayout.findViewWithTag(apiKey);

            String etText = et.getText().toString().trim();


            if (!EditTextValidator.validateEditTextFieldWithTag(HostDataActivity.this, multiFormDataLayout,
                    et, visitorEntityField)) {
                //validation failed
                validEntries = false;
                Log.i("", "");
                // A failed field turns red and is left out of hostObject through the continue.
                et.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.RED)));
                et.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.RED));
                continue;
            } else {
                //validation passed
                FrontDeskTerminalSettings ts = ApplicationSingelton.getInstance().getFrontDesk(getApplicationContext()).getFrontDeskTerminalSettings();
                // A valid field gets the theme colors back, which clears the red from an earlier
                // failed attempt.
                et.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(ts.getMainColor())));
                et.setTextColor(Color.parseColor(ts.getFontColor()));
            }

            try {
                // Stores the untrimmed text under the API key, giving for example
                // {"host_first_name": ..., "host_last_name": ..., ...}.
                hostObject.put(visitorEntityField.getApiKey(), et.getText().toString());
            } catch (JSONException e) {
                ApplicationSingelton.getInstance().logException(e);
                validEntries = false;
            }
        }

        if (validEntries) {
            try {
                // On ServerException the stack trace is printed and the screen stays as it is.
                sManager.hostPhotoStationSubmitHostData(hostObject);
            } catch (ServerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores a host holding only entityId, then opens VisitTakePictureActivity with
     * FLAG_ACTIVITY_CLEAR_TOP. With that flag, activities above an existing instance of that
     * screen in the task are finished.
     */
    public void goToTakePictureOfHost(int entityId) {
        DatabaseHandler databaseHandler = new DatabaseHandler(getApplicationContext());
        DBHostEntity host = new DBHostEntity();

        host.setEntityId(entityId);
        // deleteAllHosts runs before addHost, so earlier host records are removed before the new
        // one is added.
        databaseHandler.deleteAllHosts();
        databaseHandler.addHost(host);

        startActivity(new Intent(getApplicationContext(), VisitTakePictureActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Enter submits directly, without the one-second debounce in onButtonClick. Other keys
            // go to the default handling.
            case KeyEvent.KEYCODE_ENTER:
                nextClicked();
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

}
