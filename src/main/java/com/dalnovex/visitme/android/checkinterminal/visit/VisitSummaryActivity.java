/*
 * Shows the visitor and host a check-in will use, and finishes or redirects that check-in.
 * setFormData fills the screen from local preferences and the database: visitor name, company and
 * photo, plus the first stored host. The edit and Back buttons turn on workflow edit mode and jump
 * to the visitor-data or host-lookup step. Finish sends the check-in through a ServerManager that
 * exists only between onResume and onPause. The inherited inactivity timer starts on resume, is
 * stopped before each button action, and is cancelled on destroy.
 */
package com.dalnovex.visitme.android.checkinterminal.visit;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.apphelper.Base64Helper;
import com.dalnovex.visitme.android.checkinterminal.apphelper.HeaderBuilder;
import com.dalnovex.visitme.android.checkinterminal.apphelper.cache.TranslateCache;
import com.dalnovex.visitme.android.checkinterminal.components.ComponentType;
import com.dalnovex.visitme.android.checkinterminal.models.VisitorWorkflowEngineTypeEnum;
import com.dalnovex.visitme.android.checkinterminal.services.ServerException;
import com.dalnovex.visitme.android.checkinterminal.services.ServerManager;
import com.dalnovex.visitme.android.checkinterminal.services.db.DBHostEntity;
import com.dalnovex.visitme.android.checkinterminal.services.db.DatabaseHandler;
import com.dalnovex.visitme.android.checkinterminal.workflow.VisitorDataWorkflowSingeltonPref;
import com.dalnovex.visitme.android.checkinterminal.workflow.VisitorWorkflowSingelton;
import com.dalnovex.visitme.android.checkinterminal.workflow.WorkflowActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class VisitSummaryActivity extends WorkflowActivity {
	/**
	 * Created in onResume and set to null in onPause, so finishCheckin relies on the activity
	 * being resumed.
	 */
	private ServerManager sManager;
	/**
	 * Time of the last accepted tap, shared by all buttons of this screen.
	 */
	private long mLastClickTime = 0;

	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.visit_summary);
		transFormComponents();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Inherited timer; it is set to null after cancelling so a second destroy does not touch
		// it.
		if (countDownTimerSomeBodyThere != null) {
			countDownTimerSomeBodyThere.cancel();
			countDownTimerSomeBodyThere = null;
		}
	}

	/**
	 * Both photo views are themed with the overload that takes no key string; every other view
	 * pairs its id with a key.
	 */
	private void transFormComponents() {
		ApplicationSingelton.getInstance()
				.setCurrentUI(this.getClass().getSimpleName(),
						getApplicationContext());

		ApplicationSingelton.getInstance().changeThemeColor(this,
				R.id.lblPreRegisterInfo, "lblPreRegisterInfo",
				ComponentType.TEXT_VIEW_TOP);

		ApplicationSingelton.getInstance().changeThemeColor(this,
				R.id.img_visit_summary_visitor, ComponentType.CIRCLE_IMAGE_VIEW);

		ApplicationSingelton.getInstance().changeThemeColor(this,
				R.id.img_visit_summary_host, ComponentType.CIRCLE_IMAGE_VIEW);

		ApplicationSingelton.getInstance().changeThemeColor(this,
				R.id.btnFinishBack, "btnBack", ComponentType.BUTTON_BACK);

		ApplicationSingelton.getInstance().changeThemeColor(this,
				R.id.btnSummaryCancel, "btnCancel", ComponentType.BUTTON_CANCEL);

		ApplicationSingelton.getInstance().changeThemeColor(this,
				R.id.btnFinishCheckin, "btnFinishCheckin", ComponentType.BUTTON_END);

		ApplicationSingelton.getInstance().changeThemeColor(this,
				R.id.btnSummaryEditVisitor, "btnEdit", ComponentType.BUTTON_EDIT);

		ApplicationSingelton.getInstance().changeThemeColor(this,
				R.id.btnSummaryEditHost, "btnEdit", ComponentType.BUTTON_EDIT);

		ApplicationSingelton.getInstance().changeThemeColor(this,
				R.id.background, "background", ComponentType.BACKGROUND);

		ApplicationSingelton.getInstance().changeThemeColor(this,
				R.id.txt_visit_summary_visitor_name, "txt_visit_summary_visitor_name",
				ComponentType.TEXT_VIEW);

		ApplicationSingelton.getInstance().changeThemeColor(this,
				R.id.txt_visit_summary_visitor_company, "txt_visit_summary_visitor_company",
				ComponentType.TEXT_VIEW);

		ApplicationSingelton.getInstance().changeThemeColor(this,
				R.id.txt_visit_summary_host_name, "txt_visit_summary_host_name",
				ComponentType.TEXT_VIEW);

		ApplicationSingelton.getInstance().changeThemeColor(this,
				R.id.txtEditTextTopLabelName, "txtEditTextTopLabelName",
				ComponentType.TEXT_VIEW);

		ApplicationSingelton.getInstance().changeThemeColor(this,
				R.id.txtEditTextTopLabelCompany, "txtEditTextTopLabelCompany",
				ComponentType.TEXT_VIEW);

		ApplicationSingelton.getInstance().changeThemeColor(this,
				R.id.txtYourHost, "txtYourHost",
				ComponentType.TEXT_VIEW);

	}

	private void initVariables() {
		sManager = new ServerManager(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		hideToolbar();

		HeaderBuilder.buildHeader(this);
		this.initVariables();
		// Arriving here ends any edit pass, and the edit buttons turn it on again when used.
		VisitorWorkflowSingelton.getInstance().setEditMode(
				getApplicationContext(), false);
		setFormData();
		hideToolbar();

		// check if quick check in to hide fields

		if (VisitorWorkflowSingelton.getInstance().isQuickCheckIn(
				getApplicationContext())) {

			Button btnSummaryEditVisitor = (Button)findViewById(R.id.btnSummaryEditVisitor);
			btnSummaryEditVisitor.setVisibility(View.GONE);

			Button btnSummaryEditHost = (Button)	findViewById(R.id.btnSummaryEditHost);
			btnSummaryEditHost.setVisibility(View.GONE);
		}
		else
		{
			Button btnSummaryEditVisitor = (Button)findViewById(R.id.btnSummaryEditVisitor);
			btnSummaryEditVisitor.setVisibility(View.VISIBLE);

			Button btnSummaryEditHost = (Button)	findViewById(R.id.btnSummaryEditHost);
			btnSummaryEditHost.setVisibility(View.VISIBLE);
		}



		// set timer out
		startStopSomebodyThere();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (sManager != null) {
			sManager = null;
		}
	}

	public void onButtonClick(View view) {
		// The 1500 ms guard covers every button here, so a second tap within that window, on any
		// button, is ignored.
		if (SystemClock.elapsedRealtime() - mLastClickTime < 1500) {
			return;
		}
		mLastClickTime = SystemClock.elapsedRealtime();
		switch (view.getId()) {
		case R.id.btnFinishCheckin:
			// stop timer out
			stopCountDownTimerSomebodyThere();
			// The timer stays stopped while the request runs; finishCheckin restarts it only when
			// the server call fails.
			this.finishCheckin();
			break;
		case R.id.btnSummaryCancel:
			// Stopped before the dialog opens, so the timer cannot fire while the visitor is
			// choosing.
			stopCountDownTimerSomebodyThere();
			this.showCancelDialogBox();
			break;
		case R.id.btnSummaryEditVisitor:
			// stop timer out
			stopCountDownTimerSomebodyThere();
			// Edit mode is set before navigating, so the target step can tell it was reached from
			// the summary.
			VisitorWorkflowSingelton.getInstance().setEditMode(
					getApplicationContext(), true);
			startActivity(VisitorWorkflowSingelton.getInstance()
					.goToWorkflowComponent(getApplicationContext(),
							VisitorWorkflowEngineTypeEnum.visitor_data
									.toString()));
			break;
		case R.id.btnSummaryEditHost:
			// stop timer out
			stopCountDownTimerSomebodyThere();
			VisitorWorkflowSingelton.getInstance().setEditMode(
					getApplicationContext(), true);
			startActivity(VisitorWorkflowSingelton.getInstance()
					.goToWorkflowComponent(getApplicationContext(),
							VisitorWorkflowEngineTypeEnum.host_lookup
									.toString()));
			break;
		case R.id.btnFinishBack:
			// stop timer out
			stopCountDownTimerSomebodyThere();
			// Back does the same as editing the host: it opens host lookup in edit mode, not the
			// step before in the list.
			VisitorWorkflowSingelton.getInstance().setEditMode(
					getApplicationContext(), true);
			startActivity(VisitorWorkflowSingelton.getInstance()
					.goToWorkflowComponent(getApplicationContext(),
							VisitorWorkflowEngineTypeEnum.host_lookup
									.toString()));

			break;

		}
	}

	// makes it impossible to go back by pressing the back button
	@Override
	public void onBackPressed() {
		/*null intentionally*/
	}

	/**
	 * Quick check-in updates the existing pre-registration to "Checking-In"; otherwise a new visit
	 * is created. A ServerException is logged and the inactivity timer is started again.
	 */
	public void finishCheckin() {
		try {
			// The scanned-license flag is cleared before the server call, so it stays cleared even
			// if the call fails.
			VisitorWorkflowSingelton.getInstance().setLicenseWasScanned(
					getApplicationContext(), false);
			if (VisitorWorkflowSingelton.getInstance().isQuickCheckIn(
					getApplicationContext())) {
				sManager.updatePreRegistration("Checking-In");
			} else {
				sManager.createNewVisit();
			}
		} catch (ServerException se) {
			ApplicationSingelton.getInstance().logException(se);
			// restart timer out so the terminal does not hang on this screen
			startStopSomebodyThere();
		}
	}

	/**
	 * Integer.valueOf throws when the stored visitor id is empty or non-numeric, and the host part
	 * needs at least one stored host.
	 */
	public void setFormData() {
		DatabaseHandler db = new DatabaseHandler(getApplicationContext());
		CircleImageView imgVisitor = (CircleImageView) findViewById(R.id.img_visit_summary_visitor);

		String visitorId = VisitorDataWorkflowSingeltonPref.getInstance()
				.getVisitorField(getApplicationContext(), "visitorId");

		// The visitor photo is the picture saved under the take_picture engine type for this
		// visitor.
		Bitmap picture = db.getPictureBitmap(Integer.valueOf(visitorId),
				VisitorWorkflowEngineTypeEnum.take_picture.toString(),
				getApplicationContext());

		imgVisitor.setImageBitmap(picture);
		String yourPersonalPrononun = TranslateCache.getInstance().get(
				"txtPersonalPronounYour", "Your");

		// Name
		TextView txtVisitRegFirstName = (TextView) findViewById(R.id.txtEditTextTopLabelName);


		// Built from two translations with fallbacks, giving "Your Name" when neither key is
		// cached.
		String lable = yourPersonalPrononun
				+ " "
				+ TranslateCache.getInstance().get("txtEditTextTopLabelName",
				"Name");
		txtVisitRegFirstName.setText(lable);


		TextView floating_label_name = (TextView) findViewById(R.id.txt_visit_summary_visitor_name);

		String firstName = VisitorDataWorkflowSingeltonPref.getInstance()
				.getVisitorField(getApplicationContext(), "visitor_first_name");


		String lastName = VisitorDataWorkflowSingeltonPref.getInstance()
				.getVisitorField(getApplicationContext(), "visitor_last_name");


		// String concatenation writes a null part as the word null.
		String name = firstName + " " + lastName;
		floating_label_name.setText(name);

		TextView txtVisitRegCompany = (TextView) findViewById(R.id.txtEditTextTopLabelCompany);

		lable = TranslateCache.getInstance().get("txtEditTextTopLabelCompany","Company");
		txtVisitRegCompany.setText(lable);

		TextView floating_label_company = (TextView) findViewById(R.id.txt_visit_summary_visitor_company);

		String company = VisitorDataWorkflowSingeltonPref.getInstance()
				.getVisitorField(getApplicationContext(), "visitor_company_name");


		floating_label_company.setText(company);

		CircleImageView imgHost = (CircleImageView) findViewById(R.id.img_visit_summary_host);

		// Only the first host of the table is shown, and an empty table makes get(0) throw.
		List<DBHostEntity> hosts = db.getAllHosts();
		imgHost.setImageBitmap(Base64Helper.base64ToBitmap(hosts.get(0)
				.getPicture(), getApplicationContext()));


		TextView txtYourHost = (TextView) findViewById(R.id.txtYourHost);

		String yourHost = TranslateCache.getInstance().get("txtYourHost","Your Host");
		txtYourHost.setText(yourHost);

		TextView floating_label_host_name = (TextView) findViewById(R.id.txt_visit_summary_host_name);


		floating_label_host_name.setText(hosts.get(0).getFirstName() + " "
				+ hosts.get(0).getLastName());
	}

	/**
	 * Starts whatever step the workflow singleton resolves as next after this one.
	 */
	public void changeToNextCheckInWorkflow() {
		startActivity(VisitorWorkflowSingelton.getInstance()
				.nextWorkflowComponent(this));
	}
}
