/*
 * Asks the visitor whether they have a quick code. Yes opens VisitQuickCodeActivity, No moves to
 * the next workflow component, and Cancel returns to WelcomeActivity, each clearing activities
 * above the target where that applies. The toolbar is hidden and the header rebuilt on every
 * resume, and the back key is ignored.
 */
package com.dalnovex.visitme.android.checkinterminal.visit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.WelcomeActivity;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.apphelper.HeaderBuilder;
import com.dalnovex.visitme.android.checkinterminal.components.ComponentType;
import com.dalnovex.visitme.android.checkinterminal.workflow.VisitorWorkflowSingelton;
import com.dalnovex.visitme.android.checkinterminal.workflow.WorkflowActivity;

public class VisitQuickCodeAvailableActivity extends WorkflowActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.visit_quick_code_available);
        // Theming registers this screen as the current UI before the toolbar is hidden.
        transFormComponents();
        hideToolbar();
    }

    @Override
    public void onResume() {
        super.onResume();
        hideToolbar();
        HeaderBuilder.buildHeader(this);
    }

    private void transFormComponents(){
        // Each call themes one view by id, using the given key and component type.
        ApplicationSingelton.getInstance().setCurrentUI(this.getClass().getSimpleName(), this.getApplicationContext());
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnQuickCodeYes, "btnQuickCodeYes", ComponentType.BUTTON);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnQuickCodeNo, "btnQuickCodeNo", ComponentType.BUTTON);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnVisitQuickCodeAvailableCancel, "btnCancel", ComponentType.BUTTON);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.txtVisitQuickCodeAvailableQuestion, "boxQuickCodeAvailable", ComponentType.TEXT_VIEW);
    }

    public void onButtonClick(View v) {
        switch (v.getId()) {
            case R.id.btnQuickCodeYes:
                // With CLEAR_TOP, any activities above an existing VisitQuickCodeActivity in the
                // task are removed before it is shown.
                final Intent intent =
                        new Intent(getApplicationContext(), VisitQuickCodeActivity.class)
                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.btnQuickCodeNo:
                // The next screen is chosen by the workflow singleton relative to this activity.
                startActivity(VisitorWorkflowSingelton.getInstance().nextWorkflowComponent(this));
                break;
            case R.id.btnVisitQuickCodeAvailableCancel: {
                // CLEAR_TOP unwinds the task back to the welcome screen, dropping the visit
                // screens above it.
                final Intent welcome =
                        new Intent(getApplicationContext(), WelcomeActivity.class)
                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(welcome);
                break;
            }
        }
    }

    /**
     * The empty body ignores the back key, so the visitor has to choose one of the buttons.
     */
    @Override
    public void onBackPressed() {

    }
}
