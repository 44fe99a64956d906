/*
 * Runs the visitor data step of the check-in workflow, asking for one field at a time: first name
 * and last name, then any additional fields from the front-desk terminal settings in their listed
 * order. onResume wires the views and rebuilds the field list, updateFormStatus renders the field
 * at currentPosition, and nextClicked or backClicked save the entered value through
 * VisitorDataWorkflowSingeltonPref before moving the index, handing off to the workflow's next or
 * previous component past either end. Dates are shown in the front-desk country's date format but
 * saved as millisecond timestamp strings. When the license reader setting is active, a camera
 * source feeds barcodes to onBarcodeDetected, which calls loadVisitorByLicense on the server
 * manager; visitorByLicenseFound then either jumps ahead or fills both name fields by pressing
 * Next on the visitor's behalf.
 */
package com.dalnovex.visitme.android.checkinterminal.visit;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.widget.TextViewCompat;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.text.TextBlock;
import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.apphelper.AndroidBug5497Workaround;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.apphelper.EditTextSetInputType;
import com.dalnovex.visitme.android.checkinterminal.apphelper.EditTextValidator;
import com.dalnovex.visitme.android.checkinterminal.apphelper.HeaderBuilder;
import com.dalnovex.visitme.android.checkinterminal.apphelper.PermissionRequestor;
import com.dalnovex.visitme.android.checkinterminal.apphelper.cache.CountryCache;
import com.dalnovex.visitme.android.checkinterminal.apphelper.cache.TranslateCache;
import com.dalnovex.visitme.android.checkinterminal.components.ComponentType;
import com.dalnovex.visitme.android.checkinterminal.components.PhoneNumerSpinnerAdapter;
import com.dalnovex.visitme.android.checkinterminal.fontawsome.FontCache;
import com.dalnovex.visitme.android.checkinterminal.models.Country;
import com.dalnovex.visitme.android.checkinterminal.models.EntityField;
import com.dalnovex.visitme.android.checkinterminal.models.FrontDeskTerminalSettings;
import com.dalnovex.visitme.android.checkinterminal.multireader.GraphicOverlay;
import com.dalnovex.visitme.android.checkinterminal.multireader.DalnovexMultiDetector;
import com.dalnovex.visitme.android.checkinterminal.multireader.barcode.BarcodeGraphicTracker;
import com.dalnovex.visitme.android.checkinterminal.multireader.camera.CameraSource;
import com.dalnovex.visitme.android.checkinterminal.multireader.camera.CameraSourcePreview;
import com.dalnovex.visitme.android.checkinterminal.multireader.ocr.OcrGraphicTracker;
import com.dalnovex.visitme.android.checkinterminal.services.ServerException;
import com.dalnovex.visitme.android.checkinterminal.services.ServerManager;
import com.dalnovex.visitme.android.checkinterminal.workflow.VisitorDataWorkflowSingeltonPref;
import com.dalnovex.visitme.android.checkinterminal.workflow.VisitorWorkflowSingelton;
import com.dalnovex.visitme.android.checkinterminal.workflow.WorkflowActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives barcode and OCR callbacks from the camera trackers; only barcode detections lead to any
 * action here.
 */
public class VisitVisitorDataActivity extends WorkflowActivity implements BarcodeGraphicTracker.BarcodeUpdateListener, OcrGraphicTracker.OcrUpdateListenere {
    /** the current field position */
    private int currentPosition = 0;
    /** all fields that the visitor will set */
    private List<EntityField> visitorFields = new ArrayList<EntityField>();
    /** cache last check click */
    private long mLastClickTime = 0;
    /** cache last license check */
    private long mLastLicenseTime = 0;
    /** the main data set by the visitor */
    private JSONObject visitor;
    /** adapter that holds all phone country codes */
    private PhoneNumerSpinnerAdapter spinnerPhoneCodesAdapter;
    /** spinner that holds all phone country codes */
    Spinner spinnerPhoneCodes;
    /** edit text field */
    EditText fieldValue;
    /** icon of country */
    private int[] images = {R.drawable.us};
    /** server manager for DB Operations */
    private ServerManager sManager;
    /** get an activity instance */
    private Activity activity;
    /** the camera preview for the driver license reader */
    private CameraSourcePreview mPreview;
    /** overlay of the camera preview */
    private GraphicOverlay mGraphicOverlay;
    /** the camera source for reading the license */
    private CameraSource mCameraSource;
    /** the data picker dialog */
    DatePickerDialog picker;

    /**
     * Only the layout and the themed colors are set up here; view wiring happens in onResume,
     * because onPause drops the camera views and server manager that initVariables recreates.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.visit_visitor_data);
        transFormComponents();
    }

    /** translate all text views and hints */
    private void transFormComponents() {
        // Registers this screen's class name as the current UI before the theme colors are
        // applied.
        ApplicationSingelton.getInstance().setCurrentUI(this.getClass().getSimpleName(), getApplicationContext());

        // Each call pairs a view id with a theme key and a component type, so the front desk's
        // colors reach the three buttons, the input, the background and the labels.
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btn_visit_visitor_data_cancel, "btnCancel", ComponentType.BUTTON_CANCEL);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btn_visit_visitor_data_back, "btnBack", ComponentType.BUTTON_BACK);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btn_visit_visitor_data_next, "btnNext", ComponentType.BUTTON_NEXT);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.et_visitor_data_field_value, "editText", ComponentType.EDIT_TEXT);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.background, "background", ComponentType.BACKGROUND);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.visit_visitor_data_is_mandatory, "lblMandatory", ComponentType.TEXT_VIEW);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.visit_visitor_data_current_position, "visit_visitor_data_current_position", ComponentType.TEXT_VIEW);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.visit_visitor_data_field_text, "visit_visitor_data_field_text", ComponentType.TEXT_VIEW);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.txtVisitVisitorDataTitle, "lblVisitorData", ComponentType.TEXT_VIEW_TOP);
    }

    /** initial class variables */
    private void initVariables() {
        // Runs on every onResume, so the ServerManager and the preview reference that onPause set
        // to null are built again here.
        sManager = new ServerManager(this);
        activity = this;

        this.mPreview = (CameraSourcePreview) findViewById(R.id.prev_driver_license);
        mGraphicOverlay = (GraphicOverlay)findViewById(R.id.graphicOverlayDriverLicense);

        spinnerPhoneCodes = (Spinner)findViewById(R.id.spinner_visitor_data_phone_country);
        // The spinner adapter is rebuilt on each resume from the cached phone-code countries, with
        // the images array as its icons.
        Country[] phoneCodesArray = CountryCache.getInstance().getAllPhoneCodesLabelArray();

        spinnerPhoneCodesAdapter = new PhoneNumerSpinnerAdapter(VisitVisitorDataActivity.this, phoneCodesArray, images);
        spinnerPhoneCodes.setAdapter(spinnerPhoneCodesAdapter);

        // fieldValue is never reset to null, so this check keeps a second resume from stacking
        // another TextWatcher on the same field.
        if(fieldValue == null) {
            fieldValue = (EditText) findViewById(R.id.et_visitor_data_field_value);
            fieldValue.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Every keystroke restarts the countdown timer, so typing counts as activity.
                    restartCountDownTimerSomebodyThere();
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
        }

        // setOnClickListener replaces the earlier listener, so re-running this on each resume
        // leaves exactly one date-picker listener.
        fieldValue.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                EntityField currentFieldData = visitorFields.get(currentPosition);
                // Taps only open a picker when the current field's type is "date"; other field
                // types keep normal text editing.
                if(!currentFieldData.getFieldType().equals("date")) {
                    return;
                }

                Country country = ApplicationSingelton.getInstance().getFrontDesk(getApplicationContext()).getCountry();
                SimpleDateFormat toUser = country.getDateSimpleDateFormat();
                // The field text is parsed with the same country format that updateFormStatus uses
                // to display stored dates, so the picker opens on the shown date.
                String fieldValueText = fieldValue.getText().toString();

                Date date = null;
                // An empty field or an unparseable text leaves date null, and the calendar below
                // then stays at the current date.
                if(!TextUtils.isEmpty(fieldValueText)) {

                    try {
                        date = toUser.parse(fieldValueText);
                    } catch (ParseException e) {
                    }
                }

                Calendar cldr = Calendar.getInstance();
                if(date != null) {
                    cldr.setTime(date);
                }

                int day = cldr.get(Calendar.DAY_OF_MONTH);
                // Calendar months are zero-based, which is also what DatePickerDialog takes, so
                // the value passes through unchanged.
                int month = cldr.get(Calendar.MONTH);
                int year = cldr.get(Calendar.YEAR);
                // date picker dialog
                picker = new DatePickerDialog(VisitVisitorDataActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(year, monthOfYear, dayOfMonth);
                                calendar.set(Calendar.HOUR, 0);calendar.set(Calendar.MINUTE, 0);calendar.set(Calendar.SECOND, 0);

                                // The chosen date is written back as text in the country format;
                                // nextClicked or backClicked later turn that text into a
                                // timestamp.
                                String dateString = toUser.format(new Date(calendar.getTimeInMillis()));

                                fieldValue.setText(dateString);
                            }
                        }, year, month, day);
                // Shows the spinner-style controls of the picker where the platform supports them.
                picker.getDatePicker().setSpinnersShown(true);
                picker.show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        //hide bar
        hideToolbar();

        HeaderBuilder.buildHeader(this);

        AndroidBug5497Workaround.getInstance().assistActivity(this);

        // initVariables must come first, since the spinner adapter it builds is used right below
        // and updateFormStatus needs fieldValue and the spinner.
        initVariables();

        Country country = ApplicationSingelton.getInstance().getFrontDesk(getApplicationContext()).getCountry();
        // The default phone-code choice is the front-desk country's code; updateFormStatus may
        // then switch it to a code saved for the current phone field.
        int position = spinnerPhoneCodesAdapter.getPosition(country.getPhoneCodeKey());
        spinnerPhoneCodes.setSelection(position);

        // Restarts the form at the first field on every resume; values typed before are restored
        // from the saved visitor fields when each field is shown.
        startCollectionVisitorData();

        //hide bar
        hideToolbar();

        if(ApplicationSingelton.getInstance().getDriverLicenseReaderSettings(getApplicationContext()).isActive()) {

            // show Relative layout (is the space between header and here)
            RelativeLayout rlTopBorder = (RelativeLayout)findViewById(R.id.relativeLayoutTop);
            // The top spacer is shown only while the license reader is active and collapsed
            // otherwise.
            rlTopBorder.setVisibility(View.VISIBLE);

            if(!ApplicationSingelton.getInstance().getDriverLicenseReaderSettings(getApplicationContext()).isShowCameraPreview()){
                LinearLayout llLicenseSection = (LinearLayout)findViewById(R.id.visit_visitor_data_license_section);
                // Without preview, the license section is shrunk to one pixel by one instead of
                // being hidden, while the camera is still started below.
                llLicenseSection.setLayoutParams(new RelativeLayout.LayoutParams(1, 1));
            }

            int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            // A camera source is created only once the CAMERA permission is granted; otherwise the
            // permission is requested and no source is created on this pass.
            if (rc == PackageManager.PERMISSION_GRANTED) {
                mCameraSource = DalnovexMultiDetector.createCameraSourceLicenseReader(this, mGraphicOverlay);
            } else {
                PermissionRequestor.requestCameraPermission(this);
            }
            DalnovexMultiDetector.startCameraSource(this, mCameraSource, mGraphicOverlay, mPreview);
        } else {
            // reader not active / collapse area
            RelativeLayout rlTopBorder = (RelativeLayout)findViewById(R.id.relativeLayoutTop);
            // With the reader inactive both the spacer and the license section are set to GONE, so
            // no camera is started.
            rlTopBorder.setVisibility(View.GONE);
            
            // collapse preview and information
            LinearLayout llLicenseSection = (LinearLayout)findViewById(R.id.visit_visitor_data_license_section);
            llLicenseSection.setVisibility(View.GONE);
        }

        // Starts the countdown fresh once the screen is fully set up.
        restartCountDownTimerSomebodyThere();
    }

    @Override
    protected void onPause() {
        super.onPause();
        //hide bar
        hideToolbar();

        if(sManager != null) {
            // Drops the server manager; initVariables creates a new one on the next resume.
            sManager = null;
        }

        if (mPreview != null) {
            // A NullPointerException from release is swallowed so that stop and the nulling below
            // still run.
            try {
                mPreview.release();
            } catch (NullPointerException e) {
            }
            mPreview.stop();
            // Setting these to null makes onResume build the preview reference and camera source
            // again.
            mPreview = null;
        }
        // Same teardown for the camera source, which is null whenever permission was missing at
        // the last resume.
        if (mCameraSource != null) {
            try {
                mCameraSource.release();
            } catch (NullPointerException e) {
            }
            mCameraSource.stop();
            mCameraSource = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPreview != null) {
            try {
                mPreview.release();
            } catch (NullPointerException e) {
            }
            mPreview.stop();
            mPreview = null;
        }
        if (mCameraSource != null) {
            try {
                mCameraSource.release();
            } catch (NullPointerException e) {
            }
            mCameraSource.stop();
            mCameraSource = null;
        }

        // On destroy the inherited countdown timer is cancelled too, which onPause leaves running.
        if (countDownTimerSomeBodyThere != null) {
            countDownTimerSomeBodyThere.cancel();
            countDownTimerSomeBodyThere = null;
        }
    }

    /**
     * @param view The header button or check box were clicked.
     */
    public void onButtonClick(View view) {
        //get the button id
        switch (view.getId()) {
            case R.id.btn_visit_visitor_data_cancel:
                // Cancel stops the countdown instead of restarting it before the confirmation
                // dialog opens.
                stopCountDownTimerSomebodyThere();
                showCancelDialogBox();
                break;
            case R.id.btn_visit_visitor_data_next:
                // mis-clicking prevention, using threshold of 1/2 second
                if (SystemClock.elapsedRealtime() - mLastClickTime < 500){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                restartCountDownTimerSomebodyThere();
                // The timer is restarted before the step runs, so a press counts as activity even
                // if validation then blocks it.
                nextClicked();
                break;
            case R.id.btn_visit_visitor_data_back:
                // mis-clicking prevention, using threshold of 1/2 second
                if (SystemClock.elapsedRealtime() - mLastClickTime < 500){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                restartCountDownTimerSomebodyThere();
                backClicked();
                break;
            default:
                break;
        }
    }

    /** get number of visitor fields */
    private int getMaxVisitorFieldsCount() {
        int maxCount = visitorFields.size();
        return maxCount;
    }

    /** collect the fields the visitor has to fill */
    private void startCollectionVisitorData() {
        // currentPosition goes back to 0 and the list is rebuilt, so each resume starts from the
        // first name.
        currentPosition = 0;
        visitorFields = null;
        visitorFields = new ArrayList<EntityField>();

        // -------------------------------------------------
        // first name
        EntityField firstNameField = new EntityField();
        firstNameField.setInternalName("first_name");
        firstNameField.setApiKey("visitor_first_name");
        // The key name built from the API key and type is later used as the translation key for
        // the field's label.
        firstNameField.setKeyName(firstNameField.getApiKey(), "string");

        firstNameField.setFieldName("first name");
        firstNameField.setCustom(false);
        firstNameField.setEntityType("visitor");
        firstNameField.setMaxFieldLength(255);
        firstNameField.setFieldType("string");
        // Both name fields are required and limited to 255 characters.
        firstNameField.setRequired(true);

        EntityField lastNameField = new EntityField();
        lastNameField.setInternalName("last_name");
        lastNameField.setApiKey("visitor_last_name");
        lastNameField.setKeyName(lastNameField.getApiKey(), "string");

        lastNameField.setFieldName("last name");
        lastNameField.setCustom(false);
        lastNameField.setEntityType("visitor");
        lastNameField.setMaxFieldLength(255);
        lastNameField.setFieldType("string");
        lastNameField.setRequired(true);

        // The names always sit at index 0 and 1; the license checks that test currentPosition <= 1
        // rely on this order.
        visitorFields.add(firstNameField);
        visitorFields.add(lastNameField);

        // With no terminal settings, or an empty additional list, the form has just the two name
        // fields.
        FrontDeskTerminalSettings frontDeskTerminalSettings = ApplicationSingelton.getInstance().getFrontDesk(this).getFrontDeskTerminalSettings();
        if(frontDeskTerminalSettings != null) {
            List<EntityField> additionalTerminalFields = frontDeskTerminalSettings.getAdditionalTerminalFields();
            if(additionalTerminalFields != null && additionalTerminalFields.size() > 0) {
                for(int additionalFieldsCounter=0; additionalFieldsCounter < additionalTerminalFields.size();additionalFieldsCounter++) {
                    EntityField additionalField = additionalTerminalFields.get(additionalFieldsCounter);
                    // The key name is set on the settings' own field objects before they are
                    // added, so the translation lookup has a key for custom fields.
                    additionalField.setKeyName(additionalField.getApiKey(), additionalField.getFieldType());
                    visitorFields.add(additionalField);
                }
            }
        }

        // Renders the first field right away.
        updateFormStatus();
    }

    /** shows the current field status */
    private void updateFormStatus() {
        // The list always holds the two name fields, so index 0 exists when the form starts.
        EntityField currentFieldData = visitorFields.get(currentPosition);
        TextView visit_visitor_data_current_position = (TextView)findViewById(R.id.visit_visitor_data_current_position);
        // Example: the third of five fields has currentPosition 2 and shows "3/5".
        visit_visitor_data_current_position.setText((currentPosition + 1) + "/" + getMaxVisitorFieldsCount());

        TextView visit_visitor_data_is_mandatory = (TextView)findViewById(R.id.visit_visitor_data_is_mandatory);
        TextViewCompat.setTextAppearance(visit_visitor_data_is_mandatory, R.style.DalnovexTextViewTopQuestion);

        String font = ApplicationSingelton.getInstance().getFrontDesk(getApplicationContext()).getFrontDeskTerminalSettings().getFont();
        String fontColor = ApplicationSingelton.getInstance().getFrontDesk(getApplicationContext()).getFrontDeskTerminalSettings().getFontColor();
        // Color.parseColor throws IllegalArgumentException if the stored font color string cannot
        // be parsed.
        visit_visitor_data_is_mandatory.setTextColor(Color.parseColor(fontColor));

        String fieldRequiredOrOptionalText = "";
        if(currentFieldData.getRequired()) {
            // A translated "lblMandatory" gets " *" appended; if the translation is empty a
            // built-in English text is shown.
            fieldRequiredOrOptionalText = TranslateCache.getInstance().get("lblMandatory");
            if(!TextUtils.isEmpty(fieldRequiredOrOptionalText)) {
                fieldRequiredOrOptionalText += " *";
                visit_visitor_data_is_mandatory.setText(fieldRequiredOrOptionalText);
            } else {
                fieldRequiredOrOptionalText = "mandatoryVsOptionalText field *";
                visit_visitor_data_is_mandatory.setText(fieldRequiredOrOptionalText);
                fieldRequiredOrOptionalText = "mandatory field *";
            }
            if(!TextUtils.isEmpty(font)) {
                // Required fields get the front-desk font in bold and optional ones the same font
                // in normal weight, only when a font is set.
                visit_visitor_data_is_mandatory.setTypeface(FontCache.get(getApplicationContext(), font), Typeface.BOLD);
            }
        } else {
            // Optional fields show the translated "lblOptional", or "optional field" when no
            // translation exists.
            fieldRequiredOrOptionalText = TranslateCache.getInstance().get("lblOptional");
            if(!TextUtils.isEmpty(fieldRequiredOrOptionalText)) {
                visit_visitor_data_is_mandatory.setText(fieldRequiredOrOptionalText);
            } else {
                fieldRequiredOrOptionalText = "optional field";
                visit_visitor_data_is_mandatory.setText(fieldRequiredOrOptionalText);
            }
            if(!TextUtils.isEmpty(font)) {
                visit_visitor_data_is_mandatory.setTypeface(FontCache.get(getApplicationContext(), font), Typeface.NORMAL);
            }
        }
        
        TextView visit_visitor_data_field_text = (TextView)findViewById(R.id.visit_visitor_data_field_text);
        // The main label uses the field's key name as translation key; the label above the input
        // uses the "ET"-prefixed key and falls back to the field name.
        String label = TranslateCache.getInstance().get(currentFieldData.getKeyName());
        String labelEntityTypeField = TranslateCache.getInstance().get("ET" + currentFieldData.getKeyName());
        if(TextUtils.isEmpty(labelEntityTypeField)) {
            labelEntityTypeField = currentFieldData.getFieldName();
        }
        visit_visitor_data_field_text.setText(label);

        String value = "";
        if(fieldValue == null) {
            fieldValue = (EditText) findViewById(R.id.et_visitor_data_field_value);
        }


        TextView tvEditTextLabel = (TextView) findViewById(R.id.txtEditTextTopLabel);
        tvEditTextLabel.setTextColor(Color.parseColor(fontColor));
        if(currentFieldData.getRequired()) {
            // Required fields get "*" right after the label; optional ones get the optional text
            // in parentheses, e.g. "Company (optional field)".
            tvEditTextLabel.setText(labelEntityTypeField + "*");
        } else {
            tvEditTextLabel.setText(labelEntityTypeField + (!TextUtils.isEmpty(fieldRequiredOrOptionalText) ? " (" + fieldRequiredOrOptionalText + ")" : ""));
        }

        // now fill current data
        value = VisitorDataWorkflowSingeltonPref.getInstance().getVisitorField(getApplicationContext(), currentFieldData.getApiKey());

        // The saved value for this field's API key is loaded above; the type branches below may
        // replace it for display.
        DatePicker datePicker = (DatePicker)findViewById(R.id.datePicker);
        if(currentFieldData.getFieldType().equals("phone")) {
            datePicker.setVisibility(View.GONE);
            fieldValue.setVisibility(View.VISIBLE);
            // The country spinner is shown only when at least one phone code is cached.
            if(CountryCache.getInstance().sizePhoneCodes() >= 1) {
                spinnerPhoneCodes.setVisibility(View.VISIBLE);
                spinnerPhoneCodes.getBackground().setColorFilter(Color.parseColor(fontColor), PorterDuff.Mode.SRC_ATOP);

                // A phone number's country is saved under the field's API key plus
                // "_country_code", as written by nextClicked and backClicked.
                String countryCode = VisitorDataWorkflowSingeltonPref.getInstance().getVisitorField(getApplicationContext(), currentFieldData.getApiKey() + "_country_code");
                if(!TextUtils.isEmpty(countryCode)) {
                    CountryCache.getInstance().getPhoneCode(countryCode);

                    int position = spinnerPhoneCodesAdapter.getPosition(countryCode);
                    spinnerPhoneCodes.setSelection(position);
                }
            }
        } else if(currentFieldData.getFieldType().equals("date")) {
            Country country = ApplicationSingelton.getInstance().getFrontDesk(getApplicationContext()).getCountry();
            SimpleDateFormat dateFormat = country.getDateSimpleDateFormat();

            // For date fields the saved value is a millisecond timestamp, so it is turned back
            // into the country's date text here.
            fieldValue.setVisibility(View.VISIBLE);

            String timeStampValueEnd = VisitorDataWorkflowSingeltonPref.getInstance().getVisitorField(getApplicationContext(), currentFieldData.getApiKey());
            if(!TextUtils.isEmpty(timeStampValueEnd)) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(Long.valueOf(timeStampValueEnd));
                value = dateFormat.format(cal.getTime());
            } else {
                Calendar cal = Calendar.getInstance();
                // With nothing saved, the field is prefilled with January 1, 2020; month 0 is
                // January.
                cal.set(2020, 0, 01);
                cal.set(Calendar.HOUR, 0);cal.set(Calendar.MINUTE, 0);cal.set(Calendar.SECOND, 0);

                value = dateFormat.format(cal.getTime());
            }
        } else {
            datePicker.setVisibility(View.GONE);
            spinnerPhoneCodes.setVisibility(View.GONE);

            fieldValue.setVisibility(View.VISIBLE);
        }

        // Nothing is written when the value is empty; Next and Back already clear the field before
        // this runs.
        if(!TextUtils.isEmpty(value)) {
            fieldValue.setText(value);
            // Moves the cursor to the end of the restored text.
            fieldValue.setSelection(fieldValue.getText().length());
        }

        // The keyboard type follows the field definition.
        EditTextSetInputType.setInputType(this, fieldValue, currentFieldData);

        // After a license scan, the two name fields are locked and tinted white; all later fields
        // stay editable.
        if(currentPosition <= 1 && VisitorWorkflowSingelton.getInstance().getLicenseWasScanned(getApplicationContext())) {
            fieldValue.setEnabled(false);
            // The theme is applied again before the white tint, so the tint is what remains.
            ApplicationSingelton.getInstance().changeThemeColor(this, R.id.et_visitor_data_field_value, "editText", ComponentType.EDIT_TEXT);
            fieldValue.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FFFFFF")));
        } else {
            fieldValue.setEnabled(true);
            ApplicationSingelton.getInstance().changeThemeColor(this, R.id.et_visitor_data_field_value, "editText", ComponentType.EDIT_TEXT);
        }
    }

    /** store the current field and show the next one, or continue the workflow after the last one */
    private void nextClicked() {
        if(fieldValue == null) {
            fieldValue = (EditText) findViewById(R.id.et_visitor_data_field_value);
        }

        // The current field is stored only while the index is inside the list.
        if(currentPosition < visitorFields.size()) {
            EntityField currentFieldData = visitorFields.get(currentPosition);
            String fieldValueText = fieldValue.getText().toString().trim();
            // General field validation runs first for every type; a failure keeps the visitor on
            // this field.
            if(!EditTextValidator.validateEditTextField(VisitVisitorDataActivity.this, fieldValue, currentFieldData)) {
                return;
            }

            // Phone numbers are also checked against the country picked in the spinner when phone
            // codes exist.
            if(currentFieldData.getFieldType().equals("phone") &&
                    CountryCache.getInstance().sizePhoneCodes() >= 1) {
                Country selectedCountryForPhone = (Country) spinnerPhoneCodes.getSelectedItem();

                if(!EditTextValidator.validatePhone(fieldValue, VisitVisitorDataActivity.this, selectedCountryForPhone, currentFieldData)) {
                    return;
                }

                // The country code is saved only when a number was entered.
                if(!TextUtils.isEmpty(fieldValue.getText().toString())) {
                    VisitorDataWorkflowSingeltonPref.getInstance().setVisitorField(getApplicationContext(), currentFieldData.getApiKey() + "_country_code", selectedCountryForPhone.getPhoneCodeKey());
                }
            } else if(currentFieldData.getFieldType().equals("date")) {
                // Date text is parsed with the country format into a UTC calendar and saved as
                // epoch milliseconds.
                TimeZone tz = TimeZone.getTimeZone("UTC");
                Country country = ApplicationSingelton.getInstance().getFrontDesk(getApplicationContext()).getCountry();
                SimpleDateFormat dateFormat = country.getDateSimpleDateFormat();

                String tmpDateAsStrTime = fieldValue.getText().toString();
                if(!TextUtils.isEmpty(tmpDateAsStrTime)) {
                    Date dateEnd = null;
                    try {
                        dateEnd = dateFormat.parse(tmpDateAsStrTime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    Calendar cal = Calendar.getInstance(tz);
                    // A parse failure leaves the calendar at the current time, so today's date is
                    // stored instead.
                    if(dateEnd != null) {
                        cal.setTime(dateEnd);
                    }
                    cal.set(Calendar.HOUR, 0);cal.set(Calendar.MINUTE, 0);cal.set(Calendar.SECOND, 0);

                    fieldValueText = String.valueOf(cal.getTimeInMillis());
                }
            } else if(!EditTextValidator.validateEditTextField(VisitVisitorDataActivity.this, fieldValue, currentFieldData)) {
                return;
            }

            // Stores the trimmed text, or the timestamp for dates, under the field's API key, then
            // clears the input so updateFormStatus can load the next field's value.
            VisitorDataWorkflowSingeltonPref.getInstance().setVisitorField(getApplicationContext(), currentFieldData.getApiKey(), fieldValueText);
            fieldValue.setText("");

            currentPosition++;
        }

        // Past the last field the workflow supplies the next screen's intent; otherwise the next
        // field is shown and the keyboard requested.
        if(currentPosition < visitorFields.size()) {
            // show next question
            updateFormStatus();
            // set focus on value
            fieldValue.requestFocus();
            InputMethodManager keyboard = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            // Flag 1 is InputMethodManager.SHOW_IMPLICIT.
            keyboard.showSoftInput(fieldValue, 1);

        } else {
            // start next activity
            Intent intent = VisitorWorkflowSingelton.getInstance().nextWorkflowComponent(this);
            startActivity(intent);
        }

        Button btnNext = (Button)findViewById(R.id.btn_visit_visitor_data_next);
        Button btnPrev = (Button)findViewById(R.id.btn_visit_visitor_data_back);

        // Back is hidden only on the first field; Next is always visible.
        if(currentPosition > 0) {
            btnNext.setVisibility(View.VISIBLE);
            btnPrev.setVisibility(View.VISIBLE);
        } else {
            btnNext.setVisibility(View.VISIBLE);
            btnPrev.setVisibility(View.GONE);
        }
    }

    /** go a step back for the visitor */
    private void backClicked() {
        if(fieldValue == null) {
            fieldValue = (EditText) findViewById(R.id.et_visitor_data_field_value);
        }

        // The field is read before the index drops, so the value on screen is saved to the field
        // being left, not to the one shown next.
        EntityField currentFieldData = visitorFields.get(currentPosition);

        // Going back from the first field makes the index -1, which triggers the previous workflow
        // component below.
        currentPosition--;
        //go back
        if(currentPosition >= 0) {
            String fieldValueText = fieldValue.getText().toString();

            if(currentFieldData.getFieldType().equals("phone") &&
                    CountryCache.getInstance().sizePhoneCodes() >= 1) {
                Country selectedCountryForPhone = (Country) spinnerPhoneCodes.getSelectedItem();
                // Unlike Next, an invalid phone number does not block going back; it is cleared
                // and an empty value saved.
                if(!TextUtils.isEmpty(fieldValueText) && !EditTextValidator.validatePhone(fieldValue, VisitVisitorDataActivity.this, selectedCountryForPhone, currentFieldData)) {
                    fieldValueText = "";
                    fieldValue.setText(fieldValueText);
                }

                // The selected country code is saved whenever one is selected, even when the
                // number is empty.
                if(selectedCountryForPhone != null && !TextUtils.isEmpty(selectedCountryForPhone.getPhoneCodeKey())) {
                    VisitorDataWorkflowSingeltonPref.getInstance().setVisitorField(getApplicationContext(), currentFieldData.getApiKey() + "_country_code", selectedCountryForPhone.getPhoneCodeKey());
                }
            }

            // Date text gets the same UTC timestamp conversion as in nextClicked, with a parse
            // failure giving the current date.
            if(currentFieldData.getFieldType().equals("date")) {
                TimeZone tz = TimeZone.getTimeZone("UTC");
                Country country = ApplicationSingelton.getInstance().getFrontDesk(getApplicationContext()).getCountry();
                SimpleDateFormat dateFormat = country.getDateSimpleDateFormat();

                String tmpDateAsStrTime = fieldValue.getText().toString();
                if(!TextUtils.isEmpty(tmpDateAsStrTime)) {
                    Date dateEnd = null;
                    try {
                        dateEnd = dateFormat.parse(tmpDateAsStrTime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    Calendar cal = Calendar.getInstance(tz);
                    if(dateEnd != null) {
                        cal.setTime(dateEnd);
                    }
                    cal.set(Calendar.HOUR, 0);cal.set(Calendar.MINUTE, 0);cal.set(Calendar.SECOND, 0);

                    fieldValueText = String.valueOf(cal.getTimeInMillis());
                }
            }

            // Saves without the general validation that Next applies, so partial input is kept for
            // when the visitor returns.
            VisitorDataWorkflowSingeltonPref.getInstance().setVisitorField(getApplicationContext(), currentFieldData.getApiKey(), fieldValueText);
            fieldValue.setText("");
            // Clears any validation error left on the field before the earlier field is shown.
            fieldValue.setError(null);

            updateFormStatus();
            // set focus on value
            fieldValue.requestFocus();
            InputMethodManager keyboard = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            keyboard.showSoftInput(fieldValue, 1);
        }

        if(currentPosition < 0) {
            // start previous activity
            Intent intent = VisitorWorkflowSingelton.getInstance().backWorkflowComponent(this);
            // Asks the workflow for the previous component's intent and starts it.
            startActivity(intent);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
                // Enter acts as Next, but skips the 500 ms click guard and the timer restart of
                // the button path.
                nextClicked();
                handled = true;
                break;
            default:
                // All other keys fall through to the default handling.
                handled = super.onKeyUp(keyCode, event);
                break;
        }

        return handled;
    }

    @Override
    public void onBarcodeDetected(Barcode barcode) {
        // Scans count only on the two name fields, with the reader active and the workflow not in
        // edit mode.
        if (!(this.currentPosition <= 1 && ApplicationSingelton.getInstance().getDriverLicenseReaderSettings(getApplicationContext()).isActive())
                || VisitorWorkflowSingelton.getInstance().getEditMode(getApplicationContext())) {
            return;
        }

        // repeated scan prevention, using threshold of 3000 ms
        if (SystemClock.elapsedRealtime() - mLastLicenseTime < 3000){
            return;
        }
        // The stamp is set before decoding, so a barcode that is not a license also starts the
        // 3000 ms window.
        mLastLicenseTime = SystemClock.elapsedRealtime();

        final Barcode.DriverLicense value = DalnovexMultiDetector.onBarcodeDetectedDriverLicense(barcode);
        // A lookup is started only for a decoded license and only while the server manager is not
        // processing another request.
        if(value != null && !sManager.isProcessing()) {
            // The request is posted to the UI thread; a ServerException is only printed.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        sManager.loadVisitorByLicense(value, "Analysing provided license");
                    } catch (ServerException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /** disable the back button */
    @Override
    public void onBackPressed() {}

    /** handles the visitor data loaded for a scanned license */
    public void visitorByLicenseFound(JSONObject visitor) {
        try {
            // The scan flag is set first so that updateFormStatus, run inside nextClicked, locks
            // the name fields once they are filled.
            VisitorWorkflowSingelton.getInstance().setLicenseWasScanned(getApplicationContext(), true);

            // A non-null "visitorId" means a known visitor, so the remaining fields are skipped
            // and the next workflow component starts.
            if(visitor != null && visitor.has("visitorId") && !visitor.isNull("visitorId")) {
                // start next activity
                Intent intent = VisitorWorkflowSingelton.getInstance().nextWorkflowComponent(this);
                startActivity(intent);
            } else {
                // prevents nullpointer
                if(fieldValue == null) {
                    fieldValue = (EditText) findViewById(R.id.et_visitor_data_field_value);
                }

                // Fills first and last name in turn, each followed by nextClicked, which
                // validates, stores the value and moves on one field.
                String firstname = visitor.getString("firstname");
                fieldValue.setText(firstname);
                nextClicked();

                String lastname = visitor.getString("lastname");
                fieldValue.setText(lastname);
                nextClicked();
            }
        } catch (JSONException e) {
            // A missing "firstname" or "lastname" key throws JSONException, which is printed and
            // stops the filling where it occurred.
            e.printStackTrace();
        }
    }

    @Override
    public void onOcrDetected(TextBlock ocr) {

    }
    
}
