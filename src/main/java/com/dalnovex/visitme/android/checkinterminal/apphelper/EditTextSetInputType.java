/*
 * Sets an EditText's keyboard type from an entity field's type string, then attaches
 * AndroidBug5497Workaround to the given activity.
 */
package com.dalnovex.visitme.android.checkinterminal.apphelper;

import android.app.Activity;
import android.text.InputType;
import android.widget.EditText;

import com.dalnovex.visitme.android.checkinterminal.models.EntityField;

public class EditTextSetInputType {

    /**
     * "email", "number" and "phone" get matching input classes, and any other value gets
     * capitalized sentence text. The checks are exact and case-sensitive. Any exception, such as a
     * null field type, becomes the EditText's error message. assistActivity runs in both cases,
     * and it registers new layout listeners every time this method is called.
     */
    public static void setInputType(Activity activity, EditText editText, EntityField entityField) {
        try {
            if (entityField.getFieldType().equals("email")) {
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            }else if (entityField.getFieldType().equals("number")) {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            }else if (entityField.getFieldType().equals("phone")) {
                editText.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            }
            else {
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            }
        } catch (Exception e) {
            editText.setError(e.getMessage());
        }
        AndroidBug5497Workaround.getInstance().assistActivity(activity);
    }
}
