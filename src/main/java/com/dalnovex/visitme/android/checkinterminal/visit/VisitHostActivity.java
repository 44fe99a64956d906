/*
 * Lets a visitor look up a host by name against a backend autocomplete endpoint, stores the chosen
 * host in the local database and then moves on in the visitor workflow. Each onResume calls
 * initView, which reads the current workflow element and sets up either one combined name field or
 * separate last-name and first-name fields, each backed by a DalnovexAutocompleteAdapter. The
 * field listeners keep last_name_string, first_name_string and isNameFieldFocused current, and the
 * adapter's autocomplete reads them to build the request. Picking a suggestion runs onItemClick,
 * which replaces the stored host, shows the host card and enables Next. onButtonClick then routes
 * Back, Next, edit and can't-find actions, depending on photo station mode and host-confirm
 * lookup.
 */
package com.dalnovex.visitme.android.checkinterminal.visit;

import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.WelcomeActivity;
import com.dalnovex.visitme.android.checkinterminal.apphelper.AndroidBug5497Workaround;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.apphelper.Base64Helper;
import com.dalnovex.visitme.android.checkinterminal.apphelper.HeaderBuilder;
import com.dalnovex.visitme.android.checkinterminal.apphelper.cache.TranslateCache;
import com.dalnovex.visitme.android.checkinterminal.components.ComponentType;
import com.dalnovex.visitme.android.checkinterminal.components.DelayAutoCompleteTextView;
import com.dalnovex.visitme.android.checkinterminal.fontawsome.FontCache;
import com.dalnovex.visitme.android.checkinterminal.models.FrontDeskTerminalSettings;
import com.dalnovex.visitme.android.checkinterminal.models.Host;
import com.dalnovex.visitme.android.checkinterminal.photostation.HostDataActivity;
import com.dalnovex.visitme.android.checkinterminal.services.db.DBHostEntity;
import com.dalnovex.visitme.android.checkinterminal.services.db.DBWorkflowResourceData;
import com.dalnovex.visitme.android.checkinterminal.services.db.DatabaseHandler;
import com.dalnovex.visitme.android.checkinterminal.workflow.VisitorWorkflowSingelton;
import com.dalnovex.visitme.android.checkinterminal.workflow.WorkflowActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements OnItemClickListener so that both search fields share one selection handler,
 * onItemClick.
 */
public class VisitHostActivity extends WorkflowActivity implements AdapterView.OnItemClickListener
{

    private final int minEnteredLetters = 5;
    /**
     * Tag for the network and URL errors that autocomplete logs.
     */
    private static final String LOG_TAG = "Dalnovex Autocomplete";
    /**
     * The current workflow element, assigned at the start of each initView. Its host lookup
     * configuration decides the field layout in initView and the extra line in the adapter's
     * getView. Adapters are created only after it is assigned.
     */
    DBWorkflowResourceData element = null;

    /**
     * The combined name field in single-field mode, or the last-name field otherwise. It is the
     * only field whose adapter gets the error TextView.
     */
    DelayAutoCompleteTextView autoCompView;
    /**
     * Assigned only in the two-field branch of initView and null until then, which is why
     * onItemClick checks it before use.
     */
    DelayAutoCompleteTextView autoCompViewFirstName;

    /**
     * Set by initView from the configured selection type. It chooses both the field layout and the
     * query string shape in autocomplete.
     */
    boolean isSingleField = true;

    /**
     * Copies of the two field texts, kept up to date by the text watchers and URL-encoded into the
     * query by autocomplete in two-field mode. last_name_string is also seeded from the stored
     * host.
     */
    String first_name_string = "";
    String last_name_string = "";

    /**
     * Loaded at the end of initView and written into the error TextView by publishResults when a
     * search returns no hosts.
     */
    private String msgHostNotFound = "";

    /**
     * True when the last-name field most recently gained focus and false after the first-name
     * field did. In two-field mode it decides which text goes into the query parameter and which
     * goes into the secondary parameter.
     */
    boolean isNameFieldFocused = true;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.visit_host_data);

        // Theming and icon setup run once here; the search state itself is rebuilt on every
        // onResume.
        this.transFormComponents();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Cancels the timer inherited from WorkflowActivity and clears the reference, so it does
        // not outlive this activity.
        if (countDownTimerSomeBodyThere != null)
        {
            countDownTimerSomeBodyThere.cancel();
            countDownTimerSomeBodyThere = null;
        }
    }

    private void transFormComponents()
    {
        // Registers this activity's simple class name as the current UI with the application
        // singleton.
        ApplicationSingelton.getInstance().setCurrentUI(getClass().getSimpleName(), getApplicationContext());

        // Each changeThemeColor call themes one view by id according to its ComponentType. The
        // string argument is passed as given, and the image and host name views use the overload
        // without it.
        ApplicationSingelton.getInstance().changeThemeColor(
                this,
                R.id.btnHostDataCancel,
                "btnCancel",
                ComponentType.BUTTON_CANCEL
        );
        ApplicationSingelton.getInstance().changeThemeColor(
                this,
                R.id.btnHostDataNext,
                "btnNext",
                ComponentType.BUTTON_NEXT
        );
        ApplicationSingelton.getInstance().changeThemeColor(
                this,
                R.id.btnHostDataBack,
                "btnBack",
                ComponentType.BUTTON_BACK
        );
        ApplicationSingelton.getInstance().changeThemeColor(
                this,
                R.id.img_visit_host_lookup,
                ComponentType.CIRCLE_IMAGE_VIEW
        );
        ApplicationSingelton.getInstance().changeThemeColor(
                this,
                R.id.txt_visit_host_lookup_name,
                ComponentType.TEXT_VIEW
        );
        ApplicationSingelton.getInstance().changeThemeColor(
                this,
                R.id.btnHostLookupEditHost,
                "btnHostLookupEditHost",
                ComponentType.BUTTON_EDIT
        );
        ApplicationSingelton.getInstance().changeThemeColor(
                this,
                R.id.et_host_data_field_value,
                "ETtxtName",
                ComponentType.DELAY_AUTO_COMPLETE_TEXT_VIEW
        );
        ApplicationSingelton.getInstance().changeThemeColor(
                this,
                R.id.et_host_data_field_value_firstname,
                "et_host_data_field_value_firstname",
                ComponentType.DELAY_AUTO_COMPLETE_TEXT_VIEW
        );
        ApplicationSingelton.getInstance().changeThemeColor(
                this,
                R.id.btnHostPhotoCantFindHost,
                "btnHostPhotoCantFindHost",
                ComponentType.BUTTON
        );
        ApplicationSingelton.getInstance().changeThemeColor(
                this,
                R.id.background,
                "background",
                ComponentType.BACKGROUND
        );

        // Color.parseColor throws IllegalArgumentException if the configured font color is not a
        // color string it understands, so the setting must be valid before this screen opens.
        String fontColor = ApplicationSingelton.getInstance().getFrontDesk(getApplicationContext()).getFrontDeskTerminalSettings().getFontColor();

        TextView txtHostSearchIcon = (TextView) findViewById(R.id.txtHostSearchIcon);
        // Both search icons use the FontAwesome typeface from FontCache and the front desk font
        // color.
        txtHostSearchIcon.setTypeface(FontCache.get(getApplicationContext(), "fontawesome-webfont.ttf"));
        txtHostSearchIcon.setTextColor(Color.parseColor(fontColor));

        TextView txtHostSearchIconFirstName = (TextView) findViewById(R.id.txtHostSearchIconFirstName);
        txtHostSearchIconFirstName.setTypeface(FontCache.get(getApplicationContext(), "fontawesome-webfont.ttf"));
        txtHostSearchIconFirstName.setTextColor(Color.parseColor(fontColor));

        // In photo station mode the slider dots are hidden.
        if (ApplicationSingelton.getInstance().isCurrentModePhotoStation(getApplicationContext()))
        {
            LinearLayout sliderDots = (LinearLayout) findViewById(R.id.sliderDots);
            sliderDots.setVisibility(View.GONE);
        }

    }

    @Override
    public void onResume()
    {
        super.onResume();

        // initView resets view visibility and the Next button, so the mode-specific controls and
        // labels are applied after it. The timer restarts last, once the screen is ready.
        this.hideToolbar();
        HeaderBuilder.buildHeader(this);

        AndroidBug5497Workaround.getInstance().assistActivity(this);

        this.initView();

        this.changeApplicationModeControls();
        this.changeApplicationModeLabels();
        this.restartCountDownTimerSomebodyThere();
    }

    /**
     * initialize view
     */
    public void initView()
    {

        // Read again on every initView, so a resume or an edit-host click picks up the current
        // workflow element.
        this.element = VisitorWorkflowSingelton.getInstance().getCurrentWorkflowListElement(getApplicationContext());

        // Puts the screen back into its search state. The host card is hidden and emptied, Next is
        // disabled and the search row is shown, so Next stays disabled until onItemClick stores a
        // host.
        LinearLayout linearLayoutHostInfo = (LinearLayout) findViewById(R.id.linearLayoutHostInfo);
        linearLayoutHostInfo.setVisibility(View.GONE);

        TextView search_host_txt_name = (TextView) findViewById(R.id.txt_visit_host_lookup_name);
        search_host_txt_name.setText("");

        Button btnNext = (Button) findViewById(R.id.btnHostDataNext);
        btnNext.setEnabled(false);

        LinearLayout linearLayoutSearchName = (LinearLayout) findViewById(R.id.linearLayoutSearchName);
        linearLayoutSearchName.setVisibility(View.VISIBLE);

        // Get a reference to the AutoCompleteTextView in the layout
        autoCompView = (DelayAutoCompleteTextView) findViewById(R.id.et_host_data_field_value);

        // Any selection type other than "single_field" gives two-field mode. A null selection type
        // would throw here.
        if (element.getTakeHostLookupConfiguration().getSelectionType().equals("single_field"))
        {
            isSingleField = true;
        }
        else
        {
            isSingleField = false;
        }

        // Only the main field's adapter gets this TextView. The first-name adapter receives null,
        // so an empty first-name search shows no message.
        TextView errorText = (TextView) findViewById(R.id.txtRegisterHostInfoError);

        autoCompView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // A new adapter is created on each initView, so suggestions from an earlier search are
        // dropped.
        autoCompView.setAdapter(new DalnovexAutocompleteAdapter(this, R.layout.visit_host_data_list_item, errorText));
        autoCompView.setLoadingIndicator((ProgressBar) findViewById(R.id.loading_indicator));
        autoCompView.setOnItemClickListener(this);

        String fontColor = ApplicationSingelton.getInstance().getFrontDesk(this).getFrontDeskTerminalSettings().getFontColor();

        autoCompView.setHintTextColor(Color.parseColor(fontColor));

        // With adjust-resize the window shrinks for the soft keyboard, so the suggestion list and
        // buttons stay on screen.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        DatabaseHandler db = new DatabaseHandler(getApplicationContext());
        // getHost returns the host saved by an earlier onItemClick, if any. It prefills the search
        // so a visitor who comes back to this step sees the previous choice.
        DBHostEntity host = db.getHost();

        if (host != null)
        {
            last_name_string = host.getLastName();

            if (isSingleField)
            {
                // Single-field mode shows first name, a space and last name; two-field mode puts
                // only the last name in this field and fills the first name further down.
                autoCompView.setText(host.getFirstName() + " " + last_name_string);
                autoCompView.requestFocus();
            }
            else
            {
                autoCompView.setText(last_name_string);
            }
            // Places the cursor after the prefilled text so typing continues at the end.
            autoCompView.setSelection(autoCompView.getText().length());

            autoCompView.setFocusableInTouchMode(true);

            // Asks for the soft keyboard implicitly for the prefilled field.
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(autoCompView, InputMethodManager.SHOW_IMPLICIT);
        }

        if (isSingleField)
        {
            // In single-field mode the configured autocomplete count is the value passed to
            // setmMinStringLength.
            this.autoCompView.setmMinStringLength(element.getTakeHostLookupConfiguration().getAutoCompleteCount());
        }
        else
        {
            LinearLayout linearLayoutSearchFirstName = (LinearLayout) findViewById(R.id.linearLayoutSearchFirstName);
            linearLayoutSearchFirstName.setVisibility(View.VISIBLE);

            autoCompViewFirstName = (DelayAutoCompleteTextView) findViewById(R.id.et_host_data_field_value_firstname);
            // When the last-name field gains focus, autocomplete sends its text as the query
            // parameter.
            autoCompView.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View view, boolean hasFocus)
                {
                    if (hasFocus)
                    {
                        isNameFieldFocused = true;
                    }
                }
            });
            autoCompView.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
                {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
                {
                    // Mirrors every change of the last-name text, so autocomplete sees the current
                    // value even though the filter runs off the UI thread.
                    last_name_string = charSequence.toString();
                }

                @Override
                public void afterTextChanged(Editable editable)
                {
                }
            });

            // The last-name field starts at 8 for setmMinStringLength. The first-name watcher
            // below lowers it to 3 when the first name is typed while the last name is empty.
            this.autoCompView.setmMinStringLength(8);

            String hintLastName = TranslateCache.getInstance().get("ETtxtLastName");
            this.autoCompView.setHint(hintLastName + " *");

            // The first name is prefilled only when the stored host has a positive entity id. The
            // true flag on AutoCompleteTextView.setText asks it to run filtering for the new text.
            if (host != null && host.getEntityId() > 0)
            {
                first_name_string = host.getFirstName();

                autoCompViewFirstName.requestFocus();
                autoCompViewFirstName.setText(first_name_string, true);

                if (VisitorWorkflowSingelton.getInstance().getEditMode(getApplicationContext()))
                {
                    // type and delete a space so the lookup runs again for the prefilled name
                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                Instrumentation inst = new Instrumentation();
                                Thread.sleep(500);
                                inst.sendKeyDownUpSync(KeyEvent.KEYCODE_SPACE);
                                Thread.sleep(100);
                                inst.sendKeyDownUpSync(KeyEvent.KEYCODE_DEL);
                                Thread.sleep(100);
                            }
                            catch (InterruptedException e) {}
                        }
                    }).start();
                }
            }
            else
            {
                // With no stored host, focus starts in the last-name field, which also sets
                // isNameFieldFocused to true.
                this.autoCompView.requestFocus();
            }

            // The first-name field starts at 3 for setmMinStringLength, and its watcher may change
            // this while the user types.
            autoCompViewFirstName.setmMinStringLength(3);

            String hintFirstName = TranslateCache.getInstance().get("ETtxtFirstName");
            autoCompViewFirstName.setHint(hintFirstName + " *");

            autoCompViewFirstName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            // No error TextView is given, so a first-name search with no result only clears the
            // suggestion list.
            autoCompViewFirstName.setAdapter(new DalnovexAutocompleteAdapter(this, R.layout.visit_host_data_list_item, null));
            autoCompViewFirstName.setLoadingIndicator((ProgressBar) findViewById(R.id.loading_indicator_firstname));
            autoCompViewFirstName.setOnItemClickListener(this);
            autoCompViewFirstName.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View view, boolean hasFocus)
                {
                    if (hasFocus)
                    {
                        // When the first-name field gains focus, autocomplete sends the first name
                        // as the query parameter and the last name as the secondary parameter.
                        isNameFieldFocused = false;
                    }
                }
            });

            autoCompViewFirstName.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
                {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
                {
                    // The thresholds are set before first_name_string is updated. For example, if
                    // the last name is empty when a first-name letter is typed, the last-name
                    // field drops to 3 and the first-name field rises to 8. Once a last name
                    // exists, the first-name field is set back to 3 on its next change.
                    if (TextUtils.isEmpty(last_name_string))
                    {
                        autoCompView.setmMinStringLength(3);
                        autoCompViewFirstName.setmMinStringLength(8);
                    }
                    else
                    {
                        autoCompViewFirstName.setmMinStringLength(3);
                    }
                    first_name_string = charSequence.toString();
                }

                @Override
                public void afterTextChanged(Editable editable)
                {
                }
            });

        }

        // The translated not-found message falls back to the given English text.
        msgHostNotFound = TranslateCache.getInstance().get("msgHostNotFound", "Cannot find host.");

    }

    public void onButtonClick(View view)
    {
        // Any button press stops the inherited timer first. It is restarted only by onResume, for
        // example when this activity is shown again.
        this.stopCountDownTimerSomebodyThere();

        Intent i;

        switch (view.getId())
        {
            case R.id.btnHostDataCancel:
                this.showCancelDialogBox();
                break;
            // Back returns to WelcomeActivity with CLEAR_TOP in photo station mode or during a
            // host-confirm lookup. Otherwise it starts the intent the workflow singleton returns
            // for the previous step.
            case R.id.btnHostDataBack:
                if (ApplicationSingelton.getInstance().isCurrentModePhotoStation(getApplicationContext()))
                {
                    startActivity(new Intent(getApplicationContext(), WelcomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
                else
                {
                    if (VisitorWorkflowSingelton.getInstance().isHostConfirmLookup(getApplicationContext()))
                    {
                        startActivity(new Intent(getApplicationContext(), WelcomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    }
                    else
                    {
                        startActivity(VisitorWorkflowSingelton.getInstance().backWorkflowComponent(getApplicationContext()));
                    }
                }
                break;
            // Next is enabled only by onItemClick after a host has been stored, so getHost below
            // is expected to return that host. In photo station mode Next goes to the picture step
            // instead.
            case R.id.btnHostDataNext:
                if (ApplicationSingelton.getInstance().isCurrentModePhotoStation(getApplicationContext()))
                {
                    startActivity(new Intent(getApplicationContext(), VisitTakePictureActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
                else
                {
                    if (VisitorWorkflowSingelton.getInstance().isHostConfirmLookup(getApplicationContext()))
                    {
                        // A host-confirm lookup opens the list of visitors to confirm for the
                        // stored host id, with visit_id set to -1. Other workflows continue with
                        // the next workflow component.
                        i = new Intent(getApplicationContext(), VisitVisitorsToConfirmListActivity.class);

                        DatabaseHandler dbHandler = new DatabaseHandler(getApplicationContext());

                        int hostId = dbHandler.getHost().getEntityId();

                        i.putExtra("host_id", hostId);
                        i.putExtra("visit_id", -1);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    }
                    else
                    {
                        startActivity(VisitorWorkflowSingelton.getInstance().nextWorkflowComponent(this));
                    }
                }
                break;
            // Opens HostDataActivity, which the layout offers only in photo station mode.
            case R.id.btnHostPhotoCantFindHost:
                i = new Intent(getApplicationContext(), HostDataActivity.class);
                startActivity(i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            // Edit host goes back to the search state. Next is disabled and themed again, as
            // onItemClick does after enabling it, and then initView, controls and labels are
            // rebuilt in the same order as onResume.
            case R.id.btnHostLookupEditHost:
                Button btnNext = (Button) findViewById(R.id.btnHostDataNext);
                btnNext.setEnabled(false);
                ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnHostDataNext, "btnNext", ComponentType.BUTTON_NEXT);
                this.initView();

                this.changeApplicationModeControls();
                this.changeApplicationModeLabels();

                break;
        }

    }

    /**
     * Stores the selected host and shows it in place of the search fields.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
    {
        // getItemAtPosition reads the adapter's getItem, so this is a Host from the latest search
        // results.
        Host host = (Host) adapterView.getItemAtPosition(i);

        // Clears the search text. The first-name field is cleared only when it exists and is
        // visible, which is the two-field case.
        autoCompView.setText("");
        if (!isSingleField)
        {
            if (autoCompViewFirstName != null && autoCompViewFirstName.isShown())
            {
                autoCompViewFirstName.setText("");
            }

        }

        //Save the selected host to the database
        DatabaseHandler db = new DatabaseHandler(this);

        // Copies the selected host, including its picture from getPictureBase64, into a database
        // entity.
        DBHostEntity dbEntity = new DBHostEntity();
        dbEntity.setEntityId(host.getEntityId());
        dbEntity.setFirstName(host.getFirst_name());
        dbEntity.setLastName(host.getLast_name());
        dbEntity.setPicture(host.getPictureBase64(getApplicationContext()));
        dbEntity.setFrontDeskEntityId(host.getFrontDeskEntityId());
        dbEntity.setRoomDirection(host.getRoomDirection());

        // Deleting all hosts before adding keeps a single stored host, which initView and the Next
        // button read back through getHost.
        db.deleteAllHosts();
        db.addHost(dbEntity);

        LinearLayout linearLayoutHostInfo = (LinearLayout) findViewById(R.id.linearLayoutHostInfo);
        linearLayoutHostInfo.setVisibility(View.VISIBLE);

        // The host card shows the stored picture decoded from Base64 and the first and last name.
        CircleImageView hostImage = (CircleImageView) findViewById(R.id.img_visit_host_lookup);
        hostImage.setImageBitmap(Base64Helper.base64ToBitmap(dbEntity.getPicture(), this));

        TextView search_host_txt_name = (TextView) findViewById(R.id.txt_visit_host_lookup_name);
        search_host_txt_name.setText(host.getFirst_name() + " " + host.getLast_name());

        // Enabling Next is re-themed straight away so the button shows its enabled state.
        Button btnNext = (Button) findViewById(R.id.btnHostDataNext);
        btnNext.setEnabled(true);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnHostDataNext, "btnNext", ComponentType.BUTTON_NEXT);

        // Both search rows are hidden so only the chosen host's card remains. Edit host calls
        // initView to bring them back.
        LinearLayout linearLayoutSearchName = (LinearLayout) findViewById(R.id.linearLayoutSearchName);
        linearLayoutSearchName.setVisibility(View.GONE);

        LinearLayout linearLayoutSearchFirstName = (LinearLayout) findViewById(R.id.linearLayoutSearchFirstName);
        linearLayoutSearchFirstName.setVisibility(View.GONE);

    }

    /**
     * autoCompView show error
     */
    private void autoCompViewError(String message)
    {
        autoCompView.setError(message);
    }

    /**
     * autoCompViewFirstName show error
     */
    private void autoCompViewFirstNameError(String message)
    {
        autoCompViewFirstName.setError(message);
    }

    /**
     * Serves suggestions from its own resultList, which the filter replaces. getCount and getItem
     * read only that list, not ArrayAdapter's internal storage.
     */
    class DalnovexAutocompleteAdapter extends ArrayAdapter implements Filterable
    {
        /**
         * Null until the first getCount, which replaces it with an empty list; publishResults
         * later replaces it with the latest results.
         */
        private ArrayList<Host> resultList;
        private Context mContext;
        private boolean doAutoComplete = true;
        /**
         * Receives the not-found message; it is null for the first-name adapter.
         */
        private TextView errorText = null;

        public DalnovexAutocompleteAdapter(Context context, int resource, TextView errorText)
        {
            super(context, resource);
            mContext = context;
            this.errorText = errorText;
        }

        @Override
        public int getCount()
        {
            // Lazily creates the empty list, so the suggestion list starts with a count of 0.
            if (resultList == null)
            {
                resultList = new ArrayList<Host>();
                return 0;
            }
            else
            {
                return resultList.size();
            }
        }

        @Override
        public Host getItem(int position)
        {
            // Returns null when the list is empty or the position is out of range; getView shows a
            // blank row for null.
            if (resultList != null && resultList.size() > 0)
            {
                if (resultList.size() > position)
                {
                    return resultList.get(position);
                }
                else
                {
                    // Position out of bounds
                    return null;
                }
            }
            else
            {
                return null;
            }
        }

        @Override
        public Filter getFilter()
        {
            // Filter runs performFiltering on a worker thread, so the blocking HTTP call in
            // autocomplete happens there and not on the UI thread.
            Filter filter = new Filter()
            {
                @Override
                protected FilterResults performFiltering(CharSequence constraint)
                {
                    FilterResults filterResults = new FilterResults();
                    // Values and count are set only for a non-empty host list. A null constraint,
                    // a failed request or zero hosts all leave the count at 0.
                    if (constraint != null)
                    {
                        ArrayList<Host> hosts = autocomplete(constraint.toString());
                        if (hosts != null && hosts.size() > 0)
                        {
                            filterResults.values = hosts;
                            filterResults.count = hosts.size();
                        }
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results)
                {
                    // publishResults runs on the UI thread. A non-empty result replaces resultList
                    // and refreshes the list; otherwise, for a non-null constraint, the list is
                    // emptied and the not-found message is shown before the data set is
                    // invalidated.
                    if (results != null && results.count > 0)
                    {
                        resultList = (ArrayList<Host>) results.values;
                        notifyDataSetChanged();
                    }
                    else
                    {
                        if (constraint != null)
                        {
                            resultList = new ArrayList<Host>();
                            if (errorText != null)
                            {
                                errorText.setText(msgHostNotFound);
                            }
                        }
                        notifyDataSetInvalidated();
                    }
                }
            };
            return filter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;

            // Reuses a recycled row view when one is offered and inflates the list item layout
            // only when none is.
            if (view == null)
            {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.visit_host_data_list_item, parent, false);
            }
            // Settings are read for every row; the picture border uses the front desk main color.
            FrontDeskTerminalSettings frontDeskTerminalSettings = ApplicationSingelton.getInstance().getFrontDesk(getApplicationContext()).getFrontDeskTerminalSettings();

            CircleImageView img_visit_host_list_item = (CircleImageView) view.findViewById(R.id.img_visit_host_list_item);
            img_visit_host_list_item.setBorderColor(Color.parseColor(frontDeskTerminalSettings.getMainColor()));

            TextView txt_visit_host_list_otem = (TextView) view.findViewById(R.id.txt_visit_host_list_otem);
            TextView txt_visit_host_list_extra = (TextView) view.findViewById(R.id.txt_visit_host_list_extra);

            Host host = getItem(position);
            if (host != null)
            {
                // Missing first or last names become empty strings, so the row shows the remaining
                // name with a space instead of the text null.
                String firstName = host.getFirst_name();
                if (TextUtils.isEmpty(firstName))
                {
                    firstName = "";
                }
                String lastName = host.getLast_name();
                if (TextUtils.isEmpty(lastName))
                {
                    lastName = "";
                }
                txt_visit_host_list_otem.setText(firstName + " " + lastName);

                img_visit_host_list_item.setImageBitmap(Base64Helper.base64ToBitmap(host.getPictureBase64(getApplicationContext()), getApplicationContext()));

                // The extra line shows the email, department or company name according to the
                // configured extra field. Both "none" and any unrecognised value hide it.
                if (!element.getTakeHostLookupConfiguration().getAutoCompleteExtraField().equals("none"))
                {
                    String autoCompleteExtraField = element.getTakeHostLookupConfiguration().getAutoCompleteExtraField();
                    if (autoCompleteExtraField.equals("email"))
                    {
                        String email = host.getEmail();
                        if (TextUtils.isEmpty(email))
                        {
                            email = "";
                        }
                        txt_visit_host_list_extra.setText(email);
                    }
                    else if (autoCompleteExtraField.equals("department"))
                    {
                        String tmpDepartment = host.getDepartment();
                        if (TextUtils.isEmpty(tmpDepartment))
                        {
                            tmpDepartment = "";
                        }
                        txt_visit_host_list_extra.setText(tmpDepartment);
                    }
                    else if (autoCompleteExtraField.equals("companyName"))
                    {
                        String tmpCompanyName = host.getCompanyName();
                        if (TextUtils.isEmpty(tmpCompanyName))
                        {
                            tmpCompanyName = "";
                        }
                        txt_visit_host_list_extra.setText(tmpCompanyName);
                    }
                    else
                    {
                        txt_visit_host_list_extra.setVisibility(View.GONE);
                    }
                }
                else
                {
                    txt_visit_host_list_extra.setVisibility(View.GONE);
                }

            }
            else
            {
                txt_visit_host_list_otem.setText("");
                txt_visit_host_list_extra.setVisibility(View.GONE);
            }

            // The configured font is applied to both row texts only when a font name is set.
            String font = frontDeskTerminalSettings.getFont();
            if (!TextUtils.isEmpty(font) && txt_visit_host_list_otem != null & txt_visit_host_list_extra != null)
            {
                txt_visit_host_list_otem.setTypeface(FontCache.get(getApplicationContext(), font));
                txt_visit_host_list_extra.setTypeface(FontCache.get(getApplicationContext(), font));
            }

            return view;
        }

        /**
         * Builds the search URL, sends a GET with the API key, parses the JSON response and turns
         * its data array into Host objects. Any URL, network or JSON failure is logged or
         * swallowed and leads to an empty or partial list, never an exception.
         */
        public ArrayList<Host> autocomplete(String input)
        {
            ArrayList<Host> resultList = new ArrayList<Host>();

            HttpsURLConnection conn = null;
            JSONObject jsonObj = new JSONObject();
            try
            {
                // The trimmed input is used only in single-field mode. Two-field mode ignores it
                // and sends the stored strings, for example last name "Smith" and empty first name
                // with the last-name field focused gives ?query=Smith&firstname=&limit=30.
                input = input.trim();
                StringBuilder sb = new StringBuilder();
                if (isSingleField)
                {
                    sb.append(ApplicationSingelton.getInstance().getBackendUrl(getApplicationContext()) + "host/autocomplete_terminal");
                }
                else
                {
                    if (isNameFieldFocused)
                    {
                        // Parameters are URL-encoded as UTF-8, so spaces and accented letters in
                        // names reach the backend intact.
                        sb.append(ApplicationSingelton.getInstance().getBackendUrl(getApplicationContext()) + "host/autocomplete_terminal");
                        sb.append("?query=");
                        sb.append(URLEncoder.encode(last_name_string, "utf8"));
                        sb.append("&firstname=");
                        sb.append(URLEncoder.encode(first_name_string, "utf8"));
                        sb.append("&limit=30");
                    }
                    else
                    {
                        sb.append(ApplicationSingelton.getInstance().getBackendUrl(getApplicationContext()) + "host/autocomplete_terminal");
                        sb.append("?query=");
                        sb.append(URLEncoder.encode(first_name_string, "utf8"));
                        sb.append("&lastname=");
                        sb.append(URLEncoder.encode(last_name_string, "utf8"));
                        sb.append("&limit=30");
                    }
                }

                // In single-field mode the query is appended here, for example input "  ann "
                // becomes ?query=ann&limit=30.
                if (isSingleField)
                {
                    sb.append("?query=" + URLEncoder.encode(input, "utf8"));
                    sb.append("&limit=30");
                }

                URL url = new URL(sb.toString());

                conn = (HttpsURLConnection) url.openConnection();

                // The backend is authenticated with an X-API-Key header taken from the singleton's
                // auth token. Only the connect time is limited, to 10 seconds.
                conn.setRequestProperty("X-API-Key", ApplicationSingelton.getInstance().getAuthToken(getApplicationContext()));
                conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(10000);

                conn.connect();

                // Only an HTTP 200 body is read; any other status leaves jsonObj empty, so no
                // hosts are returned.
                if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK)
                {
                    conn.getContentType();

                    // Reads the whole body line by line into one string before parsing it as a
                    // single JSON object.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder tmpSb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null)
                    {
                        tmpSb.append(line + "\n");
                    }
                    reader.close();
                    JSONTokener tokener = new JSONTokener(tmpSb.toString());

                    jsonObj = new JSONObject(tokener);

                }
            }
            catch (MalformedURLException e)
            {
                Log.e(LOG_TAG, "Error processing Places API URL", e);
            }
            catch (IOException e)
            {
                Log.e(LOG_TAG, "Error connecting to Places API", e);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            finally
            {
                // The connection is released in every case, including after an exception.
                if (conn != null)
                {
                    conn.disconnect();
                }
            }

            try
            {
                // Only the presence of a success key is checked. Without it, for example in the
                // empty object left after a failure, the method returns an empty list.
                if (jsonObj.has("success"))
                {
                    int countTotal = jsonObj.getInt("total_count");
                    JSONArray jsonArr = jsonObj.getJSONArray("data");

                    // Each item must have entityId, firstname, lastname, picture, email,
                    // department and companyName, because getString throws on a missing key. That
                    // exception ends the loop, and the hosts parsed so far are returned; for
                    // example, a failure on the third item returns the first two.
                    resultList = new ArrayList<Host>(jsonArr.length());
                    for (int i = 0; i < jsonArr.length(); i++)
                    {
                        Host host = new Host(
                                jsonArr.getJSONObject(i).getInt("entityId"),
                                jsonArr.getJSONObject(i).getString("firstname"),
                                jsonArr.getJSONObject(i).getString("lastname"),
                                jsonArr.getJSONObject(i).getString("picture")
                        );

                        host.setEmail((TextUtils.isEmpty(jsonArr.getJSONObject(i).getString("email"))) ? "" : jsonArr.getJSONObject(i).getString("email"));
                        host.setDepartment((TextUtils.isEmpty(jsonArr.getJSONObject(i).getString("department"))) ? "" : jsonArr.getJSONObject(i).getString("department"));
                        host.setCompanyName((TextUtils.isEmpty(jsonArr.getJSONObject(i).getString("companyName"))) ? "" : jsonArr.getJSONObject(i).getString("companyName"));

                        // frontDeskEntityId defaults to 0 when absent. roomDirection is set only
                        // when present, with an empty value stored as an empty string.
                        if (jsonArr.getJSONObject(i).has("frontDeskEntityId"))
                        {
                            host.setFrontDeskEntityId(jsonArr.getJSONObject(i).getInt("frontDeskEntityId"));
                        }
                        else
                        {
                            host.setFrontDeskEntityId(0);
                        }

                        if (jsonArr.getJSONObject(i).has("roomDirection"))
                        {
                            String roomDirection = "";

                            if (!TextUtils.isEmpty(jsonArr.getJSONObject(i).getString("roomDirection")))
                            {
                                roomDirection = jsonArr.getJSONObject(i).getString("roomDirection");
                            }

                            host.setRoomDirection(roomDirection);
                        }

                        resultList.add(host);
                    }
                }
            }
            catch (JSONException e) {}
            return resultList;
        }
    }

    /**
     * Left empty so the hardware back key does nothing; leaving this screen goes through the
     * buttons in onButtonClick.
     */
    @Override
    public void onBackPressed()
    {
        // disable back button
    }

    /**
     * The can't-find-host button is visible only in photo station mode, matching the
     * HostDataActivity route in onButtonClick.
     */
    private void changeApplicationModeControls()
    {
        Button cantFindHost = (Button) findViewById(R.id.btnHostPhotoCantFindHost);

        if (ApplicationSingelton.getInstance().isCurrentModePhotoStation(getApplicationContext()))
        {
            cantFindHost.setVisibility(View.VISIBLE);
        }
        else
        {
            cantFindHost.setVisibility(View.GONE);
        }
    }

    private void changeApplicationModeLabels()
    {
        // The top label uses the confirm-host text for a host-confirm lookup or in photo station
        // application mode, and the register-host text otherwise. This check calls
        // isApplicationModePhotoStation, not the isCurrentModePhotoStation used elsewhere in this
        // activity.
        if (VisitorWorkflowSingelton.getInstance().isHostConfirmLookup(getApplicationContext()) || ApplicationSingelton.getInstance().isApplicationModePhotoStation(getApplicationContext()))
        {
            ApplicationSingelton.getInstance().changeThemeColor(
                    this,
                    R.id.txtRegisterHostInfo,
                    "lblConfirmHostInfo",
                    ComponentType.TEXT_VIEW_TOP
            );
        }
        else
        {
            ApplicationSingelton.getInstance().changeThemeColor(
                    this,
                    R.id.txtRegisterHostInfo,
                    "lblRegisterHostInfo",
                    ComponentType.TEXT_VIEW_TOP
            );
        }
    }

}
