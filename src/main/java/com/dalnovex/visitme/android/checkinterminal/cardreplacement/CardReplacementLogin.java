/*
 * Runs a kiosk login screen where a host signs in before a card replacement, in one of two modes
 * read from the card dispenser authentication settings: email plus password, or email first and
 * then a six-character authentication code. onResume lays out the form for the current mode and
 * creates the ServerManager that onButtonClick uses to send the validated input.
 * changeToNextUiTmpPassword switches the form to the code-entry step, and changeToNextUiActivity
 * opens the next card replacement screen with a session id. Typing in any field restarts the
 * inherited inactivity timer, a server request stops it, and a ServerException restarts it.
 */
package com.dalnovex.visitme.android.checkinterminal.cardreplacement;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.apphelper.AndroidBug5497Workaround;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.apphelper.HeaderBuilder;
import com.dalnovex.visitme.android.checkinterminal.apphelper.cache.TranslateCache;
import com.dalnovex.visitme.android.checkinterminal.components.ComponentType;
import com.dalnovex.visitme.android.checkinterminal.services.ServerException;
import com.dalnovex.visitme.android.checkinterminal.services.ServerManager;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserSettings;
import com.dalnovex.visitme.android.checkinterminal.workflow.WorkflowActivity;

public class CardReplacementLogin extends WorkflowActivity {
    /**
     * Created anew in every onResume and cleared in onDestroy, so the button handlers always use
     * the instance from the latest resume.
     */
    private ServerManager sManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auth_host_auth);

        // Runs after setContentView because every findViewById and theming call inside needs the
        // inflated layout; it runs once per creation, not per resume.
        transFormComponents();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (sManager != null) {
            sManager = null;
        }

        // The inherited inactivity timer is cancelled here so it cannot fire after the activity is
        // gone.
        if (countDownTimerSomeBodyThere != null) {
            countDownTimerSomeBodyThere.cancel();
            countDownTimerSomeBodyThere = null;
        }
    }

    public void transFormComponents() {
        // Records this screen's simple class name as the current UI in the shared singleton before
        // the components are themed.
        ApplicationSingelton.getInstance().setCurrentUI(
                getClass().getSimpleName(), getApplicationContext());

        // Each call themes one view by id, a style key and a component type; both cancel buttons
        // pass the key "btnCancel" and the three input fields pass "editText", so they get the
        // same key.
        ApplicationSingelton.getInstance().changeThemeColor(CardReplacementLogin.this,
                R.id.btnVisitAreYouBackYes, "btnYes", ComponentType.BUTTON);

        ApplicationSingelton.getInstance().changeThemeColor(CardReplacementLogin.this,
                R.id.btnVisitAreYouBackNo, "btnNo", ComponentType.BUTTON);

        ApplicationSingelton.getInstance().changeThemeColor(CardReplacementLogin.this,
                R.id.btnCancel, "btnCancel", ComponentType.BUTTON_CANCEL);

        ApplicationSingelton.getInstance().changeThemeColor(CardReplacementLogin.this,
                R.id.btnCardReplacementLogin, "btnLogin", ComponentType.BUTTON_END);

        ApplicationSingelton.getInstance().changeThemeColor(CardReplacementLogin.this,
                R.id.btnCardReplacementLoginCancel, "btnCancel", ComponentType.BUTTON_BACK);

        ApplicationSingelton.getInstance().changeThemeColor(CardReplacementLogin.this,
                R.id.btnCardReplacementLoginTmpPassword, "btnLoginAuthCode", ComponentType.BUTTON_END);

        ApplicationSingelton.getInstance().changeThemeColor(CardReplacementLogin.this,
                R.id.txtCardReplacementAuthTitle, "txtCardReplacementAuthTitle", ComponentType.TEXT_VIEW_TOP);

        ApplicationSingelton.getInstance().changeThemeColor(CardReplacementLogin.this,
                R.id.et_welcome_section_host_email, "editText", ComponentType.EDIT_TEXT);

        ApplicationSingelton.getInstance().changeThemeColor(CardReplacementLogin.this,
                R.id.et_welcome_section_host_password, "editText", ComponentType.EDIT_TEXT);

        ApplicationSingelton.getInstance().changeThemeColor(CardReplacementLogin.this,
                R.id.et_welcome_section_host_tmp_password, "editText", ComponentType.EDIT_TEXT);

        ApplicationSingelton.getInstance().changeThemeColor(CardReplacementLogin.this,
                R.id.background, "background", ComponentType.BACKGROUND_IMAGE);

        ApplicationSingelton.getInstance().changeThemeColor(CardReplacementLogin.this,
                R.id.txtTextViewShowUserMessage, "txtTextViewShowUserMessage", ComponentType.TEXT_VIEW_TOP);


        ApplicationSingelton.getInstance().getFrontDesk(getApplicationContext())
                .getFrontDeskTerminalSettings().getFont();

        // Color.parseColor throws IllegalArgumentException for a string it cannot read, so this
        // setting must be a colour such as "#FF0000" for the three labels below to be set up.
        String fontColor = ApplicationSingelton.getInstance().getFrontDesk(getApplicationContext())
                .getFrontDeskTerminalSettings().getFontColor();


        //set the label above the email field
        String text = TranslateCache.getInstance().get(
                "txtEmailCardReplacement", "Email Address*");
        TextView labelText = (TextView) findViewById(R.id.txtEditTextTopLabel);
        labelText.setTextColor(Color.parseColor(fontColor));
        labelText.setText(text);

        //set the label above the password field
        text = TranslateCache.getInstance().get(
                "txtPasswordCardReplacement", "Password*");
        TextView labelText2 = (TextView) findViewById(R.id.txtEditTextTopLabelPassword);
        labelText2.setTextColor(Color.parseColor(fontColor));
        labelText2.setText(text);

        //set the label above the authentication code field
        text = TranslateCache.getInstance().get(
                "txtEditTextTopLabelTmpPassword", "Authentication Code*");
        TextView labelText3 = (TextView) findViewById(R.id.txtEditTextTopLabelTmpPassword);
        labelText3.setTextColor(Color.parseColor(fontColor));
        labelText3.setText(text);

        // Email keyboard variant with suggestions turned off.
        EditText editText = (EditText) findViewById(R.id.et_welcome_section_host_email);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // One watcher is shared by the email and password fields; any text change restarts the
        // inactivity timer. The code field gets its own watcher only in changeToNextUiTmpPassword.
        TextWatcher typing = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                restartCountDownTimerSomebodyThere();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        editText.addTextChangedListener(typing);

        editText = (EditText) findViewById(R.id.et_welcome_section_host_password);
        editText.addTextChangedListener(typing);
    }

    /**
     * Header, keyboard workaround and mode layout are applied again on every resume, so a settings
     * change is picked up when the screen comes back.
     */
    @Override
    public void onResume() {
        super.onResume();
        hideToolbar();
        HeaderBuilder.buildHeader(CardReplacementLogin.this);
        AndroidBug5497Workaround.getInstance().assistActivity(this);

        // Resize mode shrinks the layout when the soft keyboard opens instead of covering the
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        sManager = new ServerManager(CardReplacementLogin.this);

        // The same settings are read again in onButtonClick, so the mode shown here and the mode
        // used on submit come from separate reads.
        CardDispenserSettings cardDispenserSettings = ApplicationSingelton.getInstance().getCardDispenserHostAuthenticationSettings(getApplicationContext());

        RelativeLayout rl_auth_password_section = ((RelativeLayout) findViewById(R.id.rl_password_section));

        // temporary password mode asks only for the email first, the code follows in a second step
        if (cardDispenserSettings.getAuthType().toLowerCase().equals("tmp_password")) {
            // The match is case-insensitive, so "TMP_PASSWORD" also selects this mode; any other
            // value shows the password field and keeps the login label.
            rl_auth_password_section.setVisibility(View.GONE);
            ((Button) findViewById(R.id.btnCardReplacementLogin)).setText(TranslateCache.getInstance().get("btnNext", "Next"));
        } else {
            rl_auth_password_section.setVisibility(View.VISIBLE);
        }

        // Starts the inactivity timer as soon as the screen is shown, before any typing.
        restartCountDownTimerSomebodyThere();
    }

    /**
     * Dispatches on the id of the clicked view; a view whose id matches no case does nothing.
     */
    public void onButtonClick(View view) {
        switch (view.getId()) {
            case R.id.btnCardReplacementLogin:

                CardDispenserSettings cardDispenserSettings = ApplicationSingelton.getInstance().getCardDispenserHostAuthenticationSettings(getApplicationContext());

                // Code mode checks only the email and asks the server to create a temporary
                // password for it.
                if (cardDispenserSettings.getAuthType().toLowerCase().equals("tmp_password")) {
                    boolean isCorrect = true;

                    //validate the email address
                    EditText editText = (EditText) findViewById(R.id.et_welcome_section_host_email);
                    String error = TranslateCache.getInstance().get("errMsgFieldIsRequired", "This field is required");

                    if (TextUtils.isEmpty(editText.getText())) {
                        editText.setError(error);
                        isCorrect = false;
                    } else if (!android.util.Patterns.EMAIL_ADDRESS.matcher(editText.getText()).matches()) {
                        error = TranslateCache.getInstance().get("errMsgValidEmail", "Please enter an email address e.g. example@domain.com");
                        editText.setError(error);
                        isCorrect = false;
                    }

                    if (isCorrect) {
                        try {
                            // The timer is stopped before the request so the screen does not time
                            // out during it, and restarted in the catch so the idle timeout
                            // resumes after a failure.
                            stopCountDownTimerSomebodyThere();
                            sManager.userAuthenticationCreateTmpPassword(editText.getText().toString());
                        } catch (ServerException e) {
                            e.printStackTrace();
                            restartCountDownTimerSomebodyThere();
                        }
                    }
                } else {
                    // Password mode checks both fields on their own, so the email and password
                    // errors can show at the same time.
                    boolean isCorrect = true;
                    //validate the email address
                    EditText editText = (EditText) findViewById(R.id.et_welcome_section_host_email);

                    //validate the password validation
                    EditText editText2 = (EditText) findViewById(R.id.et_welcome_section_host_password);

                    String error = TranslateCache.getInstance().get("errMsgFieldIsRequired", "This field is required");

                    if (TextUtils.isEmpty(editText.getText())) {
                        editText.setError(error);
                        isCorrect = false;
                    } else if (!android.util.Patterns.EMAIL_ADDRESS.matcher(editText.getText()).matches()) {
                        editText.setError(TranslateCache.getInstance().get("errMsgValidEmail", "Please enter an email address e.g. example@domain.com"));
                        isCorrect = false;
                    }

                    // The password is only checked for being non-empty; its content is passed
                    // through unchanged.
                    if (TextUtils.isEmpty(editText2.getText())) {
                        editText2.setError(error);
                        isCorrect = false;
                    }

                    if (isCorrect) {
                        try {
                            stopCountDownTimerSomebodyThere();
                            sManager.userAuthenticationCardReplacement(editText.getText().toString(),
                                    editText2.getText().toString());
                        } catch (ServerException e) {
                            e.printStackTrace();
                            restartCountDownTimerSomebodyThere();
                        }
                    }
                }
                break;
            case R.id.btnCardReplacementLoginCancel:
            // Both cancel buttons lead to the same return-home action.
            case R.id.btnCancel:
                cancelClickedBackHome();
                break;

            case R.id.btnCardReplacementLoginTmpPassword:
                // An empty code gets a visible error, but a wrong length only clears isCorrect;
                // "12345" or "1234567" are rejected with no message, while "123456" is sent.
                boolean isCorrect = true;

                EditText editText = (EditText) findViewById(R.id.et_welcome_section_host_tmp_password);
                String error = TranslateCache.getInstance().get("errMsgFieldIsRequired", "This field is required");

                if (TextUtils.isEmpty(editText.getText())) {
                    editText.setError(error);
                    isCorrect = false;
                }

                // the authentication code must have exactly 6 characters
                if (editText.getText().length() > 6 || editText.getText().length() < 6) {
                    isCorrect = false;
                }

                if (isCorrect) {
                    try {
                        stopCountDownTimerSomebodyThere();
                        // Same timer handling as the login requests: stopped for the call,
                        // restarted on ServerException.
                        sManager.userAuthenticationCreateTmpAuth(editText.getText().toString());
                    } catch (ServerException e) {
                        e.printStackTrace();
                        restartCountDownTimerSomebodyThere();
                    }
                }

                break;
        }

    }

    /**
     * The target screen depends on whether the singleton reports temporary card replacement mode;
     * both branches pass the session id under "session_id" and use FLAG_ACTIVITY_CLEAR_TOP. This
     * activity is not finished here.
     */
    public void changeToNextUiActivity(String sessionId) {
        Intent intent = null;

        if (ApplicationSingelton.getInstance().isCurrentModeTemporaryCardReplacement(getApplicationContext())) {
            intent = new Intent(getApplicationContext(), CardReplacementTemporaryActivity.class);
            intent.putExtra("session_id", sessionId);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            intent = new Intent(getApplicationContext(), CardReplacementActivity.class);
            intent.putExtra("session_id", sessionId);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

    }

    /**
     * Replaces the email section with the code section, focuses the code field and shows the
     * keyboard; the flag 1 is InputMethodManager.SHOW_IMPLICIT.
     */
    public void changeToNextUiTmpPassword(String messageResponseFromApi) {
        (findViewById(R.id.rl_tmp_password_section)).setVisibility(View.VISIBLE);
        (findViewById(R.id.rl_passowrd_email_section)).setVisibility(View.GONE);

        EditText editText = (EditText) findViewById(R.id.et_welcome_section_host_tmp_password);

        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 1);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                restartCountDownTimerSomebodyThere();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        //set buttons
        (findViewById(R.id.btnCardReplacementLogin)).setVisibility(View.GONE);
        (findViewById(R.id.btnCardReplacementLoginTmpPassword)).setVisibility(View.VISIBLE);

        // Shows the server's message text to the host above the code field, after the submit
        // button has been swapped for the code button.
        TextView textView = (TextView) findViewById(R.id.txtTextViewShowUserMessage);
        textView.setVisibility(View.VISIBLE);
        textView.setText(messageResponseFromApi);

        // The view switch counts as activity, so the host gets a full timer period to enter the
        // code.
        restartCountDownTimerSomebodyThere();
    }

    @Override
    public void onBackPressed() {
        //back navigation is disabled on this screen
    }
}
