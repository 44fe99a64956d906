/*
 * Runs the kiosk screen where a host either gets a temporary access card dispensed or returns one.
 * onResume rebuilds the helpers, then asks the server for the host that belongs to the session id
 * in the launch intent. setUiElements takes a host record as JSON, stores its fields and shows
 * either the create panel or the return panel. A button tap stops the presence timer, hides that
 * button and starts a dispenser read with a fixed timeout. If the read cannot start, the button
 * comes back and the timer restarts; onStop and onDestroy interrupt the dispenser and close the
 * websocket.
 */
package com.dalnovex.visitme.android.checkinterminal.cardreplacement;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.WelcomeActivity;
import com.dalnovex.visitme.android.checkinterminal.apphelper.AppPreferences;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.apphelper.HeaderBuilder;
import com.dalnovex.visitme.android.checkinterminal.apphelper.PermissionRequestor;
import com.dalnovex.visitme.android.checkinterminal.components.ComponentType;
import com.dalnovex.visitme.android.checkinterminal.services.ServerException;
import com.dalnovex.visitme.android.checkinterminal.services.ServerManager;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenser;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserFactory;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserManager;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserSettings;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserType;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.exceptions.CardDispenserException;
import com.dalnovex.visitme.android.checkinterminal.workflow.WorkflowActivity;

import java.io.IOException;

import org.java_websocket.client.WebSocketClient;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class CardReplacementTemporaryActivity extends WorkflowActivity {
    private ServerManager sManager;
    private AppPreferences appPreferences;
    private GifImageView gifKioskGiveCard;
    /**
     * Built once here with the card-replacement settings, but onStop sets it to null, so
     * initVariables builds a new one on every onResume before any button can use it.
     */
    private CardDispenserManager cardDispenser = new CardDispenserManager(this, CardDispenserType.CardDispenser310N, ApplicationSingelton.getInstance().getCardDispenserCardReplacementSettings(this));
    private WebSocketClient mWebSocketClient;
    /**
     * Timeout passed as the first argument to every dispenser read in this class: the assign,
     * collect and capture reads.
     */
    private int timeCountInMilliSeconds = 10000;
    private String CONN_ID = "";
    /**
     * These host fields start empty and are overwritten only when setUiElements finds the matching
     * key, so an absent key leaves the previous value in place.
     */
    private String firstname = "";
    private String lastname = "";
    private String poNumber = "";
    private String adUser = "";
    private String email = "";
    private String CURRENT_WEBSOCKET_COMMAND = "";
    private String greyedOutTransparancy = "#99000000";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_replacement_temporary);
        // Must run after setContentView, because each theme call looks up a view by its ID in the
        // layout that was just inflated.
        transFormComponents();
    }

    public void transFormComponents() {
        // Registers this screen's simple class name as the current UI, then recolors each themed
        // view by its resource ID, passing the ID's name as a string key and the component role.
        ApplicationSingelton.getInstance().setCurrentUI(this.getClass().getSimpleName(), getApplicationContext());

        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.lblCreateNewAccessCard, "lblCreateNewAccessCard", ComponentType.TEXT_VIEW_TOP);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnCardReplacementCreate, "btnCardReplacementCreate", ComponentType.BUTTON_NEXT);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnCardReplacementReturn, "btnCardReplacementReturn", ComponentType.BUTTON_NEXT);

        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnBack, "btnBack", ComponentType.BUTTON_BACK);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnCancel, "btnCancel", ComponentType.BUTTON_CANCEL);

        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.background, "background", ComponentType.BACKGROUND);
    }

    /**
     * Called from onResume, so it runs again on each return to the foreground and rebuilds the
     * server manager, preferences and dispenser manager that onStop may have dropped.
     */
    public void initVariables() {
        sManager = new ServerManager(this);
        appPreferences = new AppPreferences(getApplicationContext());
        cardDispenser = new CardDispenserManager(this, CardDispenserType.CardDispenser310N, ApplicationSingelton.getInstance().getCardDispenserCardReplacementSettings(getApplicationContext()));
        gifKioskGiveCard = (GifImageView) findViewById(R.id.gifCardReplacementAnimation);
     }

    @Override
    public void onResume() {
        super.onResume();

        hideToolbar();
        HeaderBuilder.buildHeader(this);

        initVariables();

        Bundle extras = getIntent().getExtras();

        // The session id comes from the launch intent and is the only input used to look up the
        // host.
        String session_id = extras.getString("session_id");

        try {
            // A ServerException from this lookup is caught and ignored, so the screen stays as the
            // layout defines it.
            sManager.getHostBySessionId(session_id);
        }
        catch (ServerException e){}
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both the dispenser and the presence timer are stopped before their fields are cleared,
        // so a read or countdown still running cannot act on a destroyed screen.
        if(this.cardDispenser != null) {
            this.cardDispenser.interrupReading();
            this.cardDispenser = null;
        }
        if(this.gifKioskGiveCard != null) {
            this.gifKioskGiveCard = null;
        }
        if(this.countDownTimerSomeBodyThere != null)
        {
            this.countDownTimerSomeBodyThere.cancel();  // cancel timer
            this.countDownTimerSomeBodyThere = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Interrupts any dispenser read and closes the websocket whenever the screen leaves the
        // foreground; onResume builds a new dispenser manager later.
        if(this.cardDispenser != null) {
            this.cardDispenser.interrupReading();
            this.cardDispenser = null;
        }

        if (mWebSocketClient != null )
        {
            mWebSocketClient.close();
            mWebSocketClient = null;
        }

    }

    /**
     * Dispatches by the ID of the tapped view; any other ID falls through the switch and does
     * nothing.
     */
    public void onButtonClick(View view) {
        switch (view.getId()) {
            case R.id.btnCancel:  // btnCancel
                cancelClickedBackHome();
                break;
            case R.id.btnCardReplacementCreate: // btnCardReplacementCreate - Create a temporary access card !
                 // The timer is stopped and the pressed button hidden before the dispenser starts,
                 // so a second tap cannot start a second read. The button stays hidden until
                 // setUiElements shows it again or the read fails to start.
                 this.stopCountDownTimerSomebodyThere();
                 ((Button) findViewById(R.id.btnCardReplacementCreate)).setVisibility(View.GONE);
                 assignAccessCardToHost();
                 break;
            case R.id.btnCardReplacementReturn: // btnCardReplacementReturn - Return a temporary access card !
                 // Same order as the create case: the timer stops and the button hides before the
                 // collect read starts, so a second tap cannot start a second read.
                 this.stopCountDownTimerSomebodyThere();
                 ((Button) findViewById(R.id.btnCardReplacementReturn)).setVisibility(View.GONE);
                 unassignTmpAccessCardFromHost();
                 break;
        }
    }

    @Override
    public void cancelClickedBackHome() {
        // The read is interrupted before leaving, so the dispenser is not left waiting for a card
        // once the welcome screen is shown.
        if(this.cardDispenser != null) {
            this.cardDispenser.interrupReading();
        }

        Intent intent = new Intent(getApplicationContext(), WelcomeActivity.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, if a WelcomeActivity is already in the task, the
        // activities above it are closed instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Left empty, so the hardware back key does nothing; the user leaves through btnCancel.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Goes through the checks in order: settings active, then dispenser permission, then reader
     * type. "web_socket" records the command and shows the take-card animation, and
     * "web_socket_external" only records the command. Any other reader type shows the animation
     * and starts a dispenser read.
     */
    public void assignAccessCardToHost() {
        CardDispenserSettings settings = ApplicationSingelton.getInstance().getCardDispenserCardReplacementSettings(this);

        if(settings.isActive()) {
            if(PermissionRequestor.hasCardDispenserPermission(getApplicationContext())) {
                String reader_type = settings.getCardReaderType();

                if(reader_type.equals("web_socket")) {
                    CURRENT_WEBSOCKET_COMMAND = "init_websocket";
                    transformKioskAnimationTakeCard();
                }
                else if(reader_type.equals("web_socket_external")) {
                    CURRENT_WEBSOCKET_COMMAND = "init_websocket_external";
                }
                else {
                    try {
                        transformKioskAnimationTakeCard();
                        // Uses the timeout of 10000 ms and an empty string as the second argument.
                        cardDispenser.readFromBackDispenseAccessCardHostTmp(timeCountInMilliSeconds, "");
                    } catch (ServerException e) {
                        e.printStackTrace();
                        ((Button) findViewById(R.id.btnCardReplacementCreate)).setVisibility(View.VISIBLE);
                        restartCountDownTimerSomebodyThere();
                        showErrorDialogBox("The access card could not be dispensed !");
                    }
                }
            }
            else {
                showErrorDialogBox("The application does not has the proper card dispenser permissions !");
            }
        }
        else {
            showErrorDialogBox("The card dispenser is not activated !");
        }
    }

    /**
     * Mirrors assignAccessCardToHost for returning a card, but without the reader-type branch: it
     * always shows the give-card animation and starts the collect read.
     */
    private void unassignTmpAccessCardFromHost() {
        CardDispenserSettings settings = ApplicationSingelton.getInstance().getCardDispenserCardReplacementSettings(this);

        if(settings.isActive()) {
            if(PermissionRequestor.hasCardDispenserPermission(getApplicationContext())) {
                try {
                    transformKioskAnimationGiveCard();
                    cardDispenser.readCollectAccessCardTmpHost(timeCountInMilliSeconds, "");
                }
                catch(ServerException e) {
                    e.printStackTrace();
                    ((Button) findViewById(R.id.btnCardReplacementReturn)).setVisibility(View.VISIBLE);
                    restartCountDownTimerSomebodyThere();
                    showErrorDialogBox("The access card could not be collected !");
                }
            }
            else {
                showErrorDialogBox("The application does not has the proper card dispenser permissions !");
            }
        }
        else {
            showErrorDialogBox("The card dispenser is not activated !");
        }
    }

    public void setUiElements(JSONObject visit) {
        // The timer restarts before parsing. A JSONException, such as from a missing entityId,
        // still leaves the timer running and skips all later steps, including the panel changes.
        restartCountDownTimerSomebodyThere();

        try {
            // Store the host data
            Integer iceEntityId=visit.getInt("entityId");
            if(visit.has("poNumber"))
                this.poNumber=visit.getString("poNumber");
            if(visit.has("adUser"))
                this.adUser=visit.getString("adUser");
            if(visit.has("email"))
                this.email=visit.getString("email");
            if(visit.has("firstname"))
                this.firstname=visit.getString("firstname");
            if(visit.has("lastname"))
                this.lastname=visit.getString("lastname");
            // Saves the host's entity ID to preferences under this key.
            appPreferences.setIntPrefs("KEY_CARD_REPLACEMENT_HOST_ENTITY_ID_ACCESS_CARD",iceEntityId);

            // Note: Change visibility !
            RelativeLayout relCardReplacementCrateTemporaryCard = (RelativeLayout) findViewById(R.id.relCardReplacementCrateTemporaryCard);
            // The create panel is shown by default and the return panel hidden, so each call fully
            // resets the visibility of both panels before the check below.
            relCardReplacementCrateTemporaryCard.setVisibility(View.VISIBLE);
            Button btnCardReplacementCreate = (Button) findViewById(R.id.btnCardReplacementCreate);
            btnCardReplacementCreate.setVisibility(View.VISIBLE);

            RelativeLayout relCardReplacementReturnCard = (RelativeLayout) findViewById(R.id.relCardReplacementReturnCard);
            relCardReplacementReturnCard.setVisibility(View.GONE);
            Button btnCardReplacementReturnCard = (Button) findViewById(R.id.btnCardReplacementReturn);
            btnCardReplacementReturnCard.setVisibility(View.GONE);

            // isNull is true for a missing key as well as a JSON null, so getString is only
            // reached when the key exists. For example, {"entityId":5,"accessCardIdTmp":""} keeps
            // the create panel, while "accessCardIdTmp":"A1" switches to the return panel.
            if(!visit.isNull("accessCardIdTmp") && !TextUtils.isEmpty(visit.getString("accessCardIdTmp"))) {
                // A temporary card is already assigned: offer to return it
                relCardReplacementCrateTemporaryCard.setVisibility(View.GONE);
                btnCardReplacementCreate.setVisibility(View.GONE);

                relCardReplacementReturnCard.setVisibility(View.VISIBLE);
                btnCardReplacementReturnCard.setVisibility(View.VISIBLE);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the take-card GIF for the kiosk model string; a model other than "1_1", "1_2", "2_1"
     * or "2_2" falls back to the "1_1" animation.
     */
    public void transformKioskAnimationTakeCard() {
        String kiosk_model = ApplicationSingelton.getInstance().getKioskModel(getApplicationContext());
        // Looks the view up again rather than relying on the field, which onDestroy clears.
        gifKioskGiveCard = (GifImageView) findViewById(R.id.gifCardReplacementAnimation);

        try {
            if (kiosk_model.equals("1_1")) {
                GifDrawable gifFromResource = new GifDrawable(getResources(), R.drawable.kiosk_v1_1_take_card);
                gifKioskGiveCard.setImageDrawable(gifFromResource);
            }
            else if (kiosk_model.equals("1_2")) {
                GifDrawable gifFromResource = new GifDrawable(getResources(), R.drawable.kiosk_v1_2_take_card_mid);
                gifKioskGiveCard.setImageDrawable(gifFromResource);
            }
            else if (kiosk_model.equals("2_1")) {
                GifDrawable gifFromResource = new GifDrawable(getResources(), R.drawable.kiosk_v2_1_take_card);
                gifKioskGiveCard.setImageDrawable(gifFromResource);
            }
            else if (kiosk_model.equals("2_2")) {
                GifDrawable gifFromResource = new GifDrawable(getResources(), R.drawable.kiosk_v2_2_take_card_mid);
                gifKioskGiveCard.setImageDrawable(gifFromResource);
            }
            else {
                GifDrawable gifFromResource = new GifDrawable(getResources(), R.drawable.kiosk_v1_1_take_card);
                gifKioskGiveCard.setImageDrawable(gifFromResource);
            }
        } catch (IOException e) {
            // On an IOException the stack trace is printed and the view is still made visible,
            // keeping whatever drawable it had before.
            e.printStackTrace();
        }
        // The animation and the instruction panel are shown together, after the drawable has been
        // set.
        gifKioskGiveCard.setVisibility(View.VISIBLE);
        ((RelativeLayout) findViewById(R.id.llKioskInstructions)).setVisibility(View.VISIBLE);
    }

    /**
     * Same model-to-resource choice as transformKioskAnimationTakeCard, using the give-card GIFs,
     * with "1_1" as the fallback.
     */
    void transformKioskAnimationGiveCard() {
        String kiosk_model = ApplicationSingelton.getInstance().getKioskModel(getApplicationContext());
        gifKioskGiveCard = (GifImageView) findViewById(R.id.gifCardReplacementAnimation);

        try {
            if (kiosk_model.equals("1_1")) {
                GifDrawable gifFromResource = new GifDrawable(getResources(), R.drawable.kiosk_v1_1_give_card);
                gifKioskGiveCard.setImageDrawable(gifFromResource);
            }
            else if (kiosk_model.equals("1_2")) {
                GifDrawable gifFromResource = new GifDrawable(getResources(), R.drawable.kiosk_v1_2_give_card_mid);
                gifKioskGiveCard.setImageDrawable(gifFromResource);
            }
            else if (kiosk_model.equals("2_1")) {
                GifDrawable gifFromResource = new GifDrawable(getResources(), R.drawable.kiosk_v2_1_give_card);
                gifKioskGiveCard.setImageDrawable(gifFromResource);
            }
            else if (kiosk_model.equals("2_2")) {
                GifDrawable gifFromResource = new GifDrawable(getResources(), R.drawable.kiosk_v2_2_give_card_mid);
                gifKioskGiveCard.setImageDrawable(gifFromResource);
            }
            else {
                GifDrawable gifFromResource = new GifDrawable(getResources(), R.drawable.kiosk_v1_1_give_card);
                gifKioskGiveCard.setImageDrawable(gifFromResource);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // As in the take-card path, the view and instructions are shown even if loading the GIF
        // failed.
        gifKioskGiveCard.setVisibility(View.VISIBLE);
        ((RelativeLayout) findViewById(R.id.llKioskInstructions)).setVisibility(View.VISIBLE);
    }

    public void captureCardAndUnassign(){
        try {
            // Builds a separate dispenser device from the factory with the general card dispenser
            // settings, not the card-replacement settings that cardDispenser uses.
            CardDispenser localDispenserDevice = CardDispenserFactory.getCardDispenser(CardDispenserType.CardDispenser310N, this, ApplicationSingelton.getInstance().getCardDispenserSettings(this));
            try {
                // Opens the slot for insertion and then moves the card to the home position. A
                // CardDispenserException from either call is printed and does not stop the collect
                // read below.
                localDispenserDevice.allowInsertCard();
                localDispenserDevice.moveCardToHomePosition();
            }
            catch (CardDispenserException e) {
                e.printStackTrace();
            }
            // Starts the managed collect read with the shared timeout, an empty string and false.
            // A ServerException from this read or from the factory is caught by the outer block.
            this.cardDispenser.readCollectAccessCard(timeCountInMilliSeconds, "", false);
        }
        catch (ServerException e) {
            e.printStackTrace();
        }
    }
}
