/*
 * Drives a visitor check-in as an ordered list of workflow steps, each tagged with an engine type
 * and shown by its own Activity. The single instance keeps no step list; every call rebuilds it,
 * either from workflow rows stored in DatabaseHandler for the selected visitor type or from a
 * built-in default sequence. Both sequences always end with summary and finished. A quick check-in
 * variant filters some steps out of that list. The current step index, the quick flag, the visitor
 * types and several flags live in WorkflowPreferences, so any Activity holding the instance sees
 * the same state. Navigation methods move that stored index and return an Intent for the Activity
 * mapped to the step's engine type.
 */
package com.dalnovex.visitme.android.checkinterminal.workflow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dalnovex.visitme.android.checkinterminal.WelcomeActivity;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.models.FrontDeskTerminalSettings;
import com.dalnovex.visitme.android.checkinterminal.models.VisitorWorkflowEngineTypeEnum;
import com.dalnovex.visitme.android.checkinterminal.services.db.DBWorkflowResourceData;
import com.dalnovex.visitme.android.checkinterminal.services.db.DatabaseHandler;
import com.dalnovex.visitme.android.checkinterminal.visit.VisitCheckInYesNoActivity;
import com.dalnovex.visitme.android.checkinterminal.visit.VisitDriverLicenseUsActivity;
import com.dalnovex.visitme.android.checkinterminal.visit.VisitHostActivity;
import com.dalnovex.visitme.android.checkinterminal.visit.VisitHostPresentActivity;
import com.dalnovex.visitme.android.checkinterminal.visit.VisitQuickCodeAvailableActivity;
import com.dalnovex.visitme.android.checkinterminal.visit.VisitShowQuestionMultipleActivity;
import com.dalnovex.visitme.android.checkinterminal.visit.VisitShowQuestionYesNoActivity;
import com.dalnovex.visitme.android.checkinterminal.visit.VisitShowVideoActivity;
import com.dalnovex.visitme.android.checkinterminal.visit.VisitSignPoliciesActivity;
import com.dalnovex.visitme.android.checkinterminal.visit.VisitSummaryActivity;
import com.dalnovex.visitme.android.checkinterminal.visit.VisitTakePictureActivity;
import com.dalnovex.visitme.android.checkinterminal.visit.VisitVisitorDataActivity;
import com.dalnovex.visitme.android.checkinterminal.visit.VisitVisitorTypeActivity;
import com.dalnovex.visitme.android.checkinterminal.visit.VisitorGeneralInfoActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Apart from the cached preferences handle, all workflow state is read from and written to
 * WorkflowPreferences on each call, so callers never hold a stale copy of the position or flags.
 */
public class VisitorWorkflowSingelton {

    /**
     * The instance is created when the class loads, so getInstance only hands back this reference
     * and never constructs anything.
     */
    private static VisitorWorkflowSingelton ourInstance = new VisitorWorkflowSingelton();
    /**
     * Built from the first Context passed to any accessor; later calls reuse it and ignore the
     * Context they receive.
     */
    WorkflowPreferences preferences;

    private VisitorWorkflowSingelton() {}

    public static synchronized VisitorWorkflowSingelton getInstance() {
        return ourInstance;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Throwing here stops a clone from producing a second instance beside ourInstance.
        throw new CloneNotSupportedException("Clone is not allowed.");
    }

    public boolean getHostPresent(Context context) {
        return getWorkflowPreferences(context).getBooleanPrefs("KEY_WORKFLOW_HOST_PRESENT");
    }

    public void setHostPresent(Context context, boolean isHostPresent) {
        getWorkflowPreferences(context).setBooleanPrefs("KEY_WORKFLOW_HOST_PRESENT", isHostPresent);
    }

    /**
     * Edit mode is switched on by backWorkflowComponent; no method in this class switches it off
     * again.
     */
    public boolean getEditMode(Context context) {
        return getWorkflowPreferences(context).getBooleanPrefs("KEY_WORKFLOW_EDIT_MODE");
    }

    public void setEditMode(Context context, boolean editMode) {
        getWorkflowPreferences(context).setBooleanPrefs("KEY_WORKFLOW_EDIT_MODE", editMode);
    }

    /**
     * Both resetWorkflow and resetQuickWorkflow clear this flag, so each new check-in starts
     * unscanned.
     */
    public boolean getLicenseWasScanned(Context context) {
        return getWorkflowPreferences(context).getBooleanPrefs("KEY_WORKFLOW_LICENSE_WAS_SCANNED");
    }

    public void setLicenseWasScanned(Context context, boolean licenseWasScanned) {
        getWorkflowPreferences(context).setBooleanPrefs("KEY_WORKFLOW_LICENSE_WAS_SCANNED", licenseWasScanned);
    }

    /**
     * Lazy creation means the first caller's Context decides which Context the preferences object
     * is built with.
     */
    private WorkflowPreferences getWorkflowPreferences(Context context) {
        if (preferences == null) {
            preferences = new WorkflowPreferences(context);
        }

        return preferences;
    }

    /**
     * The stored index is read against whichever list isQuickCheckIn currently selects, so the
     * same number can name different steps in the full and quick lists.
     */
    public int getCurrentPosition(Context context) {
        return getWorkflowPreferences(context).getIntPrefs("KEY_WORKFLOW_CURRENT_POSITION");
    }

    public void setCurrentPosition(Context context, int currentPosition) {
        getWorkflowPreferences(context).setIntPrefs("KEY_WORKFLOW_CURRENT_POSITION",
                currentPosition);
    }

    /**
     * Each navigation method branches on this flag to pick the quick or the full step list.
     */
    public boolean isQuickCheckIn(Context context) {
        return getWorkflowPreferences(context).getBooleanPrefs("KEY_WORKFLOW_IS_QUICK_CHECK_IN");
    }

    public void setQuickCheckIn(Context context, boolean isQuickCheckIn) {
        getWorkflowPreferences(context).setBooleanPrefs("KEY_WORKFLOW_IS_QUICK_CHECK_IN", isQuickCheckIn);
    }

    public boolean isHostConfirmLookup(Context context) {
        return getWorkflowPreferences(context).getBooleanPrefs("KEY_WORKFLOW_IS_HOST_CONFIRM_LOOKUP");
    }

    public void setHostConfirmLookup(Context context, boolean isHostConfirmLookup) {
        getWorkflowPreferences(context).setBooleanPrefs("KEY_WORKFLOW_IS_HOST_CONFIRM_LOOKUP", isHostConfirmLookup);
    }

    public String getDefaultVisitorType(Context context) {
        String visitorType = getWorkflowPreferences(context).getStringPrefs("KEY_WORKFLOW_DEFAULT_VISITOR_TYPE");
        // An empty or missing stored value falls back to the literal "Visitor", so callers never
        // get an empty default.
        return TextUtils.isEmpty(visitorType) ? "Visitor" : visitorType;
    }

    public void setDefaultVisitorType(Context context, String defaultVisitorType) {
        getWorkflowPreferences(context).setStringPrefs("KEY_WORKFLOW_DEFAULT_VISITOR_TYPE", defaultVisitorType);
    }

    /**
     * Besides being set by callers, this value is rewritten as a side effect whenever
     * getWorkflowList finds workflow rows in the database.
     */
    public String getSelectedVisitorType(Context context) {
        return getWorkflowPreferences(context).getStringPrefs("KEY_WORKFLOW_SELECTED_VISITOR_TYPE");
    }

    public void setSelectedVisitorType(Context context, String selectedVisitorType) {
        getWorkflowPreferences(context).setStringPrefs("KEY_WORKFLOW_SELECTED_VISITOR_TYPE", selectedVisitorType);
    }


    /**
     * The quick reset sets the quick flag to true, and the full reset then sets it back to false,
     * so the order leaves the terminal in normal mode at position 0.
     */
    public void resetWorkflows(Context context) {
        resetQuickWorkflow(context);
        resetWorkflow(context);

        ApplicationSingelton.getInstance().setCurrentModePhotoStation(false, context);
        DatabaseHandler db = new DatabaseHandler(context);
        // Removes the stored visit, visitor and host workflow data, so the next visitor does not
        // inherit the previous one's records.
        db.deleteWorkflowDataVisitVisitorHosts();

        setDefaultVisitorType(context, ApplicationSingelton.getInstance().getFrontDesk(context)
                .getFrontDeskTerminalSettings().getDefaultVisitorType().getVisitorType());
        // Clearing the selection makes the next getWorkflowList fall back to the default visitor
        // type.
        setSelectedVisitorType(context, "");
    }


    /********************* START WORKFLOW METHODS **********************/


    public Intent startWorkflow(Context context) {
        // Resetting first puts the position at 0, so the Activity returned below matches the
        // stored index.
        resetWorkflow(context);
        setQuickCheckIn(context, false);
        return new Intent(context, getFirstComponentElement(context));
    }

    /**
     * Rebuilds the full step list on every call, querying the database each time. Example: with
     * three stored rows [general_info, question_yes_no, X] for the selected type and two visitor
     * types configured, dropping the last row and prepending the type picker gives [visitor_types,
     * general_info, question_yes_no, summary, finished].
     */
    private List<DBWorkflowResourceData> getWorkflowList(Context context) {
        List<DBWorkflowResourceData> visitorWorkflow = new ArrayList<>();

        FrontDeskTerminalSettings frontDeskTerminalSettings = ApplicationSingelton.getInstance()
                .getFrontDesk(context).getFrontDeskTerminalSettings();

        DatabaseHandler db = new DatabaseHandler(context);

        // Stored workflow rows take priority; the built-in sequence below is used only when the
        // table is empty.
        if (db.getWorkflowDataCount() > 0) {

            // Refreshes the stored default from the front desk settings before it is read on the
            // next line, so a settings change reaches the workflow.
            setDefaultVisitorType(context, frontDeskTerminalSettings.getDefaultVisitorType().getVisitorType());
            String selectedVisitorType = getDefaultVisitorType(context);

            if (!TextUtils.isEmpty(getSelectedVisitorType(context))) {
                selectedVisitorType = getSelectedVisitorType(context);
            }

            // Saving the resolved type means later calls, including
            // hasCurrentWorkflowForceEscortEnabled, use the same type this list was built for.
            VisitorWorkflowSingelton.getInstance().setSelectedVisitorType(context, selectedVisitorType);
            visitorWorkflow = db.getAllWorkflowData(selectedVisitorType);

            // The last row returned for the type is dropped, and the size check keeps an empty
            // result from failing on remove(-1).
            if (visitorWorkflow.size() >= 1) {
                visitorWorkflow.remove(visitorWorkflow.size() - 1);
            }

            // force_escort rows are configuration (hasAnyWorkflowForceEscortEnabled), not screens
            for (int i = visitorWorkflow.size() - 1; i >= 0; i--) {
                if (visitorWorkflow.get(i).getEngineType().equals(VisitorWorkflowEngineTypeEnum.force_escort.toString())) {
                    visitorWorkflow.remove(i);
                }
            }

            int visitorTypesSize = frontDeskTerminalSettings.getVisitorTypes().size();

            //Add visitor types component if front desk has more than 1 visitor type
            if (visitorTypesSize > 1) {
                DBWorkflowResourceData visitorTypes = new DBWorkflowResourceData();
                visitorTypes.setEngineType(VisitorWorkflowEngineTypeEnum.visitor_types.toString());
                // Inserting at index 0 puts the visitor type choice ahead of every stored step.
                visitorWorkflow.add(0, visitorTypes);
            }

        } else {

            // Default sequence when no rows are stored: optional visitor type picker,
            // sign_document, optional take_picture, visitor_data and host_lookup, in that order.
            int visitorTypesSize = frontDeskTerminalSettings.getVisitorTypes().size();

            //Add visitor types component if front desk has more than 1 visitor type
            if (visitorTypesSize > 1) {
                DBWorkflowResourceData visitorTypes = new DBWorkflowResourceData();
                visitorTypes.setEngineType(VisitorWorkflowEngineTypeEnum.visitor_types.toString());
                visitorWorkflow.add(visitorTypes);
            }

            DBWorkflowResourceData signPolicies = new DBWorkflowResourceData();
            signPolicies.setEngineType(VisitorWorkflowEngineTypeEnum.sign_document.toString());
            visitorWorkflow.add(signPolicies);


            try {
                // Any failure while reading camera settings is logged and only leaves out the
                // picture step; the rest of the list is still built.
                if (ApplicationSingelton.getInstance().getCameraSettings(context).isActive()) {
                    DBWorkflowResourceData takePicture = new DBWorkflowResourceData();
                    takePicture.setEngineType(VisitorWorkflowEngineTypeEnum.take_picture.toString());
                    visitorWorkflow.add(takePicture);
                }
            } catch (Exception e) {
                ApplicationSingelton.getInstance().logException(e);
            }

            DBWorkflowResourceData visitorData = new DBWorkflowResourceData();
            visitorData.setEngineType(VisitorWorkflowEngineTypeEnum.visitor_data.toString());
            visitorWorkflow.add(visitorData);

            DBWorkflowResourceData hostLookup = new DBWorkflowResourceData();
            hostLookup.setEngineType(VisitorWorkflowEngineTypeEnum.host_lookup.toString());
            visitorWorkflow.add(hostLookup);
        }

        // Both branches end with summary then finished, so the list always holds at least two
        // entries and get(0) in getFirstComponentElement cannot fail on an empty list.
        DBWorkflowResourceData summary = new DBWorkflowResourceData();
        summary.setEngineType(VisitorWorkflowEngineTypeEnum.summary.toString());
        visitorWorkflow.add(summary);

        DBWorkflowResourceData finished = new DBWorkflowResourceData();
        finished.setEngineType(VisitorWorkflowEngineTypeEnum.finished.toString());
        visitorWorkflow.add(finished);

        return visitorWorkflow;
    }


    /**
     * Returns the step at the stored position; List.get throws if that index lies outside the list
     * chosen by the quick flag.
     */
    public DBWorkflowResourceData getCurrentWorkflowListElement(Context context) {
        List<DBWorkflowResourceData> visitorWorkflow = new ArrayList<>();


        if (isQuickCheckIn(context)) {
            visitorWorkflow = getQuickWorkflowList(context);
        } else {
            visitorWorkflow = getWorkflowList(context);
        }

        return visitorWorkflow.get(getCurrentPosition(context));
    }

    /**
     * Starts a normal check-in: position 0, quick flag off, license flag cleared, photo station
     * mode off and visit data wiped.
     */
    private void resetWorkflow(Context context) {

        setCurrentPosition(context, 0);
        setQuickCheckIn(context, false);
        setLicenseWasScanned(context, false);
        ApplicationSingelton.getInstance().setCurrentModePhotoStation(false, context);
        VisitDataWorkflowSingelton.getInstance().resetVisitData(context);
        // The selection is set to the default rather than cleared, so getWorkflowList starts from
        // the default type until a visitor picks another.
        setSelectedVisitorType(context, getDefaultVisitorType(context));
    }

    /********************* END WORKFLOW METHODS **********************/


    /********************* START QUICK CHECKIN WORKFLOW METHODS **********************/


    public Intent startQuickWorkflow(Context context) {
        // Only the quick flag is set here; the stored position is left as it is, and the first
        // quick step is returned.
        setQuickCheckIn(context, true);
        return new Intent(context, getFirstComponentElement(context));
    }

    /**
     * Keeps every step of the full list except visitor_types, visitor_data and host_lookup, in the
     * same order. Example: [visitor_types, sign_document, visitor_data, host_lookup, summary,
     * finished] becomes [sign_document, summary, finished].
     */
    private List<DBWorkflowResourceData> getQuickWorkflowList(Context context) {
        List<DBWorkflowResourceData> visitorQuickWorkflow = new ArrayList<>();

        List<DBWorkflowResourceData> visitorWorkflow = getWorkflowList(context);

        for (int i = 0; i < visitorWorkflow.size(); i++) {

            if (!visitorWorkflow.get(i).getEngineType().equals(VisitorWorkflowEngineTypeEnum.visitor_types.toString()) &&
                    !visitorWorkflow.get(i).getEngineType().equals(VisitorWorkflowEngineTypeEnum.visitor_data.toString()) &&
                    !visitorWorkflow.get(i).getEngineType().equals(VisitorWorkflowEngineTypeEnum.host_lookup.toString())) {
                visitorQuickWorkflow.add(visitorWorkflow.get(i));
            }

        }

        return visitorQuickWorkflow;
    }

    /**
     * Same clearing as resetWorkflow but with the quick flag set to true; it does not touch the
     * visitor type or photo station mode.
     */
    private void resetQuickWorkflow(Context context) {
        setCurrentPosition(context, 0);
        setQuickCheckIn(context, true);
        setLicenseWasScanned(context, false);
        VisitDataWorkflowSingelton.getInstance().resetVisitData(context);
    }

    /********************* END QUICK CHECKIN WORKFLOW METHODS **********************/


    public int getWorkflowLength(Activity activity) {

        // The length follows the quick flag, so it matches the list that the stored position
        // indexes.
        if (isQuickCheckIn(activity)) {
            return getQuickWorkflowList(activity).size();
        } else {
            return getWorkflowList(activity).size();
        }

    }


    /**
     * Advances one step and returns its Activity Intent, or null when the current step is already
     * the last one. Example: on a five-step list at position 4, 4 + 1 < 5 fails, so nothing
     * changes and null comes back.
     */
    public Intent nextWorkflowComponent(Activity activity) {
        Intent intent = null;

        if (isQuickCheckIn(activity)) {

            // Logs the check-in data along with the error so an empty step list can be traced.
            if (getQuickWorkflowList(activity).size() == 0) {
                ApplicationSingelton.getInstance().logException(
                        new Exception("visitorQuickWorkflow size is 0 - checkInData + " + VisitDataWorkflowSingelton.getInstance().getCheckInData(activity))
                );
            }

            // The list is rebuilt for each check here and below, so each call of this method
            // queries the database several times.
            if (getCurrentPosition(activity) + 1 < getQuickWorkflowList(activity).size()) {

                int newPosition = getCurrentPosition(activity) + 1;

                setCurrentPosition(activity, newPosition);

                // The calling Activity is finished before the next one is started, so stepping
                // forward does not leave the previous step on the back stack.
                activity.finish();

                intent = new Intent(activity,
                        getWorkflowComponentActivityClass(getQuickWorkflowList(activity)
                                .get(newPosition)
                                .getEngineType()));

                // FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the target Activity
                // forward and clears the Activities above it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            }


        } else {

            if (getWorkflowList(activity).size() == 0) {
                ApplicationSingelton.getInstance().logException(
                        new Exception("visitorWorkflow size is 0 - checkInData + " + VisitDataWorkflowSingelton.getInstance().getCheckInData(activity))
                );
            }

            if (getCurrentPosition(activity) + 1 < getWorkflowList(activity).size()) {

                int newPosition = getCurrentPosition(activity) + 1;

                setCurrentPosition(activity, newPosition);

                activity.finish();

                intent = new Intent(activity,
                        getWorkflowComponentActivityClass(getWorkflowList(activity)
                                .get(newPosition)
                                .getEngineType()));

                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
        }

        return intent;
    }

    /**
     * Steps back one position and returns that step's Intent. From position 0 it returns
     * WelcomeActivity and leaves the position unchanged. It returns null when the stored position
     * exceeds the list size, which can happen after a list has shrunk. Unlike
     * nextWorkflowComponent it does not finish the caller.
     */
    public Intent backWorkflowComponent(Context context) {
        Intent intent = null;

        // Edit mode is turned on before any check, so even a null result or a return to the
        // welcome screen leaves it set.
        setEditMode(context, true);


        if (isQuickCheckIn(context)) {

            // Position equal to the size still passes, which lets an index one past the end step
            // back to the last entry.
            if (getCurrentPosition(context) <= getQuickWorkflowList(context).size()) {

                int newPosition = getCurrentPosition(context) - 1;

                // Going back from the first step leaves the workflow entirely.
                if (newPosition < 0) {
                    return new Intent(context, WelcomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                } else {
                    setCurrentPosition(context, newPosition);

                    intent = new Intent(context,
                            getWorkflowComponentActivityClass(getQuickWorkflowList(context)
                                    .get(newPosition)
                                    .getEngineType()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }

            }

        } else {

            if (getCurrentPosition(context) <= getWorkflowList(context).size()) {

                int newPosition = getCurrentPosition(context) - 1;

                if (newPosition < 0) {
                    return new Intent(context, WelcomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                } else {
                    setCurrentPosition(context, newPosition);

                    intent = new Intent(context,
                            getWorkflowComponentActivityClass(getWorkflowList(context)
                                    .get(newPosition)
                                    .getEngineType()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }

            }
        }

        return intent;
    }

    /**
     * Jumps to the first step whose engine type matches and stores its index. If no step matches,
     * the position stays as it was, but an Intent for that engine type is still built.
     */
    public Intent goToWorkflowComponent(Context context, String engineType) {

        if (isQuickCheckIn(context)) {

            for (int i = 0; i < getQuickWorkflowList(context).size(); i++) {

                if (getQuickWorkflowList(context).get(i).getEngineType().equals(engineType)) {
                    setCurrentPosition(context, i);
                    break;
                }
            }


        } else {

            for (int i = 0; i < getWorkflowList(context).size(); i++) {

                if (getWorkflowList(context).get(i).getEngineType().equals(engineType)) {
                    setCurrentPosition(context, i);
                    break;
                }
            }
        }

        // The Activity comes from the requested engine type, not from the list, so an unknown type
        // throws here even when the lookup above found nothing.
        Intent intent = new Intent(context, getWorkflowComponentActivityClass(engineType));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }


    /**
     * Resolves the Activity for index 0 of the list the quick flag selects. Both lists keep
     * summary and finished, so index 0 always exists.
     */
    private Class getFirstComponentElement(Context context) {
        Class componentActivity = null;

        if (isQuickCheckIn(context)) {
            componentActivity = getWorkflowComponentActivityClass(getQuickWorkflowList(context).get(0).getEngineType());
        } else {
            componentActivity = getWorkflowComponentActivityClass(getWorkflowList(context).get(0).getEngineType());
        }

        return componentActivity;
    }

    /**
     * Maps an engine type string to the Activity that shows it. force_escort has no case here,
     * which is why getWorkflowList removes those rows before they can be navigated to.
     */
    private Class getWorkflowComponentActivityClass(String engineType) {
        Class activityClass;

        switch (engineType) {
            case "question_yes_no":
                activityClass = VisitShowQuestionYesNoActivity.class; //question_yes_no
                break;
            case "question_multiple":
                activityClass = VisitShowQuestionMultipleActivity.class; //question_multiple
                break;
            case "youtube_video":
                activityClass = VisitShowVideoActivity.class; //youtube_video
                break;
            case "general_info":
                activityClass = VisitorGeneralInfoActivity.class; //general_info
                break;
            case "sign_document":
                activityClass = VisitSignPoliciesActivity.class; //sign_document
                break;

            case "visitor_data":
                activityClass = VisitVisitorDataActivity.class; //visitor_data
                break;

            case "visitor_types":
                activityClass = VisitVisitorTypeActivity.class; //visitor_types
                break;

            case "check_in_check_out":
                activityClass = VisitCheckInYesNoActivity.class; //check_in_check_out
                break;

            case "host_lookup":
                activityClass = VisitHostActivity.class; //host_lookup
                break;

            case "take_picture":
                activityClass = VisitTakePictureActivity.class; //take_picture
                break;

            case "driver_license_us":
                activityClass = VisitDriverLicenseUsActivity.class; //driver_license_us
                break;

            case "summary":
                activityClass = VisitSummaryActivity.class; //summary
                break;

            case "finished":
                // The closing finished step is shown by the host present screen.
                activityClass = VisitHostPresentActivity.class; //finished
                break;
            case "quick_code_available":
                activityClass = VisitQuickCodeAvailableActivity.class; //quick_code_available
                break;
            default:
                // Unknown types are logged and then rethrown, so callers never receive a null
                // class.
                ApplicationSingelton.getInstance().logException(
                        new Exception("Invalid workflow component: " + engineType)
                );
                throw new IllegalArgumentException("Invalid workflow component: " + engineType);
        }
        return activityClass;
    }

    /**
     * Scans the stored rows returned without a visitor type argument and returns true at the first
     * force_escort row whose JSON configuration holds confirmVisitorByHost set to true. It returns
     * false when no row has a configuration that satisfies the check.
     */
    public boolean hasAnyWorkflowForceEscortEnabled(Context context) {
        DatabaseHandler db = new DatabaseHandler(context);
        List<DBWorkflowResourceData> dataLists = db.getAllWorkflowData();
        for (int i=0; i<dataLists.size(); i++) {
            DBWorkflowResourceData data = dataLists.get(i);

            // Rows with an empty configuration are skipped before parsing, so JSONObject is never
            // built from empty text.
            if (data.getEngineType().equals(VisitorWorkflowEngineTypeEnum.force_escort.toString()) &&
                    !TextUtils.isEmpty(data.getConfiguration())) {

                try {
                    JSONObject jsonObject = new JSONObject(data.getConfiguration());
                    // The has check keeps getBoolean from throwing on a missing key; a value that
                    // is not a boolean still throws and is caught below.
                    if (jsonObject.has("confirmVisitorByHost") &&
                            jsonObject.getBoolean("confirmVisitorByHost")) {
                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
        return false;
    }

    /**
     * Performs the same confirmVisitorByHost check, limited to the rows of the selected visitor
     * type, so its result follows the type the visitor chose.
     */
    public boolean hasCurrentWorkflowForceEscortEnabled(Context context) {
        String selectedVisitorType = VisitorWorkflowSingelton.getInstance().getSelectedVisitorType(context);
        // With no selected type nothing is queried, and the method returns false.
        if (!TextUtils.isEmpty(selectedVisitorType)) {
            DatabaseHandler db = new DatabaseHandler(context);
            List<DBWorkflowResourceData> dataLists = db.getAllWorkflowData(selectedVisitorType);
            for (int i=0; i<dataLists.size(); i++) {
                DBWorkflowResourceData data = dataLists.get(i);

                if (data.getEngineType().equals(VisitorWorkflowEngineTypeEnum.force_escort.toString()) &&
                        !TextUtils.isEmpty(data.getConfiguration())) {

                    try {
                        JSONObject jsonObject = new JSONObject(data.getConfiguration());
                        if (jsonObject.has("confirmVisitorByHost") &&
                                jsonObject.getBoolean("confirmVisitorByHost")) {
                            return true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        }

        return false;
    }
}
