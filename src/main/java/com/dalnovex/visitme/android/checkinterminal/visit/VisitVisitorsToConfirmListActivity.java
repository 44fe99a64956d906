/*
 * Shows the visitors waiting for a host's confirmation as a list and passes the tapped visitor on
 * to the confirmation screen. onCreate reads host_id and visit_id from the intent extras and
 * stores the host id in the local database. It also loads the front desk colors and asks the
 * server manager for that host's visitors to confirm. Rows live in m_cardlist, which
 * insertOrderedBadgeID keeps ordered by first name and which setListAdapter binds through
 * MyCustomAdapter using those colors. A tap writes the visitor's visit id, names, id and picture
 * into the workflow singletons and opens VisitVisitorToConfirmActivity.
 */
package com.dalnovex.visitme.android.checkinterminal.visit;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.ShowMessageActivity;
import com.dalnovex.visitme.android.checkinterminal.WelcomeActivity;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.apphelper.Base64Helper;
import com.dalnovex.visitme.android.checkinterminal.apphelper.Errormessage;
import com.dalnovex.visitme.android.checkinterminal.apphelper.HeaderBuilder;
import com.dalnovex.visitme.android.checkinterminal.components.ComponentType;
import com.dalnovex.visitme.android.checkinterminal.models.VisitorToCofirmRowElement;
import com.dalnovex.visitme.android.checkinterminal.services.ServerException;
import com.dalnovex.visitme.android.checkinterminal.services.ServerManager;
import com.dalnovex.visitme.android.checkinterminal.services.db.DBHostEntity;
import com.dalnovex.visitme.android.checkinterminal.services.db.DatabaseHandler;
import com.dalnovex.visitme.android.checkinterminal.workflow.VisitDataWorkflowSingelton;
import com.dalnovex.visitme.android.checkinterminal.workflow.VisitorDataWorkflowSingeltonPref;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class VisitVisitorsToConfirmListActivity extends ListActivity {

    private EditText edittext;
    private ServerManager sManager = new ServerManager(VisitVisitorsToConfirmListActivity.this);
    /**
     * Backing list for the rows; setListAdapter hands this list to the adapter, and
     * insertOrderedBadgeID inserts into it in first-name order.
     */
    private ArrayList<VisitorToCofirmRowElement> m_cardlist = new ArrayList<VisitorToCofirmRowElement>();
    private ArrayList<VisitorToCofirmRowElement> m_cardlist_sort = new ArrayList<VisitorToCofirmRowElement>();
    boolean asyncTaskActive = false;
    int textlength = 0;
    /**
     * Holds -1 until onCreate reads the visit_id extra.
     */
    private Integer visit_id = -1;
    /**
     * These defaults are replaced in onCreate by all three colors from the front desk terminal
     * settings. Because getView parses them with Color.parseColor for every row, they have to stay
     * color strings that Color.parseColor accepts.
     */
    private String mainColor = "#235325"; // Green
    private String fontColor = "#000000";
    private String backGroundColor = "#ffffff";
    /**
     * Set by the first list tap, so further taps on this instance start no further confirmation
     * screen.
     */
    private boolean alreadySelected = false;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.visit_visitor_to_confirm_list);
        HeaderBuilder.buildHeaderNoPageStatus(this);
        // Hides the status and navigation bars; with the immersive sticky flag a swipe only shows
        // them briefly before they hide again.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // The starting intent is expected to carry host_id and visit_id; Bundle.getInt returns 0
        // for a key that is missing.
        Bundle b = getIntent().getExtras();
        Integer host_id = b.getInt("host_id");
        visit_id = b.getInt("visit_id");
        DatabaseHandler dbHelper = new DatabaseHandler(this);
        DBHostEntity dbHostE = new DBHostEntity();
        dbHostE.setEntityId(host_id);
        // Records a host entity that holds only this id in the local database.
        dbHelper.addHost(dbHostE);
        this.mainColor = ApplicationSingelton.getInstance().getFrontDesk(getApplicationContext())
                .getFrontDeskTerminalSettings().getMainColor();
        this.fontColor = ApplicationSingelton.getInstance().getFrontDesk(getApplicationContext())
                .getFrontDeskTerminalSettings().getFontColor();
        this.backGroundColor = ApplicationSingelton.getInstance()
                .getFrontDesk(getApplicationContext()).getFrontDeskTerminalSettings().getBackgroundColor();

        // A ServerException is only shown as a long toast, and the screen stays open with whatever
        // rows it has.
        try {
            sManager.getVisitorsToConfirm(host_id);
        } catch (ServerException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }

        // Pan the window when the keyboard shows
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Registers this screen as the current UI and themes the cancel button, header text and
        // background by their string keys.
        ApplicationSingelton.getInstance().setCurrentUI(getClass().getSimpleName(), getApplicationContext());
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnVisitVisitorToConfirmListCancel,
                "btnCancel", ComponentType.BUTTON_CANCEL);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.txtVisitVisitorToConfirmHeader,
                "boxSelectVisitorToConfirm", ComponentType.TEXT_VIEW_TOP);

        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.background, "background",
                ComponentType.BACKGROUND);
    }

    @Override
    protected void onPause() {

        super.onPause();
        if (sManager != null) {
            sManager = null;
        }
    }

    /**
     * Renders each VisitorToCofirmRowElement into the row layout, reading the font and main colors
     * from the enclosing activity's fields.
     */
    public class MyCustomAdapter extends ArrayAdapter<VisitorToCofirmRowElement> {

        private ArrayList<VisitorToCofirmRowElement> items;

        public MyCustomAdapter(Context context, int textViewResourceId,
                ArrayList<VisitorToCofirmRowElement> objects) {
            super(context, textViewResourceId, objects);
            // The adapter keeps the list it was built with, and getView indexes into it by
            // position.
            items = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;

            // A recycled row view is reused; a new row is inflated only when none is handed in.
            if (v == null) {

                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.visit_visitor_to_confirm_list_row, null);
            }

            VisitorToCofirmRowElement data = items.get(position);
            // A null element leaves the row's views as they were inflated or recycled.
            if (data != null) {
                TextView firstTT = (TextView) v.findViewById(R.id.toptext);

                TextView text = (TextView) v.findViewById(R.id.bottomtext);
                CircleImageView iconBadge = (CircleImageView) v.findViewById(R.id.badge_icon);
                if (firstTT != null) {
                    // The label string, first name and last name are joined with single spaces and
                    // drawn in the font color.
                    firstTT.setText(getResources().getString(R.string.visitor_to_confirm_list_name) + " "
                            + data.getFirst_name() + " " + data.getLast_name());
                    firstTT.setTextColor(Color.parseColor(fontColor));
                }
                if (text != null) {
                    text.setText(getResources().getString(R.string.visitor_to_confirm_list_company) + " "
                            + data.getFirst_name());
                    text.setTextColor(Color.parseColor(fontColor));
                }
                if (iconBadge != null) {
                    // The picture arrives as Base64 text and is decoded into a bitmap for the
                    // round badge, whose border takes the main color.
                    iconBadge.setImageBitmap(Base64Helper.base64ToBitmap(
                            data.getPictureBase64(getApplicationContext()), getApplicationContext()));
                    iconBadge.setBorderColor(Color.parseColor(mainColor));
                }

            }
            return v;

        }

    }

    public void onButtonClick(View v) {
        switch (v.getId()) {
        // FLAG_ACTIVITY_CLEAR_TOP brings back a welcome screen already in the task and finishes
        // the activities above it.
        case R.id.btnVisitVisitorToConfirmListCancel: {
            // back to welcome screen.
            startActivity(new Intent(getApplicationContext(), WelcomeActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            break;
        }
        }
    }

    @Override
    public void onBackPressed() {
        // Disabled back button here
    }

    /**
     * Inserts a row into m_cardlist ordered by first name using String.compareTo: the row goes
     * before the first entry whose first name sorts after it. For a list Anna, Carl, adding Bea
     * stops at i = 1 (Carl sorts after Bea) and gives Anna, Bea, Carl. Adding Dan finds no later
     * name and is added at i + 1 when i reaches count - 1. A row whose first name equals an
     * existing one is added at the end.
     */
    public void insertOrderedBadgeID(VisitorToCofirmRowElement currentMeasurement) {
        VisitorToCofirmRowElement insertMeasurement = new VisitorToCofirmRowElement();
        int count = 0, i = 0;
        count = m_cardlist.size();
        // An empty list simply takes the row as its first element.
        if (count == 0) {
            m_cardlist.add(0, currentMeasurement);
        } else {

            for (i = 0; i < count; i++) {
                if (m_cardlist.get(i).getFirst_name().compareTo(currentMeasurement.getFirst_name()) > 0) {
                    m_cardlist.add(i, currentMeasurement);
                    return;
                }
                if (m_cardlist.get(i).getFirst_name().compareTo(currentMeasurement.getFirst_name()) == 0) {
                    if (m_cardlist.get(i).getFirst_name().compareTo(currentMeasurement.getFirst_name()) > 0) {
                        m_cardlist.add(i, currentMeasurement);
                    } else {
                        m_cardlist.add(currentMeasurement);
                    }
                    return;
                }
                if (m_cardlist.get(i).getFirst_name().compareTo(currentMeasurement.getFirst_name()) != 0) {
                    if (i == count - 1) {
                        m_cardlist.add(i + 1, currentMeasurement);
                    }
                }
            }
        }
    }

    /**
     * Binds m_cardlist to the list view through MyCustomAdapter, using the row layout as the
     * resource.
     */
    public void setListAdapter() {
        MyCustomAdapter adapter = new MyCustomAdapter(VisitVisitorsToConfirmListActivity.this,
                R.layout.visit_visitor_to_confirm_list_row, m_cardlist);
        setListAdapter(adapter);

    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The element comes from the adapter, so the position indexes the list the adapter was
        // built on.
        Object o = this.getListAdapter().getItem(position);
        VisitorToCofirmRowElement visitor = (VisitorToCofirmRowElement) o;
        // Only the first tap takes effect: the flag is only ever set to true here, so any later
        // tap on this instance is ignored.
        if (!alreadySelected) {
            alreadySelected = true;
            // The visit id goes to the visit workflow singleton, while names, visitor id and
            // picture go to the preference-backed visitor store.
            VisitDataWorkflowSingelton.getInstance().setVisitField("visitId",
                    visitor.getVisitId());
            VisitorDataWorkflowSingeltonPref.getInstance().setVisitorField(getApplicationContext(),
                    "visitor_first_name", visitor.getFirst_name());
            VisitorDataWorkflowSingeltonPref.getInstance().setVisitorField(getApplicationContext(),
                    "visitor_last_name", visitor.getLast_name());
            VisitorDataWorkflowSingeltonPref.getInstance().setVisitorField(getApplicationContext(),
                    "visitorId", String.valueOf(visitor.getEntityId()));

            // The picture is converted from its Base64 form into a byte array before being stored.
            VisitorDataWorkflowSingeltonPref.getInstance().setVisitorBitmap(getApplicationContext(),
                    "picture",
                    Base64Helper.base64ToByteArray(visitor.getPictureBitmap(getApplicationContext()),
                            getApplicationContext()));
            // CLEAR_TOP brings back a confirmation screen already in the task and finishes the
            // activities above it.
            Intent viToEx = new Intent(getApplicationContext(), VisitVisitorToConfirmActivity.class);
            viToEx.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(viToEx);
        }

    }

    /**
     * Shows a modal alert whose text comes from an Errormessage built from the key; its OK button
     * only dismisses it.
     */
    public void showErrorDialogBox(String key) {
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getResources().getString(R.string.db_title))
                .setMessage(new Errormessage(key, getApplicationContext()).get_errorText())
                .setPositiveButton(getResources().getString(R.string.db_okay), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    /**
     * Passes the message key, not the resolved text, to ShowMessageActivity under the extra
     * "message".
     */
    public void showMessageAndBackToHome(String key) {
        Intent i = new Intent(getApplicationContext(), ShowMessageActivity.class);
        i.putExtra("message", key);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

}
