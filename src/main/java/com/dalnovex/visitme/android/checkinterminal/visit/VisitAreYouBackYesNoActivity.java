/*
 * Asks visitors whether they are back. Yes resets the stored visit data and continues with the
 * next workflow step, No goes to check-out, and Cancel returns home. The check-out screen chosen
 * depends on whether the card dispenser is active, and the back key is ignored, so one of the
 * three buttons must be used.
 */
package com.dalnovex.visitme.android.checkinterminal.visit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.components.ComponentType;
import com.dalnovex.visitme.android.checkinterminal.workflow.VisitDataWorkflowSingelton;
import com.dalnovex.visitme.android.checkinterminal.workflow.VisitorWorkflowSingelton;
import com.dalnovex.visitme.android.checkinterminal.workflow.WorkflowActivity;

public class VisitAreYouBackYesNoActivity extends WorkflowActivity
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.visit_are_you_back_yes_no);
		hideToolbar();

		ApplicationSingelton.getInstance().setCurrentUI(getClass().getSimpleName(), getApplicationContext());
		
		ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnVisitAreYouBackYes, "btnYes", ComponentType.BUTTON);
		ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnVisitAreYouBackNo, "btnNo", ComponentType.BUTTON);
		ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnVisitAreYouBackCancel, "btnCancel", ComponentType.BUTTON);
		ApplicationSingelton.getInstance().changeThemeColor(this, R.id.txtVisitAreYouBackQuestion, "boxAreYouBack", ComponentType.TEXT_VIEW);
	}

	// ************************************************
	// HANDLE BUTTON CLICKS
	// ************************************************
	public void onButtonClick(View v)
	{

		// get the id of the button that has been pressed
		int id = v.getId();

		// switch statement checks which button was pressed
		switch (id)
		{
			case R.id.btnVisitAreYouBackYes:
			{
				// Visit data is reset before the workflow is asked for its next component, so that
				// component is chosen and shown after the reset.
				VisitDataWorkflowSingelton.getInstance().resetVisitData(getApplicationContext());
				startActivity(VisitorWorkflowSingelton.getInstance().nextWorkflowComponent(this));

				break;
			}
			case R.id.btnVisitAreYouBackNo:
			{
				// An active card dispenser sends the visitor to the card check-out screen,
				// otherwise to the check-out lookup. Both use FLAG_ACTIVITY_CLEAR_TOP, so an
				// existing instance is reused.
				if (ApplicationSingelton.getInstance().getCardDispenserSettings(getApplicationContext()).isActive())
				{
					startActivity(new Intent(getApplicationContext(), VisitVisitorCheckOutAccessCardActivity.class)
							.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				}
				else
				{
					startActivity(new Intent(getApplicationContext(), VisitVisitorCheckOutLookUpActivity.class)
							.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				}

				break;
			}
			case R.id.btnVisitAreYouBackCancel:
			{
				cancelClickedBackHome();
				break;
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		// do nothing
	}
}
