package com.dalnovex.visitme.android.checkinterminal.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnovex.visitme.android.checkinterminal.Kiosk;
import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.apphelper.cache.TranslateCache;
import com.dalnovex.visitme.android.checkinterminal.services.db.DBWorkflowResourceData;
import com.dalnovex.visitme.android.checkinterminal.services.db.DatabaseHandler;
import com.dalnovex.visitme.android.checkinterminal.visit.VisitHostPresentActivity;
import com.dalnovex.visitme.android.checkinterminal.visit.VisitShowQuestionMultipleActivity;
import com.dalnovex.visitme.android.checkinterminal.visit.VisitShowVideoActivity;
import com.dalnovex.visitme.android.checkinterminal.visit.VisitSignPoliciesActivity;
import com.dalnovex.visitme.android.checkinterminal.visit.VisitSummaryActivity;
import com.dalnovex.visitme.android.checkinterminal.visit.VisitVisitorDataActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

/** The rules the check-in rests on, on the front desk of the backend's data file. */
@RunWith(RobolectricTestRunner.class)
public class WorkflowRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private VisitorWorkflowSingelton workflow;

    @Before
    public void setUp() throws Exception {
        Kiosk.start();
        workflow = VisitorWorkflowSingelton.getInstance();
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), "UTF-8"));
        ApplicationSingelton.getInstance().setFrontDesk(data.getJSONObject("frontDesk"), context);
        VisitorDataWorkflowSingeltonPref.getInstance().resetData(context);
    }

    /** The default visitor type's rows, in this order; the last one is the backend's end row. */
    private void rows(String... engineTypesAndConfigurations) throws Exception {
        DatabaseHandler db = new DatabaseHandler(context);
        db.deleteAllWorkflowData();
        for (int i = 0; i < engineTypesAndConfigurations.length; i += 2) {
            db.addWorkflow(DBWorkflowResourceData.fromJson(new JSONObject().put("entityId", 900 + i).put("workflowTypeSub", "Visitor")
                    .put("engineType", engineTypesAndConfigurations[i]).put("configuration", engineTypesAndConfigurations[i + 1])
                    .put("idx", i).put("hash", "r" + i)));
        }
        workflow.resetWorkflows(context);
    }

    private String next(Activity activity) {
        android.content.Intent intent = workflow.nextWorkflowComponent(activity);
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void workflowListLeavesForceEscortOutAndEndsWithSummaryAndFinished() throws Exception {
        rows("sign_document", "{}", "force_escort", "{\"confirmVisitorByHost\":true}", "visitor_data", "{}", "host_lookup", "{}");
        Activity step = Robolectric.buildActivity(Activity.class).setup().get();

        // visitor_types, sign_document, visitor_data, summary, finished
        assertEquals(5, workflow.getWorkflowLength(step));
        assertTrue(workflow.hasAnyWorkflowForceEscortEnabled(context));
        assertEquals(VisitSignPoliciesActivity.class.getName(), next(step));
        assertEquals(VisitVisitorDataActivity.class.getName(), next(step));
        assertEquals(VisitSummaryActivity.class.getName(), next(step));
        assertEquals(VisitHostPresentActivity.class.getName(), next(step));
        assertEquals(4, workflow.getCurrentPosition(context));
        assertNull(next(step));                                   // after the last step: nothing
        assertEquals(4, workflow.getCurrentPosition(context));

        workflow.setQuickCheckIn(context, true);                   // no visitor type, data or host
        assertEquals(3, workflow.getWorkflowLength(step));
    }

    private VisitShowQuestionMultipleActivity question(String selectionType) throws Exception {
        rows("question_multiple", "{\"selectionType\":\"" + selectionType + "\"}", "host_lookup", "{}");
        TranslateCache.getInstance().add("r0_answer_1", "Workshop");
        TranslateCache.getInstance().add("r0_answer_2", "Office");
        workflow.setCurrentPosition(context, 1);
        return Robolectric.buildActivity(VisitShowQuestionMultipleActivity.class).setup().get();
    }

    private boolean answer(VisitShowQuestionMultipleActivity screen, int... boxes) throws Exception {
        LinearLayout answers = screen.findViewById(R.id.lnAnswerCheckBoxes);
        for (int box : boxes) {
            Kiosk.press(screen, answers.getChildAt(box).getId());
        }
        Kiosk.press(screen, R.id.btnVisitVisitorQuestionYesNoNext);
        return shadowOf(screen).getNextStartedActivity() != null;
    }

    @Test
    public void questionSelectionTypes() throws Exception {
        VisitShowQuestionMultipleActivity minOne = question("min_one");
        assertFalse(answer(minOne));
        assertEquals("Please select minimum one answer", ((TextView) minOne.findViewById(R.id.txtQuestionMultipleError)).getText().toString());
        assertTrue(answer(minOne, 0, 1));

        VisitShowQuestionMultipleActivity onlyOne = question("only_one");
        LinearLayout answers = onlyOne.findViewById(R.id.lnAnswerCheckBoxes);
        Kiosk.press(onlyOne, answers.getChildAt(0).getId());
        Kiosk.press(onlyOne, answers.getChildAt(1).getId());
        assertFalse(((CheckBox) answers.getChildAt(0)).isChecked());    // the second replaces the first
        assertTrue(((CheckBox) answers.getChildAt(1)).isChecked());
        assertTrue(answer(onlyOne));

        assertTrue(answer(question("none")));
    }

    @Test
    public void emptyMandatoryVisitorFieldShowsItsError() throws Exception {
        rows("visitor_data", "{}", "host_lookup", "{}");
        workflow.setCurrentPosition(context, 1);
        VisitVisitorDataActivity data = Robolectric.buildActivity(VisitVisitorDataActivity.class).setup().get();

        Kiosk.press(data, R.id.btn_visit_visitor_data_next);
        assertNotNull(((EditText) data.findViewById(R.id.et_visitor_data_field_value)).getError());
        assertEquals("1/6", ((TextView) data.findViewById(R.id.visit_visitor_data_current_position)).getText().toString());
        assertNull(shadowOf(data).getNextStartedActivity());
    }

    @Test
    public void minimumWatchTimeHoldsOverAPause() throws Exception {
        org.robolectric.android.controller.ActivityController<VisitShowVideoActivity> controller =
                Robolectric.buildActivity(VisitShowVideoActivity.class);
        rows("youtube_video", "{\"youtubeVideoId\":\"safety01\",\"minSecondsToWatch\":10,\"skipVideo\":false}", "host_lookup", "{}");
        workflow.setCurrentPosition(context, 1);
        View next = controller.setup().get().findViewById(R.id.btnVisitVisitorYoutubeVideoNext);
        Kiosk.waitFor("the video", () -> ((android.widget.VideoView) controller.get().findViewById(R.id.videoMediaPlayer)).isPlaying());
        controller.pause().resume();
        assertFalse(next.isEnabled());
        Kiosk.waitFor("10 seconds of video", next::isEnabled);
    }

    @Test
    public void videoThatMayBeSkipped() throws Exception {
        rows("youtube_video", "{\"youtubeVideoId\":\"safety01\",\"minSecondsToWatch\":30,\"skipVideo\":true}", "host_lookup", "{}");
        workflow.setCurrentPosition(context, 1);
        VisitShowVideoActivity video = Robolectric.buildActivity(VisitShowVideoActivity.class).setup().get();
        assertEquals(View.VISIBLE, video.findViewById(R.id.btnVisitVisitorYoutubeVideoSkip).getVisibility());
        Kiosk.press(video, R.id.btnVisitVisitorYoutubeVideoSkip);
        assertEquals(VisitSummaryActivity.class.getName(), Kiosk.nextScreen(video));
    }
}
