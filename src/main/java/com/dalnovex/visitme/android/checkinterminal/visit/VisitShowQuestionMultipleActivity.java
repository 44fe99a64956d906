/*
 * Shows a multiple-choice question step of the visitor workflow. It builds one checkbox per
 * translated answer, checks the visitor's choice and saves it, then moves to the next or previous
 * step. onCreate sets the layout and theme colours once. onResume reloads the current workflow
 * element each time the screen comes back, rebuilds the checkboxes and then restores any answer
 * saved earlier. The element, the caption and the list of generated checkbox ids are fields that
 * onResume fills, and initViews and the Next handler read them afterwards. Answers are stored
 * through DatabaseHandler as one record per visitor id and element hash.
 */
package com.dalnovex.visitme.android.checkinterminal.visit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnovex.visitme.android.checkinterminal.LoginActivity;
import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.admin.ManufacturerTesting;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.apphelper.HeaderBuilder;
import com.dalnovex.visitme.android.checkinterminal.apphelper.cache.TranslateCache;
import com.dalnovex.visitme.android.checkinterminal.components.ComponentType;
import com.dalnovex.visitme.android.checkinterminal.models.VisitorWorkflowEngineTypeEnum;
import com.dalnovex.visitme.android.checkinterminal.services.db.DBWorkflowPicture;
import com.dalnovex.visitme.android.checkinterminal.services.db.DBWorkflowResourceData;
import com.dalnovex.visitme.android.checkinterminal.services.db.DatabaseHandler;
import com.dalnovex.visitme.android.checkinterminal.visit.config.VisitorQuestionMultipleConfiguration;
import com.dalnovex.visitme.android.checkinterminal.workflow.VisitorDataWorkflowSingeltonPref;
import com.dalnovex.visitme.android.checkinterminal.workflow.VisitorWorkflowSingelton;
import com.dalnovex.visitme.android.checkinterminal.workflow.WorkflowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class VisitShowQuestionMultipleActivity extends WorkflowActivity {
    /**
     * Static, so all instances share it. It is true while any instance is between onStart and onStop.
     */
    static boolean activeityActive = false;
    /**
     * Number of instances currently started; the decrement in onStop is guarded, and
     * activeityActive is set from this count.
     */
    private static int startedCount = 0;
    private Context context;
    DBWorkflowResourceData element = null;
    /**
     * Time of the last accepted button click, in elapsedRealtime milliseconds. Guarded clicks
     * within 1500 ms of it are dropped, and only accepted clicks update it.
     */
    private long mLastClickTime = 0;
    String title = "";
    /**
     * Ids of the generated answer checkboxes, in answer order. Position i holds the box for key
     * suffix "_answer_" + (i + 1), and saved selections refer to these zero-based positions.
     */
    List<Integer> checkBoxIds = new ArrayList<Integer>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.visit_view_question_multiple);

        transFormComponents();
        context = this;

    }

    /**
     * Registers this screen as the current UI and applies theme colours to the fixed buttons,
     * background and labels. The generated answer checkboxes are themed one by one in onResume,
     * because they do not exist yet at this point.
     */
    public void transFormComponents() {
        ApplicationSingelton appSingel = ApplicationSingelton.getInstance();
        appSingel.setCurrentUI(this.getClass().getSimpleName(), this.getApplicationContext());

        appSingel.changeThemeColor(VisitShowQuestionMultipleActivity.this, R.id.btnVisitVisitorQuestionYesNoNext, "btnNext", ComponentType.BUTTON_NEXT);
        appSingel.changeThemeColor(VisitShowQuestionMultipleActivity.this, R.id.btnVisitVisitorQuestionYesNoCancel, "btnCancel", ComponentType.BUTTON_CANCEL);
        appSingel.changeThemeColor(VisitShowQuestionMultipleActivity.this, R.id.btnVisitVisitorQuestionYesNoBack, "btnBack", ComponentType.BUTTON_BACK);
        appSingel.changeThemeColor(VisitShowQuestionMultipleActivity.this, R.id.background, "background", ComponentType.BACKGROUND);
        appSingel.changeThemeColor(VisitShowQuestionMultipleActivity.this, R.id.txtVisitVisitorQuestionYesNoTitle, "lblVisitorQuestionTitle", ComponentType.TEXT_VIEW_TOP);
        appSingel.changeThemeColor(VisitShowQuestionMultipleActivity.this, R.id.lblVisitVisitorQuestionYesNoTop, "lblQuestion", ComponentType.TEXT_VIEW);
    }


    @Override
    protected void onResume() {
        super.onResume();
        hideToolbar();
        HeaderBuilder.buildHeader(VisitShowQuestionMultipleActivity.this);

        // The element is read again on every resume, so the caption, answers and configuration
        // follow whichever workflow step is current.
        element = VisitorWorkflowSingelton.getInstance().getCurrentWorkflowListElement(this.getApplicationContext());

        // The caption label is replaced only when a translation exists; otherwise the layout's own
        // text stays.
        title = TranslateCache.getInstance().get(element.getHash() + "_caption");
        if (!TextUtils.isEmpty(title)) {
            TextView lblTitle = (TextView) this.findViewById(R.id.lblVisitVisitorQuestionYesNoTop);
            lblTitle.setText(title);
        }
        LinearLayout container = (LinearLayout) this.findViewById(R.id.lnAnswerCheckBoxes);

        // Checkboxes from an earlier resume are removed before rebuilding. Without this, each
        // return to the screen would append another full set of answers.
        if (checkBoxIds != null && checkBoxIds.size() > 0) {
            for (int i = 0; i < checkBoxIds.size(); i++) {
                CheckBox chk = (CheckBox) this.findViewById(checkBoxIds.get(i));
                if (chk != null && container != null) {
                    container.removeView(chk);
                }
            }
        }

        checkBoxIds = new ArrayList<Integer>();
        boolean hasMore = true;
        int i = 1;
        // Answers are read from consecutive keys starting at 1, and the loop ends at the first
        // empty translation. For example, with _answer_1 and _answer_2 set and _answer_3 empty,
        // two boxes are built. If _answer_1 is empty, no boxes are built.
        while (hasMore) {
            String answerTranslate = TranslateCache.getInstance().get(element.getHash() + "_answer_" + i);
            if (TextUtils.isEmpty(answerTranslate)) {
                hasMore = false;
            } else {
                // A freshly generated id per box lets findViewById find it again later, both when
                // rebuilding and when reading the answers.
                int id = View.generateViewId();
                checkBoxIds.add(id);
                CheckBox checkBox = new CheckBox(this);
                checkBox.setText(answerTranslate);
                checkBox.setId(id);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 15, 0, 15);
                checkBox.setLayoutParams(params);
                checkBox.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        handleCheckBoxes((CheckBox) v);
                    }
                });
                if (container != null) {
                    container.addView(checkBox);
                }
                ApplicationSingelton.getInstance().changeThemeColor(VisitShowQuestionMultipleActivity.this, id, "btn", ComponentType.CHECKBOX);
            }
            i++;
        }
        // Runs after the boxes are built, because restoring a saved selection looks boxes up by
        // their position in checkBoxIds.
        initViews();
        this.restartCountDownTimerSomebodyThere();
    }

    /**
     * Called on each checkbox click. For selection type "only_one" it unchecks every other answer
     * box, so after a click at most the clicked box stays checked.
     */
    private void handleCheckBoxes(CheckBox currentlyChecked) {
        VisitorQuestionMultipleConfiguration config = element.getQuestionMultipleConfiguration();
        boolean isChecked = currentlyChecked.isChecked();
        if (config.getSelectionType().equals("none")) {
        } else if (config.getSelectionType().equals("min_one")) {
        } else if (config.getSelectionType().equals("only_one")) {
            int currentID = currentlyChecked.getId();
            for (Integer id : checkBoxIds) {
                CheckBox chk = (CheckBox) this.findViewById(id);
                if (currentID != id) {
                    chk.setChecked(false);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the inactivity timer so it cannot fire after the screen is destroyed.
        if (countDownTimerSomeBodyThere != null) {
            countDownTimerSomeBodyThere.cancel();
            countDownTimerSomeBodyThere = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        startedCount++;
        activeityActive = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (startedCount > 0) {
            startedCount--;
        }
        activeityActive = startedCount > 0;
    }

    /**
     * Handles the buttons wired to this method. The btnVisitVisitorYoutubeVideoSkip, Next and Back
     * cases share the 1500 ms click guard. Cancel has no guard and opens the cancel dialog.
     */
    public void onButtonClick(View v) {
        switch (v.getId()) {
            case R.id.btnVisitVisitorYoutubeVideoSkip:
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1500) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                // In manufacturer testing mode, the testing screen is opened with
                // FLAG_ACTIVITY_CLEAR_TOP instead of the next workflow step.
                if (LoginActivity.MANUFACTURER_TESTING) {
                    startActivity(new Intent(this.getApplicationContext(), ManufacturerTesting.class)
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                } else {
                    startActivity(VisitorWorkflowSingelton.getInstance().nextWorkflowComponent(VisitShowQuestionMultipleActivity.this));
                }
                break;
            case R.id.btnVisitVisitorQuestionYesNoCancel:
                showCancelDialogBox();
                break;
            case R.id.btnVisitVisitorQuestionYesNoNext:
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1500) {
                    return;
                }

                mLastClickTime = SystemClock.elapsedRealtime();
                VisitorQuestionMultipleConfiguration config1 = element.getQuestionMultipleConfiguration();
                int numberOfChecked = 0;
                boolean isOneChecked = false;
                String value = "";
                String answer = "";
                // Collects the checked boxes. Each box's text is appended to answer followed by
                // "</br>", and its zero-based position is appended to value followed by ";". With
                // the first and third of three boxes checked, value becomes "0;2;" and the count
                // is 2.
                for (int i = 0; i < checkBoxIds.size(); i++) {
                    CheckBox chk = (CheckBox) this.findViewById(checkBoxIds.get(i));
                    if (chk.isChecked()) {
                        numberOfChecked++;
                        isOneChecked = true;
                        answer += chk.getText() + "</br>";
                        value += i + ";";
                    }
                }

                // Drops the trailing separator, so "0;2;" becomes "0;2"; with nothing checked,
                // value stays empty.
                if (value.length() > 0) {
                    value = value.substring(0, value.length() - 1);
                }


                TextView txtQuestionMultipleError = (TextView) this.findViewById(R.id.txtQuestionMultipleError);
                // Validates by selection type: "min_one" needs at least one checked box and
                // "only_one" allows at most one. A failed check shows the translated error, or the
                // given English default, and the screen stays open.
                if (config1.getSelectionType().equals("min_one") && !isOneChecked) {
                    txtQuestionMultipleError.setText(TranslateCache.getInstance().get("msgErrorSlectMinimumOne", "Please select minimum one answer"));
                } else if (config1.getSelectionType().equals("only_one") && numberOfChecked > 1) {
                    txtQuestionMultipleError.setText(TranslateCache.getInstance().get("msgErrorSlectOnlyOne", "Please select only one answer"));
                } else {
                    txtQuestionMultipleError.setText("");
                    // The saved display text is the caption, a space, a break, and the chosen
                    // answers in bold. For caption Q with answers A and C checked, this gives "Q
                    // </br> <b>A</br>C</br></b>".
                    String tempTitle = title + " ";
                    tempTitle += "</br> <b>" + answer + "</b>";
                    answer = tempTitle;

                    String visitorId = VisitorDataWorkflowSingeltonPref.getInstance().getVisitorField(this.getApplicationContext(), "visitorId");
                    DatabaseHandler db = new DatabaseHandler(getApplicationContext());
                    DBWorkflowPicture pic = new DBWorkflowPicture();
                    pic.setVisitorId(Integer.valueOf(visitorId));
                    pic.setEngineType(VisitorWorkflowEngineTypeEnum.question_multiple.toString());
                    pic.setEngineHash(element.getHash());
                    pic.setContent(VisitorQuestionMultipleConfiguration.saveValue(value, answer).toString());
                    // Deleting the record for this visitor and element before adding a new one
                    // keeps a single stored answer per step when the visitor goes back and answers
                    // again.
                    db.deletePicture(Integer.valueOf(visitorId), element.getHash());
                    db.addPicture(pic);

                    startActivity(VisitorWorkflowSingelton.getInstance().nextWorkflowComponent(VisitShowQuestionMultipleActivity.this));
                }
                break;
            case R.id.btnVisitVisitorQuestionYesNoBack:
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1500) {
                    return;
                }

                mLastClickTime = SystemClock.elapsedRealtime();
                if (LoginActivity.MANUFACTURER_TESTING) {
                    startActivity(new Intent(this.getApplicationContext(), ManufacturerTesting.class)
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                } else {
                    startActivity(VisitorWorkflowSingelton.getInstance().backWorkflowComponent(VisitShowQuestionMultipleActivity.this));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Left empty, so the system back key does nothing; navigation goes through the screen's own
     * Back and Cancel buttons.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Restores an earlier answer from the database. The stored value is split on ";" and each part
     * is read as a position in checkBoxIds, so "0;2" checks the first and third boxes.
     */
    private void initViews() {
        VisitorQuestionMultipleConfiguration config = element.getQuestionMultipleConfiguration();
        String visitorId = VisitorDataWorkflowSingeltonPref.getInstance().getVisitorField(this.getApplicationContext(), "visitorId");
        DatabaseHandler db = new DatabaseHandler(getApplicationContext());
        DBWorkflowPicture storememory = db.getPicture(Integer.valueOf(visitorId), element.getEngineType(), element.getHash());
        if (storememory != null && !TextUtils.isEmpty(storememory.getContent())) {
            String selectedValue = VisitorQuestionMultipleConfiguration.getSelectedValue(storememory.getContent());
            if (!TextUtils.isEmpty(selectedValue)) {
                String[] elements = selectedValue.split(";");
                for (String curr : elements) {
                    int elementnumber = Integer.valueOf(curr);
                    CheckBox box = (CheckBox) this.findViewById(checkBoxIds.get(elementnumber));
                    box.setChecked(true);
                }
            }
        }
    }

    /**
     * Returns the seconds within the current minute as two digits. For 125000 ms this is 125 - 120
     * = 5, giving "05".
     */
    protected String hmsTimeFormatter(long milliSeconds) {
        String hms = String.format("%02d",
                TimeUnit.MILLISECONDS.toSeconds(milliSeconds) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
                                .toMinutes(milliSeconds)));
        return hms;
    }


}
