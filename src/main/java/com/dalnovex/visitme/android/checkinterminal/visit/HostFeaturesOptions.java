/*
 * Host feature menu of the kiosk. On each resume it clears the current modes, shows only the
 * button rows whose application mode is enabled, and restarts the inherited countdown timer. A
 * click stops that timer and routes to visitor confirmation, card replacement, temporary card
 * replacement, onboarding or the photo station, setting the matching current mode and host lookup
 * flag before starting the next screen. Both card replacement buttons check that the dispenser
 * setting is active and that permission is granted. They request permission once per resume, and
 * on later clicks send an alert and show an error.
 */
package com.dalnovex.visitme.android.checkinterminal.visit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.Fenvavio.sdk.KioskCardDispenser;
import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.apphelper.HostAuthenticatorTargetUi;
import com.dalnovex.visitme.android.checkinterminal.apphelper.PermissionRequestor;
import com.dalnovex.visitme.android.checkinterminal.cardreplacement.CardReplacementLogin;
import com.dalnovex.visitme.android.checkinterminal.components.ComponentType;
import com.dalnovex.visitme.android.checkinterminal.services.AlertSendingManager;
import com.dalnovex.visitme.android.checkinterminal.services.ServerException;
import com.dalnovex.visitme.android.checkinterminal.workflow.VisitorWorkflowSingelton;
import com.dalnovex.visitme.android.checkinterminal.workflow.WorkflowActivity;

public class HostFeaturesOptions extends WorkflowActivity
{
	/**
	 * Counts permission requests since the last resume. Both card replacement buttons share it, so
	 * only one request is made across them before the alert path is taken.
	 */
	private int retryPermission = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.visit_confirm_card_replacement);
		hideToolbar();
		
		ApplicationSingelton.getInstance().setCurrentUI(getClass().getSimpleName(), getApplicationContext());
		
		ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnConfirmVisitor, "btnConfirmVisitor", ComponentType.BUTTON);
		ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnCardReplacement, "btnCardReplacement", ComponentType.BUTTON);
		ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnTemporaryCardReplacement, "btnTemporaryCardReplacement", ComponentType.BUTTON);
		ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnHostNewEmployee, "btnHostNewEmployee", ComponentType.BUTTON);
		ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnStartHostPhoto, "btnStartHostPhoto", ComponentType.BUTTON);
		ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnCancel, "btnCancel", ComponentType.BUTTON);
		ApplicationSingelton.getInstance().changeThemeColor(this, R.id.background, "background", ComponentType.BACKGROUND); 
		ApplicationSingelton.getInstance().changeThemeColor(this, R.id.txtWelcomeVisitorAction, "txtWelcomeVisitorAction", ComponentType.TEXT_VIEW_BLACK);
		ApplicationSingelton.getInstance().changeThemeColor(this, R.id.txtTemporaryCardReplacement, "txtTemporaryCardReplacement", ComponentType.TEXT_VIEW_BLACK);
	}
	

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The timer is cancelled and dropped so it cannot fire after the activity is gone.
		if (countDownTimerSomeBodyThere != null)
		{
			countDownTimerSomeBodyThere.cancel();
			countDownTimerSomeBodyThere = null;
		}
	}

	// Handle Resume
	@Override
	public void onResume()
	{
		super.onResume();

		// Current modes are cleared on every return to this screen, before any button sets one
		// again.
		ApplicationSingelton.getInstance().resetAllCurrentModes(getApplicationContext());
		transformComponents();
		// Resetting the counter gives each return to the screen one fresh permission request.
		retryPermission = 0;
		restartCountDownTimerSomebodyThere();
	}

	// ************************************************
	// HANDLE BUTTON CLICKS
	// ************************************************
	public void onButtonClick(View v)
	{

		// Stopped before routing, so every click path starts with the timer halted.
		stopCountDownTimerSomebodyThere();
		Intent intent = null;

		// get the id of the button that has been pressed
		int id = v.getId();

		// switch statement checks which button was pressed
		switch (id)
		{
			case R.id.btnCancel:
			{
				cancelClickedBackHome();
				break;
			}
			case R.id.btnCardReplacement:
			{
				onBtnCardReplacement();
				break;
			}
			case R.id.btnTemporaryCardReplacement:
			{
				onBtnTemporaryCardReplacement();
				break;
			}
			case R.id.btnConfirmVisitor:
			{
				// With host authentication active, the host authentication screen opens first and
				// the ui_target extra names where it should lead. Otherwise the host lookup flag
				// is set and the host screen opens directly.
				if (ApplicationSingelton.getInstance().getCardDispenserHostAuthenticationSettings(
						getApplicationContext()).isActive())
				{
					intent = new Intent(getApplicationContext(), VisitHostAuthenticationActivity.class);
					intent.putExtra("ui_target", HostAuthenticatorTargetUi.VISITOR_TO_CONFIRM_LIST.toString());
					// FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance of the target in the
					// task and finishes the activities above it.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
				else
				{
					VisitorWorkflowSingelton.getInstance().setHostConfirmLookup(getApplicationContext(), true);
					startActivity(new Intent(getApplicationContext(), VisitHostActivity.class)
							.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				}
				break;
			}
			case R.id.btnHostNewEmployee:
			{
				// Onboarding and the photo station share the host screen; only the current mode
				// flag set before starting it differs.
				ApplicationSingelton.getInstance().setCurrentModeOnboarding(true, getApplicationContext());
				VisitorWorkflowSingelton.getInstance().setHostConfirmLookup(getApplicationContext(), true);
				startActivity(new Intent(getApplicationContext(), VisitHostActivity.class)
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				break;
			}
			case R.id.btnStartHostPhoto:
			{
				ApplicationSingelton.getInstance().setCurrentModePhotoStation(true, getApplicationContext());
				VisitorWorkflowSingelton.getInstance().setHostConfirmLookup(getApplicationContext(), true);
				startActivity(new Intent(getApplicationContext(), VisitHostActivity.class)
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				break;
			}
		}
	}

	/**
	 * Opens the card replacement login in temporary mode when the dispenser replacement setting is
	 * active and permission is granted. Without permission, the first click per resume requests
	 * it; any later click sends an alert carrying the front desk id and device id, then shows an
	 * error. Example: with no permission, a click at retryPermission 0 requests it and sets 1, and
	 * the next click alerts.
	 */
	public void onBtnTemporaryCardReplacement()
	{
		if (ApplicationSingelton.getInstance().getCardDispenserCardReplacementSettings(getApplicationContext()).isActive())
		{
			if (PermissionRequestor.hasCardDispenserPermission(getApplicationContext()))
			{
				ApplicationSingelton.getInstance().setCurrentModeTemporaryCardReplacement(true, getApplicationContext());
				startActivity(new Intent(getApplicationContext(), CardReplacementLogin.class)
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			else
			{
				if (retryPermission < 1)
				{
					retryPermission++;
					requestCardDispenserPermission(this, "temp_card_replacement");
				}
				else
				{
					// The alert is sent before the dialog; a ServerException is only logged, so
					// the user still sees the error.
					AlertSendingManager manager = new AlertSendingManager(this);
					try
					{
						manager.applicationAlert(
								"The application does not has the proper card dispenser permissions ! "
										+ ApplicationSingelton.getInstance().getFrontDesk(getApplicationContext()).getFrontDeskId()
										+ " - " + ApplicationSingelton.getInstance().getDeviceID(),
								"Card dispenser permission issue");
					}
					catch (ServerException e)
					{
						e.printStackTrace();
						ApplicationSingelton.getInstance().logException(e);
					}

					showErrorDialogBox("The application does not has the proper card dispenser permissions !");
				}
			}
		}
		else
		{
			// An inactive replacement setting shows an error without checking permission.
			showErrorDialogBox("Carddispenser is not active!");
		}

	}

	/**
	 * Same flow as onBtnTemporaryCardReplacement, but sets the normal card replacement mode and
	 * passes card_replacement as the permission target.
	 */
	public void onBtnCardReplacement()
	{
		if (ApplicationSingelton.getInstance().getCardDispenserCardReplacementSettings(getApplicationContext()).isActive())
		{
			if (PermissionRequestor.hasCardDispenserPermission(getApplicationContext()))
			{
				ApplicationSingelton.getInstance().setCurrentModeCardReplacement(true, getApplicationContext());
				startActivity(new Intent(getApplicationContext(), CardReplacementLogin.class)
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			else
			{
				if (retryPermission < 1)
				{
					retryPermission++;
					requestCardDispenserPermission(this, "card_replacement");
				}
				else
				{
					AlertSendingManager manager = new AlertSendingManager(this);
					try
					{
						manager.applicationAlert(
								"The application does not has the proper card dispenser permissions ! "
										+ ApplicationSingelton.getInstance().getFrontDesk(getApplicationContext()).getFrontDeskId()
										+ " - " + ApplicationSingelton.getInstance().getDeviceID(),
								"Card dispenser permission issue");
					}
					catch (ServerException e)
					{
						e.printStackTrace();
						ApplicationSingelton.getInstance().logException(e);
					}

					showErrorDialogBox("The application does not has the proper card dispenser permissions !");
				}
			}
		}
		else
		{
			showErrorDialogBox("Carddispenser is not active!");
		}
	}

	
	/**
	 * The target string tells the requestor which flow asked, and the dispenser definition comes
	 * from KioskCardDispenser.
	 */
	public void requestCardDispenserPermission(Context ctx, String superAuthorizationTarget)
	{
		Log.i("", "CAMERA permission has NOT been granted. Requesting permission.");
		PermissionRequestor.requestCardDispenserPermission(ctx, KioskCardDispenser.getCardDispenserDefinition(), superAuthorizationTarget);
	}

	/**
	 * Back is ignored, so the screen is left through its buttons.
	 */
	@Override
	public void onBackPressed()
	{
		// do nothing
	}

	/**
	 * Shows or hides each button together with its enclosing row. GONE removes a row from the
	 * layout, so the visible rows close up.
	 */
	public void transformComponents()
	{
		Button v = (Button) findViewById(R.id.btnConfirmVisitor);
		RelativeLayout rel = (RelativeLayout) findViewById(R.id.relVisitorConfirm);
		boolean isAppModeCheckIn = ApplicationSingelton.getInstance().isApplicationModeCheckIn(getApplicationContext());

		// Visitor confirmation needs both a workflow with forced escort and the check-in
		// application mode.
		if (VisitorWorkflowSingelton.getInstance().hasAnyWorkflowForceEscortEnabled(getApplicationContext())
				&& isAppModeCheckIn)
		{
			v.setVisibility(View.VISIBLE);
			rel.setVisibility(View.VISIBLE);
		}
		else
		{
			v.setVisibility(View.GONE);
			rel.setVisibility(View.GONE);
		}

		// Temporary Card Replacement
		v = (Button) findViewById(R.id.btnTemporaryCardReplacement);
		rel = (RelativeLayout) findViewById(R.id.relTemporaryCardReplacement);
		if (ApplicationSingelton.getInstance().isApplicationModeTemporaryCardReplacement(getApplicationContext()))
		{
			v.setVisibility(View.VISIBLE);
			rel.setVisibility(View.VISIBLE);
		}
		else
		{
			v.setVisibility(View.GONE);
			rel.setVisibility(View.GONE);
		}

		// Card Replacement
		v = (Button) findViewById(R.id.btnCardReplacement);
		rel = (RelativeLayout) findViewById(R.id.relCardReplacement);
		if (ApplicationSingelton.getInstance().isApplicationModeCardReplacement(getApplicationContext()))
		{
			v.setVisibility(View.VISIBLE);
			rel.setVisibility(View.VISIBLE);
		}
		else
		{
			v.setVisibility(View.GONE);
			rel.setVisibility(View.GONE);
		}

		// On Boarding
		v = (Button) findViewById(R.id.btnHostNewEmployee);
		rel = (RelativeLayout) findViewById(R.id.relHostOnBoarding);
		if (ApplicationSingelton.getInstance().isApplicationModeOnboarding(getApplicationContext()))
		{
			v.setVisibility(View.VISIBLE);
			rel.setVisibility(View.VISIBLE);
		}
		else
		{
			v.setVisibility(View.GONE);
			rel.setVisibility(View.GONE);
		}

		// Take Picture
		v = (Button) findViewById(R.id.btnStartHostPhoto);
		rel = (RelativeLayout) findViewById(R.id.relHostTakePicture);
		if (ApplicationSingelton.getInstance().isApplicationModePhotoStation(getApplicationContext()))
		{
			v.setVisibility(View.VISIBLE);
			rel.setVisibility(View.VISIBLE);
		}
		else
		{
			v.setVisibility(View.GONE);
			rel.setVisibility(View.GONE);
		}
	}
}
