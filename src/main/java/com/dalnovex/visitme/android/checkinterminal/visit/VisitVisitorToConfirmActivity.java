/*
 * Runs the host confirmation step of the visitor check-in workflow. It shows the visitor's stored
 * photo and name, asks the host to sign, then either sends the signature to the server at once or
 * first issues an access card from a card dispenser. onResume builds the server, printing and
 * dispenser helpers and arms the signature pad, which enables Next. visitorToConfirmNext chooses
 * between startReadingCard and updateVisitInformation by whether the dispenser settings are
 * active. For keystroke readers the card number arrives as key events: onKeyUp pushes them into
 * the static eventQueue, and AnalysingKeyBoardInputTask drains it on a worker thread, assigns the
 * card on the server, waits on the access system and captures the card on failure. Its
 * onPostExecute then calls updateVisitInformation on success or shows showErrorDialogBoxOkGoHome.
 */
package com.dalnovex.visitme.android.checkinterminal.visit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.Fenvavio.sdk.KioskCardDispenser;
import com.github.gcacace.signaturepad.views.SignaturePad;
import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.WelcomeActivity;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.apphelper.Base64Helper;
import com.dalnovex.visitme.android.checkinterminal.apphelper.HeaderBuilder;
import com.dalnovex.visitme.android.checkinterminal.apphelper.PermissionRequestor;
import com.dalnovex.visitme.android.checkinterminal.apphelper.cache.TranslateCache;
import com.dalnovex.visitme.android.checkinterminal.apphelper.keyevents.DalnovexKeyEvent;
import com.dalnovex.visitme.android.checkinterminal.components.ComponentType;
import com.dalnovex.visitme.android.checkinterminal.models.VisitorWorkflowEngineTypeEnum;
import com.dalnovex.visitme.android.checkinterminal.services.AlertSendingManager;
import com.dalnovex.visitme.android.checkinterminal.services.HttpRequestsCallHttpsURLConnection;
import com.dalnovex.visitme.android.checkinterminal.services.MyResponseListener;
import com.dalnovex.visitme.android.checkinterminal.services.PrintingManager;
import com.dalnovex.visitme.android.checkinterminal.services.ServerException;
import com.dalnovex.visitme.android.checkinterminal.services.ServerManager;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenser;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserFacade;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserFactory;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserManager;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserSettings;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.CardDispenserType;
import com.dalnovex.visitme.android.checkinterminal.services.carddispenser.exceptions.CardDispenserException;
import com.dalnovex.visitme.android.checkinterminal.services.db.DBHostEntity;
import com.dalnovex.visitme.android.checkinterminal.services.db.DatabaseHandler;
import com.dalnovex.visitme.android.checkinterminal.workflow.VisitDataWorkflowSingelton;
import com.dalnovex.visitme.android.checkinterminal.workflow.VisitorDataWorkflowSingeltonPref;
import com.dalnovex.visitme.android.checkinterminal.workflow.VisitorWorkflowSingelton;
import com.dalnovex.visitme.android.checkinterminal.workflow.WorkflowActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * myResponseReceiver is the MyResponseListener callback. The activity also passes itself as the
 * context to ServerManager, PrintingManager and CardDispenserManager.
 */
public class VisitVisitorToConfirmActivity extends WorkflowActivity implements MyResponseListener {

    /**
     * Set to this in initVariables. The anonymous signature listener uses it for theming, because
     * inside that listener "this" is not the activity.
     */
    private Context context;
    /**
     * Static, so every instance of this activity shares it. It is true between onStart and onStop,
     * and showErrorDialogBox checks it so no dialog is built while the screen is not started.
     */
    static boolean activeityActive = false;

    /**
     * Shared between the UI thread, where onKeyUp adds key events, and AnalysingKeyBoardInputTask,
     * which polls it on a worker thread. It is replaced with a fresh queue rather than cleared
     * around each read, so keys typed earlier are dropped. While it is null after onDestroy,
     * onKeyUp discards keys.
     */
    private static volatile ConcurrentLinkedQueue<DalnovexKeyEvent> eventQueue = new ConcurrentLinkedQueue<DalnovexKeyEvent>();

    /**
     * Created again in initVariables on every onResume, and set to null in onDestroy.
     */
    private ServerManager sManager = new ServerManager(this);

    /**
     * Read timeout in milliseconds, passed to readFromBackDispenseAccessCard on the mifare_1k
     * path. The keystroke path uses its own 2000 ms window instead.
     */
    private int timeCountInMilliSeconds = 10000;

    private SignaturePad mSignaturePad;
    /**
     * Set by the signature listener and reset only by the Clear button. visitorToConfirmNext
     * refuses to continue while it is false.
     */
    private boolean wasSigned = false;

    private PrintingManager printingManager;

    private CardDispenserManager cardDispenser;
    private AnalysingKeyBoardInputTask mLongRunningTask ;

    /**
     * Time of the last accepted Clear or Next click, in SystemClock.elapsedRealtime milliseconds.
     * Both buttons share it for a 1500 ms debounce.
     */
    private long mLastClickTime = 0;
    /**
     * Number of card dispenser permission requests since the last onResume. startReadingCard asks
     * only once before raising an alert.
     */
    private int retryPermission = 0;
    /**
     * The description label's text as first read from the layout. setFormData appends the host
     * name to this cached value rather than to the label's current text.
     */
    private String signaturePadDescriptionText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.visit_visitor_to_confirm);
        // Theming runs before setFormData, which afterwards sets the name label's font colour and
        // turns the description label black.
        transFormComponents();
        initViews();
    }

    public void transFormComponents() {
        ApplicationSingelton.getInstance().setCurrentUI(this.getClass().getSimpleName(), getApplicationContext());

        // Each call themes one view by id, using the string as its settings key and the
        // ComponentType as the kind of styling. txtVisitorToConfirmQ is themed twice, and the
        // TEXT_VIEW_TOP call runs last.
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnVisitorToConfirmNext, "btnVisitorToConfirmNext", ComponentType.BUTTON_END);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.txtVisitorToConfirmQ, "boxConfirmVisitor", ComponentType.TEXT_VIEW);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnVisitorToConfirmCancel, "btnCancel", ComponentType.BUTTON_CANCEL);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnClearSignature, "btnClearSignature", ComponentType.BUTTON_CLEAR);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.img_visit_visitor_to_confirm, ComponentType.CIRCLE_IMAGE_VIEW);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.txtVisitorToConfirmTabVisitor, "tabVisitor", ComponentType.TEXT_VIEW);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.txtSignaturePadDescription, "lblSignature", ComponentType.TEXT_VIEW_BLACK);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.txtVisitorToConfirmQ, "lblKioskConfirmVisitor", ComponentType.TEXT_VIEW_TOP);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.background, "background", ComponentType.BACKGROUND);

    }

    public void initVariables() {
        // Runs from onResume, so each return to the screen creates a new ServerManager,
        // CardDispenserManager and PrintingManager and resets the permission retry count.
        sManager = new ServerManager(this);
        context = this;
        mSignaturePad = (SignaturePad) findViewById(R.id.sign_visit_visitor_to_confirm_signature_pad);

        // Always built for the CardDispenser310N type with the current dispenser settings.
        // startReadingCard uses it only for mifare_1k readers.
        cardDispenser = new CardDispenserManager(this, CardDispenserType.CardDispenser310N,
                ApplicationSingelton.getInstance().getCardDispenserSettings(getApplication()));
        printingManager = new PrintingManager(this);
        retryPermission = 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        hideToolbar();
        HeaderBuilder.buildHeader(this);
        // Must run before the listener is attached, because it is what looks up mSignaturePad.
        initVariables();
        // Starting or finishing a stroke enables Next and re-applies its theme. onClear stays
        // empty because the Clear button itself resets wasSigned and disables Next.
        this.mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
                Button btnNext = (Button) findViewById(R.id.btnVisitorToConfirmNext);
                btnNext.setEnabled(true);
                ApplicationSingelton.getInstance().changeThemeColor(context, R.id.btnVisitorToConfirmNext, "btnVisitorToConfirmNext", ComponentType.BUTTON_END);
                wasSigned = true;
            }

            @Override
            public void onSigned() {
                wasSigned = true;
                Button btnNext = (Button) findViewById(R.id.btnVisitorToConfirmNext);
                btnNext.setEnabled(true);
                ApplicationSingelton.getInstance().changeThemeColor(context, R.id.btnVisitorToConfirmNext, "btnVisitorToConfirmNext", ComponentType.BUTTON_END);

            }

            @Override
            public void onClear() {
            }
        });

        CardDispenserSettings cardDispenserSetContainer = ApplicationSingelton.getInstance().getCardDispenserSettings(context);
        // Without an active dispenser no card is issued on this screen, so the host gets an
        // informational dialog whose OK button only closes it. This happens on every onResume.
        if (!cardDispenserSetContainer.isActive()) {
            String titleHost = TranslateCache.getInstance().get("titleHostSection", "Host Section");
            String messageHost = TranslateCache.getInstance().get("msgHostSection", "This section has to be filled out by the host.");

            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(titleHost)
                    .setMessage(messageHost)
                    .setPositiveButton(getResources().getString(R.string.db_okay), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
       // Stops any pending card read on the manager before dropping the reference.
       if(cardDispenser != null){
           cardDispenser.interrupReading();
           cardDispenser = null;
       }

        // eventQueue is static, so nulling it also affects any other instance. onKeyUp and the
        // read loop both check for null.
        if (eventQueue != null) {
            eventQueue.clear();
            eventQueue = null;
        }

        if(printingManager != null){
            printingManager = null;
        }
        if(sManager != null){
            sManager = null;
        }
        if(mSignaturePad != null){
            mSignaturePad = null;
        }


        // cancel(true) asks for the task's thread to be interrupted. The loop then waits until the
        // task reports cancelled before the reference is dropped.
        if (mLongRunningTask != null && !mLongRunningTask.isCancelled()) {
            mLongRunningTask.cancel(true);
            while (!mLongRunningTask.isCancelled()) {
            }
            mLongRunningTask = null;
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
        activeityActive = false;
    }

    public void onButtonClick(View view) {
        if (view.getId() == R.id.btnClearSignature) {
            // Worked example: Next is accepted at 20,000 ms elapsed and Clear is tapped at 21,000
            // ms. 1,000 is less than 1,500, so the Clear is ignored.
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1500) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            // Clearing also disables Next and re-themes it, so a new signature is needed before
            // visitorToConfirmNext can proceed.
            mSignaturePad.clear();
            wasSigned = false;
            Button btnNext = (Button) findViewById(R.id.btnVisitorToConfirmNext);
            btnNext.setEnabled(false);
            ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnVisitorToConfirmNext, "btnVisitorToConfirmNext", ComponentType.BUTTON_END);
        } else if (view.getId() == R.id.btnVisitorToConfirmCancel) {
            // Cancel has no debounce and goes straight to showCancelDialogBox.
            showCancelDialogBox();
        } else if (view.getId() == R.id.btnVisitorToConfirmNext) {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1500) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            visitorToConfirmNext();
        }
    }

    public void startReadingCard(){
        try{
            CardDispenserSettings cardDispenserSetContainer = ApplicationSingelton.getInstance().getCardDispenserSettings(this);
            // Permission is checked again on every attempt, including re-entries through
            // myResponseReceiver.
            if (PermissionRequestor.hasCardDispenserPermission(getApplicationContext())) {
                // mifare_1k readers are read by CardDispenserManager with the 10 s timeout. Every
                // other reader type is treated as a keystroke reader and handled by
                // AnalysingKeyBoardInputTask. Any exception here, such as a null reader type,
                // lands in the catch below.
                if(cardDispenserSetContainer.getCardReaderType().equals("mifare_1k")){
                    // Clears keys held by the manager before the timed read starts.
                    cardDispenser.resetKeyEventQueue();
                    cardDispenser.readFromBackDispenseAccessCard(timeCountInMilliSeconds);
                }else{
                    // A new queue is set before the task starts, so earlier keys are not taken as
                    // card data. The task replaces the queue again itself.
                    eventQueue = new ConcurrentLinkedQueue<DalnovexKeyEvent>();
                    mLongRunningTask = new AnalysingKeyBoardInputTask(this);
                    mLongRunningTask.myResponse = this;
                    mLongRunningTask.execute();
                }
            } else if(retryPermission < 1){
                retryPermission = retryPermission + 1;
                requestCardDispenserPermission(this);
            } else {
                AlertSendingManager alManager = new AlertSendingManager(this);
                try {
                    alManager.applicationAlert("The application does not has the proper card dispenser permissions! Confirm visitor page." + ApplicationSingelton.getInstance().getFrontDesk(getApplicationContext()).getFrontDeskId()+ " - " + ApplicationSingelton.getInstance().getDeviceID(), "Card dispenser permission issue");
                } catch (ServerException e) {
                    e.printStackTrace();
                    ApplicationSingelton.getInstance().logException(e);
                }
                showErrorDialogBox("The application does not has the proper card dispenser permissions !");
            }
        }catch (Exception e){
            e.printStackTrace();
            Button btnNext = (Button) findViewById(R.id.btnVisitorToConfirmNext);
            btnNext.setEnabled(true);
            showErrorDialogBox("Something went wrong. Please try again.");
        }

    }

    private void initViews() {
        setFormData();
    }

    @Override
    public void cancelClickedBackHome() {
        if(cardDispenser != null){
            // Stops a pending card read so the dispenser is not left waiting after leaving.
            cardDispenser.interrupReading();
        }
        Intent homeIntent = new Intent(getApplicationContext(), WelcomeActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP returns to an existing WelcomeActivity in the task and finishes
        // the activities above it, including this one.
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(homeIntent);
    }

    protected String hmsTimeFormatter(long milliSeconds) {

        // Keeps only the seconds within the current minute, padded to two digits. 75,000 ms gives
        // 75 − 60 = 15, so "15"; 5,000 ms gives "05". Minutes and hours are dropped.
        String hms = String.format("%02d",
                TimeUnit.MILLISECONDS.toSeconds(milliSeconds) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliSeconds))
        );

        return hms;
    }

    @Override
    public void showErrorDialogBox(String errorMessage) {
        // When the screen is not started, nothing is shown and the message is lost.
        if (activeityActive) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getResources().getString(R.string.db_title))
                    .setMessage(errorMessage)
                    .setPositiveButton(getResources().getString(R.string.db_okay), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // OK reruns setFormData, which reloads the photo, the name and the
                            // host label.
                            initViews();
                        }
                    }).show();
        }
    }

    public void visitorToConfirmNext() {
        // A signature is required. The error dialog's OK button only reloads the form data.
        if (!wasSigned) {
            showErrorDialogBox(TranslateCache.getInstance().get("errMessageSignForm", "Please sign the form"));
        } else {
            Button btnNext = (Button) findViewById(R.id.btnVisitorToConfirmNext);
            // Disabled before any work, so a second Next cannot start another card read or server
            // update. startReadingCard re-enables it if an exception occurs.
            btnNext.setEnabled(false);
            CardDispenserSettings cardDispenserSetContainer = ApplicationSingelton.getInstance().getCardDispenserSettings(this);
            // With an active dispenser, the visit is only updated after a card is issued, through
            // the task's onPostExecute.
            if(cardDispenserSetContainer.isActive()){
                startReadingCard();
            }else{
                updateVisitInformation();
            }
        }
    }

    public void updateVisitInformation() {
        Bitmap bitmap = mSignaturePad.getSignatureBitmap();
        String base64 = Base64Helper.bitmapToBase64(bitmap);
        // Recycled only after encoding, because a recycled bitmap can no longer be read.
        bitmap.recycle();
        // Both branches make the same confirmVisitorByHost call with fixed date strings and note.
        // A ServerException shows an error dialog that leads home.
        if (VisitorWorkflowSingelton.getInstance().isQuickCheckIn(getApplicationContext())) {
            try {
                sManager.confirmVisitorByHost(base64, "09/15/2015 08:16 AM", "01/01/2019 03:11 AM", "Update visit information ");
            } catch (ServerException e) {
                e.printStackTrace();
                showErrorDialogBoxOkGoHome("Something went wrong. Please try again.");
            }
        } else {
            try {
                sManager.confirmVisitorByHost(base64, "09/15/2015 08:16 AM", "01/01/2019 03:11 AM", "Update visit information ");
            } catch (ServerException e) {
                e.printStackTrace();
                showErrorDialogBoxOkGoHome("Something went wrong. Please try again.");
            }
        }

    }

    public void printPadge(String base64) {
        // Printing is skipped entirely when the printer settings are inactive. A ServerException
        // is only printed, so the caller sees no failure.
        if (ApplicationSingelton.getInstance().getPrinterSettings(getApplicationContext()).isActive()) {
            try {
                printingManager.printPadge(base64);
            } catch (ServerException e) {
                e.printStackTrace();
            }

        }
    }

    public void getLabelForVisitor() {
        // With a printer, the server is asked for the badge by visit id and visitorId;
        // Integer.valueOf throws NumberFormatException if the stored visitorId is not numeric.
        // Without a printer, the translated all-set message is shown through
        // showMessageAndBackToHome.
        if (ApplicationSingelton.getInstance().getPrinterSettings(getApplicationContext()).isActive()) {
            try {
                sManager.getVisitorBadge(VisitDataWorkflowSingelton.getInstance().getVisitId(),
                        Integer.valueOf(VisitorDataWorkflowSingeltonPref.getInstance()
                                .getVisitorField(getApplicationContext(), "visitorId")));
            } catch (ServerException e) {
                e.printStackTrace();
            }

        } else {
            showMessageAndBackToHome(TranslateCache.getInstance().get("lblKioskYouAreAllSet", "<center><br><font class=\"welcome-text-small-bold\" >Thank you you are all set</font><br></center>"));
        }
    }

    /**
     * Appends the host name to the label's original text, so every call, including the one from
     * the error dialog's OK button, shows a single "(host)" suffix.
     */
    public void setFormData() {
        DatabaseHandler dbHandler = new DatabaseHandler(this);

        CircleImageView image = (CircleImageView) findViewById(R.id.img_visit_visitor_to_confirm);
        // The visitorId field from preferences selects the stored take_picture image, so it must
        // parse as an integer here too.
        Bitmap bitmap = dbHandler.getPictureBitmap(Integer.valueOf(VisitorDataWorkflowSingeltonPref.getInstance().getVisitorField(getApplicationContext(), "visitorId")),
                VisitorWorkflowEngineTypeEnum.take_picture.toString(), getApplicationContext());
        image.setImageBitmap(bitmap);

        TextView txt = (TextView) findViewById(R.id.txt_visit_visitor_to_confirm_name);
        txt.setText(VisitorDataWorkflowSingeltonPref.getInstance().getVisitorField(getApplicationContext(), "visitor_first_name") + " " + VisitorDataWorkflowSingeltonPref.getInstance().getVisitorField(getApplicationContext(), "visitor_last_name"));
        // The front desk font colour string goes through Color.parseColor, which throws
        // IllegalArgumentException for an unrecognised format.
        txt.setTextColor(Color.parseColor(ApplicationSingelton.getInstance().getFrontDesk(getApplicationContext()).getFrontDeskTerminalSettings().getFontColor()));

        // The host shown is the one stored in the local database, not one passed in with the
        // visit.
        DBHostEntity hostModel = dbHandler.getHost();
        String hostLongValue = hostModel.getFirstName() + " " + hostModel.getLastName();
        TextView textView = (TextView) findViewById(R.id.txtSignaturePadDescription);
        // Only the first call caches the layout's text; every later call reuses that cached value.
        if (signaturePadDescriptionText == null) {
            signaturePadDescriptionText = textView.getText().toString();
        }
        String text = signaturePadDescriptionText + " " + "(" + hostLongValue + ")";
        textView.setText(text);
        // Looks up the same view as textView and forces its colour to black after the theming in
        // transFormComponents.
        TextView txtDescription = (TextView) findViewById(R.id.txtSignaturePadDescription);
        txtDescription.setTextColor(Color.parseColor("#000000"));

    }

    public void requestCardDispenserPermission(Context mContext) {

        Log.i("" , "CAMERA permission has NOT been granted. Requesting permission.");

        // Passes the SDK's card dispenser definition to PermissionRequestor without waiting for
        // the result. The next startReadingCard call checks the permission again.
        PermissionRequestor.requestCardDispenserPermission(mContext, KioskCardDispenser.getCardDispenserDefinition());
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d("KEY PRESSED", "-----------cassign cardt--------------");
        // Shift and Enter are dropped, so only the characters themselves reach the queue. Every
        // key-up, including these, returns true and is consumed.
        if (keyCode == KeyEvent.KEYCODE_SHIFT_LEFT || keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT || keyCode == KeyEvent.KEYCODE_ENTER) {
        } else {
            // getUnicodeChar applies the event's meta state. Non-printing keys give 0, and that
            // character is still queued.
            char key = (char) event.getUnicodeChar();
            DalnovexKeyEvent dalnovexKeyEvent = new DalnovexKeyEvent(keyCode, key, true, event);
            Log.d("KEY PRESSED", String.valueOf(dalnovexKeyEvent.unicodeChar));
            // The queue is null after onDestroy, and keys are then discarded.
            if (eventQueue != null) {
                eventQueue.add(dalnovexKeyEvent);
            }
        }
        return true;
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void myResponseReceiver(String response) {
        // Ignores the response text and starts a new card read attempt.
        startReadingCard();
    }

    /**
     * Static, so it has no implicit reference to the activity; it keeps one explicitly in activity
     * for the callbacks in onPostExecute. The result map carries a single "json" entry.
     */
    private static class AnalysingKeyBoardInputTask extends AsyncTask<Void, Void, HashMap<String, Object>> {

        public MyResponseListener myResponse;
        public ProgressDialog progrDialog;
        private boolean duplicateBlocker;
        private Context context;
        private Activity activity;
        /**
         * Set once a card is seen as inserted, so the recursive retries in readKeyStrokeReader do
         * not ask wasCardInserted again. It is cleared when a read attempt ends with a result.
         */
        private boolean testing_cardAt4P = false;

        public AnalysingKeyBoardInputTask(Context context) {
            this.context = context;
            this.activity = (Activity) context;
        }

        @Override
        protected HashMap<String, Object> doInBackground(final Void... params) {
            // Drops any keys queued before the card is fetched.
            eventQueue = new ConcurrentLinkedQueue<DalnovexKeyEvent>();

            // Obtained from CardDispenserFactory with the same 310N type and settings. The
            // activity's CardDispenserManager is not used on this path.
            CardDispenser cardDispenser = CardDispenserFactory.getCardDispenser(CardDispenserType.CardDispenser310N, context,
                    ApplicationSingelton.getInstance().getCardDispenserSettings(context));
            CardDispenserFacade cdFacade = new CardDispenserFacade(context, cardDispenser);


            try {
                // A failure to take a card from the stacker is only printed; the read below still
                // runs.
                cardDispenser.getCardFromStacker();
            } catch (CardDispenserException e) {
                e.printStackTrace();
            }

            // Yields the card number, the "NOTHINGFOUNDSADEVIO" sentinel or null.
            String cardData = readKeyStrokeReader(cdFacade);

            //run javascript
            CardDispenserSettings cardDispenserSetContainer = ApplicationSingelton.getInstance().getCardDispenserHostAuthenticationSettings(context);
            // The optional host-authentication card processor rewrites the raw number with its
            // configured script. This happens only when the settings exist, the processor is
            // active and its script text is not empty.
            if (cardDispenserSetContainer != null) {
                if (cardDispenserSetContainer.isCardProcessorActive()) {
                    if (!TextUtils.isEmpty(cardDispenserSetContainer.getCardProcessor())) {
                        cardData = CardDispenserFactory.parseDynamicJavascript(cardData, cardDispenserSetContainer);
                    }
                }
            }

            // A fresh queue again, so keys arriving after the read are not left for the next
            // attempt.
            eventQueue = new ConcurrentLinkedQueue<DalnovexKeyEvent>();
            HashMap<String, Object> result = new HashMap<>();
            JSONObject json = new JSONObject();
            // Null, blank or the sentinel all count as no card read.
            if (StringUtils.isNotBlank(cardData) && !cardData.equals("NOTHINGFOUNDSADEVIO")) {
                Log.i("", cardData);
                try {
                    // Builds the body for POST visit/accesscard/assign: access_card, visit_id,
                    // visitor_id and self_check_in set to true.
                    Integer visitorId = Integer.valueOf(VisitorDataWorkflowSingeltonPref.getInstance()
                            .getVisitorField(context, "visitorId"));
                    JSONObject sendingObject = new JSONObject();
                    sendingObject.put("access_card", cardData);
                    sendingObject.put("visit_id", VisitDataWorkflowSingelton.getInstance().getVisitId());
                    sendingObject.put("visitor_id", visitorId);
                    sendingObject.put("self_check_in", true);
                    HttpRequestsCallHttpsURLConnection connector = new HttpRequestsCallHttpsURLConnection();
                    HashMap<String, Object> resultAssignAccessCard =
                            connector.callServer("visit/accesscard/assign", sendingObject, "POST", context);
                    JSONObject resultJson = (JSONObject) resultAssignAccessCard.get("json");
                    // success and message fall back to "false" and a generic text when the
                    // response or the keys are missing. getString turns a JSON boolean into "true"
                    // or "false", so "true" and "1" both count as success.
                    String status = "false";
                    if (resultJson != null && resultJson.has("success")) {
                        status = resultJson.getString("success");
                    }

                    String message = "Something went wrong";
                    if (resultJson != null && resultJson.has("message")) {
                        message = resultJson.getString("message");
                    }
                    if (status.equals("true") || status.equals("1")) {
                        JSONObject dataAssignAccess = resultJson.getJSONObject("data");
                        // A missing or null access_system means no access-system wait, and the
                        // card is kept.
                        String accessCardAccessSystem = "false";
                        if (dataAssignAccess != null && dataAssignAccess.has("access_system")
                                && !dataAssignAccess.isNull("access_system")) {
                            accessCardAccessSystem = dataAssignAccess.getString("access_system");

                        }
                        boolean cardCaptured = false;
                        if (accessCardAccessSystem.equals("true") || accessCardAccessSystem.equals("1")) {
                            Integer visitId = VisitDataWorkflowSingelton.getInstance().getVisitId();
                            String entityId = dataAssignAccess.getString("entity_id");
                            boolean valueDispacher = false;
                            // accessSystemWaitTime is a count of polls, and each unfinished poll
                            // sleeps 1 s. A value of 5 allows up to five GETs and about 5 s of
                            // sleeping before giving up.
                            int accessSystemWaitTime = ApplicationSingelton.getInstance().getCardDispenserSettings(context).getAccessSystemWaitTime();
                            for (int i = 0; i < accessSystemWaitTime; i++) {
                                HashMap<String, Object> resultAccessSystem = connector.callServer("access_system/processing/" + visitId + "/" + entityId, null, "GET", context);
                                JSONObject jsonAccessSystem = (JSONObject) resultAccessSystem.get("json");
                                // A poll without JSON ends the loop with valueDispacher still
                                // false, so the card is captured below.
                                if (jsonAccessSystem == null) {
                                    break;
                                }
                                JSONObject dataAccessSystem = jsonAccessSystem.getJSONObject("data");
                                String processingStatus = dataAccessSystem.getString("processingStatus");
                                if (processingStatus.equals("finished")) {
                                    // A finished poll without processingData keeps the card.
                                    if (!dataAccessSystem.isNull("processingData")) {
                                        String processingData = dataAccessSystem.getString("processingData");
                                        JSONObject accesSystemJson = new JSONObject(processingData);
                                        boolean processingSuccess = true;
                                        if (accesSystemJson.has("success")) {
                                            // A missing success key in processingData counts as
                                            // success, so only an explicit false captures the
                                            // card.
                                            processingSuccess = accesSystemJson.getBoolean("success");
                                        }

                                        if ((processingSuccess == false)) {
                                            cardDispenser.captureCard();
                                            cardCaptured = true;
                                        }
                                    }
                                    valueDispacher = true;
                                    break;
                                } else {
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException ie) {
                                        ie.printStackTrace();
                                    }
                                }
                            }
                            // The polls ran out without a "finished" status, or a poll returned no
                            // JSON, so the card is withdrawn.
                            if (valueDispacher == false) {
                                cardDispenser.captureCard();
                                cardCaptured = true;
                            }
                        }
                        // A captured card replaces the server's success answer with a failure, so
                        // onPostExecute will not update the visit.
                        if (cardCaptured) {
                            json.put("success", false);
                            json.put("message", "Access card could not be issued");
                            result.put("json", json);
                        } else {
                            // Otherwise the server's own response, with its success flag, is
                            // passed on unchanged.
                            result.put("json", resultJson);
                        }
                    } else {
                        // A failed assignment captures the card, logs the request body and reports
                        // the server's message.
                        cardDispenser.captureCard();

                        ApplicationSingelton.getInstance().log(0, "CardDispenserManager - onReadFromBackDispenseAccessCard", "cardData : " + sendingObject.toString());
                        json.put("success", false);
                        json.put("message", message);
                        result.put("json", json);
                    }

                } catch (JSONException | CardDispenserException e) {
                    // A malformed response or a dispenser error also reports a failure and
                    // captures the card. An error while doing that is swallowed.
                    ApplicationSingelton.getInstance().logException(e);
                    try {
                        json.put("success", false);
                        json.put("message", e.getMessage());
                        result.put("json", json);
                        cardDispenser.captureCard();
                    } catch (JSONException | CardDispenserException e1) {

                    }
                }
            } else {
                // No usable card number: report the failure and capture whatever card is in the
                // dispenser.
                try {
                    json.put("success", false);
                    json.put("message", "Could not read a access card");
                    result.put("json", json);
                    cardDispenser.captureCard();
                } catch (JSONException | CardDispenserException e) {
                    ApplicationSingelton.getInstance().logException(e);
                }
            }
            // Runs after every outcome: the stacker count drops by one per attempt, then the
            // dispenser is reset and card insertion is blocked.
            ApplicationSingelton.getInstance().decreaseStackerCount(context);
            try {
                cardDispenser.resetDevice();
                cardDispenser.blockInsertCard();
            } catch (CardDispenserException e) {
                e.printStackTrace();
            }

            return result;
        }

        private String readKeyStrokeReader(CardDispenserFacade cdFacade) {
            // Starts the shared retry count at 0.
            return readKeyStrokeReader(0, cdFacade);
        }

        /**
         * Reads one card number typed by the keystroke reader into eventQueue. A card away from
         * the reader position is moved there, then read again after 1 s; each move counts as a
         * try. At the reader, an empty read is retried twice after moving home and back, so at
         * most three read windows run. Returns the number, "NOTHINGFOUNDSADEVIO" when every
         * window stays empty, or null when no card was inserted, the card never reached the
         * reader after three tries, or the dispenser throws.
         */
        private String readKeyStrokeReader(int countTry, CardDispenserFacade cdFacade) {
            try {
                CardDispenser cardDispenser = CardDispenserFactory.getCardDispenser(CardDispenserType.CardDispenser310N, context,
                        ApplicationSingelton.getInstance().getCardDispenserSettings(context));
                // Once testing_cardAt4P is set, recursive calls skip the wasCardInserted check.
                if (testing_cardAt4P || cardDispenser.wasCardInserted(context)) {
                    testing_cardAt4P = true;
                    // move card to reader position
                    if (!cardDispenser.isCardAtReaderPosition(context)) {
                        Log.d("Card Dispenser", "Move card to reader position");
                        cardDispenser.moveCardToIcc();
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (countTry >= 2) {
                            testing_cardAt4P = false;
                            return null;
                        }
                        return readKeyStrokeReader(countTry + 1, cdFacade);
                    } else {
                        Log.d("Card Dispenser", "read card");
                        boolean reading = true;
                        long time = System.currentTimeMillis();
                        String sb = "";
                        // Busy-polls for up to 2000 ms. The static field is re-read on each pass,
                        // so a replaced queue is picked up.
                        while (reading && System.currentTimeMillis() - time < 2000) {
                            ConcurrentLinkedQueue<DalnovexKeyEvent> queue = eventQueue;
                            Object input = queue != null ? queue.poll() : null;
                            if (input != null && (input instanceof DalnovexKeyEvent)) {
                                DalnovexKeyEvent inputEvent = (DalnovexKeyEvent) input;
                                sb += inputEvent.unicodeChar;
                                // The reader ends a number with "sss". Keys 0, a, 1, b, s, s, s
                                // build "0a1bsss", which becomes "0A1B". replace removes every
                                // "sss", not only the trailing one. If the window ends without the
                                // terminator, the partial text is returned unchanged and not
                                // upper-cased.
                                if (sb.endsWith("sss")) {
                                    Log.d("end", sb);
                                    sb = sb.replace("sss", "");
                                    sb = sb.toUpperCase();
                                    Log.d("", "" + sb);
                                    reading = false;
                                }
                            }
                        }
                        // countTry is shared by moves and empty reads. After one move the read
                        // starts at countTry 1, so an empty window is retried once at 2 and then
                        // the sentinel is returned: only two read windows run.
                        if (TextUtils.isEmpty(sb) && countTry < 2) {
                            // The card is moved home and back to the reader position before the
                            // next window.
                            cardDispenser.moveCardToHomePosition();
                            cardDispenser.moveCardToIcc();
                            return readKeyStrokeReader(countTry + 1, cdFacade);
                        }
                        testing_cardAt4P = false;

                        if (!TextUtils.isEmpty(sb)) {
                            Log.i("the card", sb);

                            return sb;
                        } else {
                            return "NOTHINGFOUNDSADEVIO";
                        }
                    }

                } else {
                    // wait 100ms
                    try {
                        // Sleeps once and falls through to return null; there is no loop waiting
                        // for insertion here.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            } catch (CardDispenserException e) {
                // Any dispenser error ends the read with null, and the flag is not cleared.
                return null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(HashMap<String, Object> result) {
            Log.d("EVENT IN THREAD", "--------------onPostExecute-----------");
            // progrDialog is public and only cancelled here if a caller set it.
            if (progrDialog != null) {
                progrDialog.cancel();
            }
            try {
                // Runs on the UI thread. Success "true" or "1" leads to updateVisitInformation.
                // Anything else, including a missing json entry, leads to
                // showErrorDialogBoxOkGoHome, and so does a cast failure through the catch.
                JSONObject json = (JSONObject) result.get("json");
                String status = "false";
                if (json != null && json.has("success")) {
                    status = json.getString("success");
                }
                if (status.equals("true") || status.equals("1")) {
                    ((VisitVisitorToConfirmActivity) this.activity).updateVisitInformation();
                } else {
                    ((VisitVisitorToConfirmActivity) this.activity).showErrorDialogBoxOkGoHome("Something went wrong. Please try again.");
                }
            } catch (Exception ex) {
                ((VisitVisitorToConfirmActivity) this.activity).showErrorDialogBoxOkGoHome("Something went wrong. Please try again.");
            }

        }
    }

}
