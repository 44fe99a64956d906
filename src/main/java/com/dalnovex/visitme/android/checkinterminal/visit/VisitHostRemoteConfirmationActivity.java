/*
 * Runs the kiosk screen shown while a visit waits for the host's remote confirmation, and then
 * hands out or collects a card. onCreate reads the target screen and confirmation id from the
 * extras. Each onResume rebuilds the ServerManager, the take-card animation and the dispenser
 * manager, then requests the confirmation status. Responses arriving through myResponseReceiver
 * start card reading. Reading goes either through the dispenser or through key events that onKeyUp
 * pushes into a static queue, which a background task drains until it sees "sss" and then
 * authenticates a host. onStop and onDestroy interrupt the dispenser, drop the queue and cancel
 * that task.
 */
package com.dalnovex.visitme.android.checkinterminal.visit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.WelcomeActivity;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.apphelper.HeaderBuilder;
import com.dalnovex.visitme.android.checkinterminal.apphelper.HostAuthentication;
import com.dalnovex.visitme.android.checkinterminal.apphelper.HostAuthenticatorTargetUi;
import com.dalnovex.visitme.android.checkinterminal.apphelper.PermissionRequestor;
import com.dalnovex.visitme.android.checkinterminal.apphelper.keyevents.DalnovexKeyEvent;
import com.dalnovex.visitme.android.checkinterminal.components.ComponentType;
import com.dalnovex.visitme.android.checkinterminal.services.AlertSendingManager;
import com.dalnovex.visitme.android.checkinterminal.services.MyResponseListener;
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
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Implements MyResponseListener so it can be registered as the receiver of responses, which all
 * restart card reading.
 */
public class VisitHostRemoteConfirmationActivity extends WorkflowActivity implements MyResponseListener {
    private GifImageView gifKioskGiveCard;
    private CardDispenserManager cardDispenser;
    /**
     * Timeout passed to dispenser reads; 20000 ms is 20 seconds.
     */
    private int timeCountInMilliSeconds = 20000;
    private ServerManager sManager;
    /**
     * String form of a HostAuthenticatorTargetUi value; goToVisitorsToConfirm compares against it
     * to pick the next screen.
     */
    private String ui_target;
    /**
     * Stays 0 when the intent has no extras, and getInt also returns 0 when the key is missing.
     */
    private int remoteConfirmationId;
    /**
     * Static, so shared by every instance: true from onStart until onStop or onDestroy, and
     * showErrorDialogBox only builds a dialog while it is true.
     */
    static boolean activeityActive;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.visit_host_remote_confirmation);
        transFormComponents();
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            ui_target = extras.getString("ui_target");
            // A missing or empty "ui_target" extra falls back to the visitor list, the same
            // default as having no extras at all.
            if(TextUtils.isEmpty(ui_target)) {
                ui_target = HostAuthenticatorTargetUi.VISITOR_TO_CONFIRM_LIST.toString();
            }
            remoteConfirmationId = extras.getInt("remote_confirmation_id");
        }else{
            ui_target = HostAuthenticatorTargetUi.VISITOR_TO_CONFIRM_LIST.toString();
        }
    }


    public void transFormComponents() {
        // Registers this screen's simple class name as the current UI before theming its views.
        ApplicationSingelton.getInstance().setCurrentUI(this.getClass().getSimpleName(), this.getApplicationContext());
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.background, "background", ComponentType.BACKGROUND);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.txtTabHost, "tabHost", ComponentType.TEXT_VIEW);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnCancel, "btnCancel", ComponentType.BUTTON_CANCEL);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnBack, "btnCancel", ComponentType.BUTTON_BACK);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.lblRemoteConfirmation, "lblRemoteConfirmation", ComponentType.TEXT_VIEW_TOP);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.txtVisitHostRemoteConfirmationTitle, "txtVisitHostRemoteConfirmationTitle", ComponentType.TEXT_VIEW_TOP);

        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.background, "background", ComponentType.BACKGROUND);
    }


    public void initVariables() {
        sManager = new ServerManager(this);
        gifKioskGiveCard = (GifImageView) findViewById(R.id.gifKioskGiveCard);
        // The kiosk model string picks the matching take-card animation; any model other than the
        // four listed uses the 1_1 animation.
        String selectedKioskModel = ApplicationSingelton.getInstance().getKioskModel(this.getApplicationContext());
        try {
            if (selectedKioskModel.equals("1_1")) {
                GifDrawable gifFromResource = new GifDrawable(getResources(), R.drawable.kiosk_v1_1_take_card);
                gifKioskGiveCard.setImageDrawable(gifFromResource);
            } else if (selectedKioskModel.equals("1_2")) {
                GifDrawable gifFromResource = new GifDrawable(getResources(), R.drawable.kiosk_v1_2_take_card_right);
                gifKioskGiveCard.setImageDrawable(gifFromResource);
            } else if (selectedKioskModel.equals("2_1")) {
                GifDrawable gifFromResource = new GifDrawable(getResources(), R.drawable.kiosk_v2_1_take_card);
                gifKioskGiveCard.setImageDrawable(gifFromResource);
            } else if (selectedKioskModel.equals("2_2")) {
                GifDrawable gifFromResource = new GifDrawable(getResources(), R.drawable.kiosk_v2_2_take_card_right);
                gifKioskGiveCard.setImageDrawable(gifFromResource);
            } else {
                GifDrawable gifFromResource = new GifDrawable(getResources(), R.drawable.kiosk_v1_1_take_card);
                gifKioskGiveCard.setImageDrawable(gifFromResource);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A new manager is built on every call, always for the 310N dispenser type with the stored
        // settings.
        cardDispenser = new CardDispenserManager(this,
                CardDispenserType.CardDispenser310N,
                ApplicationSingelton.getInstance().getCardDispenserSettings(this));
    }


    @Override
    public void onResume() {
        super.onResume();
        hideToolbar();
        HeaderBuilder.buildHeader(this);
        // Must run before getRemoteStatus, because sManager is created here; initViews then calls
        // initVariables again, so both the ServerManager and the dispenser manager are built twice
        // per resume.
        initVariables();
        initViews();
        // getRemoteStatus sleeps for one second on the calling thread, here the main thread,
        // before sending the request.
        getRemoteStatus(remoteConfirmationId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        activeityActive = false;
        // Stops any pending dispenser read so the hardware is not left waiting for a card after
        // the screen is gone.
        if (cardDispenser != null) {
            cardDispenser.interrupReading();
            cardDispenser = null;
        }
        // Nulling the static queue makes onKeyUp stop queueing keys, since it checks for null;
        // startReadingCard creates a new queue.
        if (eventQueue != null) {
            eventQueue.clear();
            eventQueue = null;
        }
        // cancel(true) also interrupts the worker thread; the loop waits until isCancelled reports
        // true. The field is only cleared when the task was not already cancelled.
        if (mLongRunningTask != null) {
            if (!mLongRunningTask.isCancelled()) {
                mLongRunningTask.cancel(true);
                while (true) {
                    if (mLongRunningTask.isCancelled()) {
                        break;
                    }
                }
                mLongRunningTask = null;
            }

        }
        // Dropping the view reference is recoverable because waitUntilCardWasTaken looks the view
        // up again when it is null.
        if(gifKioskGiveCard != null){
            gifKioskGiveCard = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        activeityActive = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Same teardown as onDestroy, so after returning from the background onResume has to
        // rebuild the dispenser manager before anything uses it.
        activeityActive = false;
        if (cardDispenser != null) {
            cardDispenser.interrupReading();
            cardDispenser = null;
        }
        if (eventQueue != null) {
            eventQueue.clear();
            eventQueue = null;
        }
        if (mLongRunningTask != null) {
            if (!mLongRunningTask.isCancelled()) {
                mLongRunningTask.cancel(true);
                while (true) {
                    if (mLongRunningTask.isCancelled()) {
                        break;
                    }
                }
                mLongRunningTask = null;
            }

        }
        if(gifKioskGiveCard != null){
            gifKioskGiveCard = null;
        }
    }


    /**
     * Both buttons lead to the same exit, back to the welcome screen.
     */
    public void onButtonClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                cancelClickedBackHome();
                break;
            case R.id.btnCancel:
                cancelClickedBackHome();
                break;
        }
    }


    private void initViews() {
        initVariables();
    }

    @Override
    public void cancelClickedBackHome() {
        if (cardDispenser != null) {
            cardDispenser.interrupReading();
        }
        startActivity(new Intent(this.getApplicationContext(), WelcomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    @Override
    public void onBackPressed() {

    }


    @Override
    public void showErrorDialogBox(String message) {
        // When the activity is not started, the message is silently dropped. Pressing OK re-runs
        // initViews, rebuilding the ServerManager and the dispenser manager.
        if(activeityActive) {
            AlertDialog alert = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getResources().getString(R.string.db_title))
                    .setMessage(message)
                    .setPositiveButton(getResources().getString(R.string.db_okay), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            initViews();
                        }
                    }).show();
        }
    }


    /**
     * Only sends the request; a ServerException or an interrupted sleep is printed and otherwise
     * ignored.
     */
    public void getRemoteStatus(int confirmationId) {
        try {
            Thread.sleep(1000);
            sManager.getRemoteConfirmationStatus(confirmationId);
        } catch (ServerException | InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * Swaps the "contacting host" panel for the take-card panel and then asks the dispenser
     * manager whether the card was taken, passing 15. Needs cardDispenser set by initVariables.
     */
    public void waitUntilCardWasTaken() {
        try {
            if (gifKioskGiveCard == null) {
                gifKioskGiveCard = (GifImageView) findViewById(R.id.gifKioskGiveCard);

            }
            LinearLayout linearContactingHost = (LinearLayout) findViewById(R.id.linearContactingHost);
            linearContactingHost.setVisibility(View.GONE);
            LinearLayout llTakeCard = (LinearLayout) findViewById(R.id.llTakeCard);
            llTakeCard.setVisibility(View.VISIBLE);
            gifKioskGiveCard.setVisibility(View.VISIBLE);
            cardDispenser.wasCardTaken(15);
        } catch (ServerException e) {
            e.printStackTrace();
        }
    }

    /**
     * A separate dispenser instance from the factory first allows insertion and moves the card to
     * its home position. A CardDispenserException there is only printed, and the manager still
     * starts its collect read with the 20000 ms timeout.
     */
    public void captureCardAndUnassign() {
        try {
            CardDispenser cardDispenser = CardDispenserFactory.getCardDispenser(CardDispenserType.CardDispenser310N, this,
                    ApplicationSingelton.getInstance().getCardDispenserSettings(this));
            try {
                cardDispenser.allowInsertCard();
                cardDispenser.moveCardToHomePosition();
            } catch (CardDispenserException e) {
                e.printStackTrace();
            }
            // this.cardDispenser is the manager field, not the local CardDispenser declared above,
            // which shadows the name.
            this.cardDispenser.readCollectAccessCard(timeCountInMilliSeconds, "", false);
        } catch (ServerException e) {
            e.printStackTrace();
        }
    }

    public void goToVisitorsToConfirm(Integer hostId, Integer visitId) {
        // Only the two listed targets navigate; any other ui_target value leaves the user on this
        // screen.
        if(ui_target.equals(HostAuthenticatorTargetUi.VISITOR_TO_CONFIRM_LIST.toString())) {

            Intent intent = new Intent(this.getApplicationContext(), VisitVisitorsToConfirmListActivity.class);
            // Host and visit ids are passed only to the list screen, and the single-visitor screen
            // is started without extras.
            intent.putExtra("host_id", hostId);
            intent.putExtra("visit_id", visitId);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if(ui_target.equals(HostAuthenticatorTargetUi.VISITOR_CONFIRMATION.toString())) {
            Intent intent = new Intent(this.getApplicationContext(), VisitVisitorToConfirmActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }




    // CARD READER HERE
    private static ConcurrentLinkedQueue<DalnovexKeyEvent> eventQueue = new ConcurrentLinkedQueue<DalnovexKeyEvent>();
    /**
     * Background reader for keyboard-style card input, created anew by each non-mifare start.
     */
    private AnalysingKeyBoardInputTask mLongRunningTask;


    /**
     * Without the dispenser permission, no reading starts; an alert is sent and an error dialog is
     * shown. With it, "mifare_1k" readers are read by the dispenser manager after clearing its key
     * queue. Every other reader type uses the key-event task. Any exception is printed and
     * swallowed.
     */
    public void startReadingCard() {
        try {
            CardDispenserSettings cardDispenserSettings = ApplicationSingelton.getInstance().getCardDispenserSettings(this);
            if (PermissionRequestor.hasCardDispenserPermission(this.getApplicationContext())) {
                if (cardDispenserSettings.getCardReaderType().equals("mifare_1k")) {
                    cardDispenser.resetKeyEventQueue();
                    cardDispenser.readFromBackDispenseAccessCard(timeCountInMilliSeconds);
                } else {
                    // A fresh queue keeps keys typed before this read from becoming part of the
                    // next card string.
                    eventQueue = new ConcurrentLinkedQueue<DalnovexKeyEvent>();
                    mLongRunningTask = new AnalysingKeyBoardInputTask(this);
                    mLongRunningTask.myResponse = this;
                    mLongRunningTask.execute();
                }
            } else {
                AlertSendingManager manager = new AlertSendingManager(this);
                try {
                    // The alert text carries the front desk id and device id so the kiosk that
                    // raised it can be identified.
                    String reason = "The application does not has the proper card dispenser permissions! " +
                            "Confirm visitor page." + ApplicationSingelton.getInstance().getFrontDesk(this.getApplicationContext()).getFrontDeskId() + " - " + ApplicationSingelton.getInstance().getDeviceID();

                    String reasonTitle = "Card dispenser permission issue";
                    manager.applicationAlert(reason, reasonTitle);
                } catch (ServerException e) {
                    e.printStackTrace();
                    ApplicationSingelton.getInstance().logException(e);
                }
                // Shown even if sending the alert failed, as long as the activity is started.
                showErrorDialogBox("The application does not has the proper card dispenser permissions !");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d("KEY PRESSED", "-------------------------");
        // Shift and Enter are skipped so that only character keys reach the queues. Keys with no
        // character still get queued, because getUnicodeChar returns 0 and becomes the character
        // '\0'. Every key-up is consumed by returning true.
        switch (keyCode) {
            case KeyEvent.KEYCODE_SHIFT_LEFT:
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
            case KeyEvent.KEYCODE_ENTER:
                break;
            default:
                char character = (char) event.getUnicodeChar();
                DalnovexKeyEvent newEvent = new DalnovexKeyEvent(keyCode, character, true, event);
                Log.d("KEY PRESSED", "" + newEvent.unicodeChar);
                if (eventQueue != null) {
                    eventQueue.add(newEvent);
                }
                // Each key also goes to the dispenser manager's own queue, which the mifare path
                // clears with resetKeyEventQueue before reading.
                cardDispenser.addKeyEvent(newEvent);
                break;
        }
        return true;
    }

    @Override
    public void myResponseReceiver(String response) {
        startReadingCard();
    }


    /**
     * Static nested class: it reaches the activity only through the context it is given, and it
     * shares the outer class's static eventQueue with onKeyUp.
     */
    private static class AnalysingKeyBoardInputTask extends AsyncTask<Void, Void, JSONObject> {
        private boolean duplicateBlocker;
        private Activity activity;
        public ProgressDialog progrDialog;
        private Context context;
        public MyResponseListener myResponse = null;

        public AnalysingKeyBoardInputTask(Context context) {
            this.context = context;
            this.activity = (Activity) context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            DalnovexKeyEvent poppedObject;
            String resultFrom = "";
            boolean interruptReading = true;
            duplicateBlocker = true;
            // collect keyboard input until the "sss" terminator arrives
            while (interruptReading && !isCancelled()) {
                // poll() returns null on an empty queue, so this loop keeps spinning until the
                // terminator arrives or the task is cancelled (onStop). Every "sss" is removed, not just
                // the final one: "a1sssb2sss" becomes "A1B2".
                poppedObject = eventQueue.poll();
                if (poppedObject != null) {
                    if (poppedObject instanceof DalnovexKeyEvent) {
                        resultFrom += poppedObject.unicodeChar;
                        // Checked after every appended character, so reading stops at the first
                        // run of three s characters. For example, keys "a","s","s","s","x" stop
                        // after "asss", which yields "A", and the "x" is never read.
                        if (resultFrom.endsWith("sss")) {
                            Log.d("end", "" + resultFrom);
                            resultFrom = resultFrom.replace("sss", "").toUpperCase();
                            Log.d("", "" + resultFrom);
                            interruptReading = false;
                        }
                    }
                }
            }
            CardDispenserSettings cardDispenserSettings = ApplicationSingelton.getInstance().getCardDispenserSettings(context);
            // The raw string is rewritten only when settings exist, the card processor is active
            // and a processor value is set; otherwise the upper-cased string is authenticated
            // unchanged.
            if (cardDispenserSettings != null && cardDispenserSettings.isCardProcessorActive() && !TextUtils.isEmpty(cardDispenserSettings.getCardProcessor())) {
                resultFrom = CardDispenserFactory.parseDynamicJavascript(resultFrom, cardDispenserSettings);
            }
            // Replacing the queue discards keys that arrived after the terminator.
            eventQueue = new ConcurrentLinkedQueue<DalnovexKeyEvent>();
            // The JSON from authenticateHost is what onPostExecute receives on the main thread.
            return (HostAuthentication.authenticateHost(-1, resultFrom, context));
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // Runs on the main thread, so the result analysis can act on the activity directly.
            HostAuthentication.anaylyseResult(result, this.activity);
            Log.d("EVENT IN THREAD", "--------------onPostExecute-----------");
            // The progress dialog is only cancelled when something has assigned one to this public
            // field.
            if (this.progrDialog != null) {
                this.progrDialog.cancel();
            }
        }
    }
}
