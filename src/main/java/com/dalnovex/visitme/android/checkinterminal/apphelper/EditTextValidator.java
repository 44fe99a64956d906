/*
 * Checks text typed into EditText fields against an EntityField's required flag and field type,
 * and checks phone numbers with libphonenumber against the region code of a Country. The public
 * methods report a failure by putting a message on the EditText with setError and returning false.
 * A missing required value also turns a label red. Error texts come from TranslateCache, with an
 * English fallback when no translation is cached. Format checks use the regexes in Android's
 * Patterns.
 */
package com.dalnovex.visitme.android.checkinterminal.apphelper;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.apphelper.cache.TranslateCache;
import com.dalnovex.visitme.android.checkinterminal.models.Country;
import com.dalnovex.visitme.android.checkinterminal.models.EntityField;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

public class EditTextValidator {
    /**
     * Works on the trimmed text and runs the required check before the email check. The first
     * failing check throws an Exception carrying its message, and the catch block below turns that
     * message into the field error. For example, "   " in a required field trims to empty and gets
     * the required message. An empty optional email field passes, because validateEmail accepts
     * empty input.
     */
    public static boolean validateEditTextField(Activity activity,EditText editText,EntityField fieldUI){
        String value =editText.getText().toString().trim();
        try {

            // The label turned red is the single mandatory hint found by id in the activity, not a
            // label tied to this field.
            if (fieldUI.getRequired() && TextUtils.isEmpty(value)) {
                ((TextView) activity.findViewById(R.id.visit_visitor_data_is_mandatory)).setTextColor(ContextCompat.getColor(activity, R.color.RED));
                String errorString = TranslateCache.getInstance().get("errMsgFieldIsRequired", "This field is required");
                throw new Exception(errorString);
            }

            // Only fields whose type is exactly "email" are format-checked, and emptiness is left
            // to the required check above.
            if (fieldUI.getFieldType().equals("email") && !validateEmail(value)) {
                String errorString = TranslateCache.getInstance().get("errMsgValidEmail", "Please enter an email address e.g. example@domain.com");
                throw new Exception(errorString);
            }

            return true;

        } catch (Exception e) {
            // Every exception thrown in the try block ends here. Its message becomes the field
            // error and the method then returns false.
            editText.setError(e.getMessage());
        }
        return false;

    }
    /**
     * Returns true only when both arguments are non-null and the trimmed text is non-empty. Empty
     * text sets errorString on the field, and any Throwable is printed and yields false.
     */
    private boolean validateForNull(EditText editText, String errorString){
        boolean isValid = false;
        if(editText != null && errorString != null){
            try {
                if(TextUtils.isEmpty(editText.getText().toString().trim())){
                    editText.setError(errorString);

                }else{
                    isValid = true;
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        return isValid;
    }
    /**
     * Null or empty input counts as valid, since TextUtils.isEmpty is true for both. Otherwise the
     * whole string must match Patterns.EMAIL_ADDRESS.
     */
    private static boolean validateEmail(String emailIn) {
        if (!TextUtils.isEmpty(emailIn)) {
            return Patterns.EMAIL_ADDRESS.matcher(emailIn).matches();
        }
        return true;
    }

    /**
     * Returns the number in E.164 form ("+", country code, digits, no spaces) when it parses and
     * is valid for the country's region. Empty input, a parse failure or a number from another
     * region all return an empty string. Numbers typed without a leading "+" are read as national
     * numbers of that region.
     */
    private static String validatePhoneFormat(String phone, Activity activity, Country country) {
        if (!TextUtils.isEmpty(phone)) {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.createInstance(activity);
            String phoneNumberRegion = country.getCountryCode();
            try {
                Phonenumber.PhoneNumber phoneParsed = phoneUtil.parse(phone, phoneNumberRegion);
                if (phoneUtil.isValidNumberForRegion(phoneParsed, phoneNumberRegion)) {
                    //save the phone with this format
                    return phoneUtil.format(phoneParsed, PhoneNumberUtil.PhoneNumberFormat.E164);
                }else{
                    return "";
                }
            } catch (NumberParseException e) {
                e.printStackTrace();
                return "";
            }
        }else{
            return "";
        }
    }

    /**
     * Unlike the other validators this one does not trim, so whitespace-only text is not treated
     * as empty and goes on to parsing. Empty and optional passes. Empty and required gets the
     * phone-format message rather than the required message.
     */
    public static boolean validatePhone(EditText phoneNumber, Activity activity, Country country, EntityField field){
        String extractedTelephone = phoneNumber.getText().toString();
        String phoneFormatErrorMessage = TranslateCache.getInstance().get("errMsgValidPhoneNumber", "Please enter a valid phone number");

        if(!field.getRequired() && TextUtils.isEmpty(extractedTelephone)){
            return true;
        }

        if(field.getRequired() && TextUtils.isEmpty(extractedTelephone)){
            phoneNumber.setError(phoneFormatErrorMessage);
            return false;
        }

        // A new PhoneNumberUtil is created on every call, from the activity's context.
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.createInstance(activity);
        String phoneNumberRegion = country.getCountryCode();
        try {

            Phonenumber.PhoneNumber phoneParsed = phoneUtil.parse(extractedTelephone, phoneNumberRegion);
            // isValidNumberForRegion also rejects a number that is valid but belongs to another
            // country, such as one typed with a different "+" prefix.
            boolean isVaildPhoneNumber = phoneUtil.isValidNumberForRegion(phoneParsed, phoneNumberRegion);
            if(!isVaildPhoneNumber){
                phoneNumber.setError(phoneFormatErrorMessage);
            }
            return isVaildPhoneNumber;

        } catch (NumberParseException e) {
            // A parse failure sets the phone-format error on the field and returns false.
            e.printStackTrace();
            phoneNumber.setError(phoneFormatErrorMessage);
            return false;
        }
    }

    /**
     * Empty input returns false here, unlike validateEmail.
     */
    private static boolean validateUrl(String urlString) {
        if (!TextUtils.isEmpty(urlString)) {
            return Patterns.WEB_URL.matcher(urlString).matches();
        }
        return false;
    }

    /**
     * Empty input returns false. Otherwise the whole string must match Patterns.IP_ADDRESS.
     */
    private static boolean validateIpAddress(String ipString) {
        if (!TextUtils.isEmpty(ipString)) {
            return Patterns.IP_ADDRESS.matcher(ipString).matches();
        }
        return false;
    }

    /**
     * Same checks and error handling as validateEditTextField. The label turned red is found by
     * layout.findViewWithTag(fieldUI.getApiKey()), so each field marks its own tagged label
     * instead of the shared hint.
     */
    public static boolean validateEditTextFieldWithTag(Activity activity, LinearLayout layout,EditText editText,EntityField fieldUI){
        String value =editText.getText().toString().trim();
        try {

            if (fieldUI.getRequired() && TextUtils.isEmpty(value)) {
                ((TextView) layout.findViewWithTag(fieldUI.getApiKey())).setTextColor(ContextCompat.getColor(activity, R.color.RED));
                String errorString = TranslateCache.getInstance().get("errMsgFieldIsRequired", "This field is required");
                throw new Exception(errorString);
            }

            if (fieldUI.getFieldType().equals("email") && !validateEmail(value)) {
                String errorString = TranslateCache.getInstance().get("errMsgValidEmail", "Please enter an email address e.g. example@domain.com");
                throw new Exception(errorString);
            }

            return true;

        } catch (Exception e) {
            editText.setError(e.getMessage());
        }
        return false;

    }
}
