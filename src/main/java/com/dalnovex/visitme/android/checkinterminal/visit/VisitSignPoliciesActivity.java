/*
 * Runs one signing step of the visitor workflow for the element the workflow singleton reports as
 * current. Each onResume reloads that element, clears the old signature row for it, and renders
 * the translated policy as HTML in a web view. Three pieces of state decide whether Next is
 * enabled: wasSigned, wasBottom and the checkbox. changeNextButtonStatusActive recomputes this
 * from every place that can change one of them. In manufacturer testing mode, storage is skipped,
 * and Back leads to the testing screen.
 */
package com.dalnovex.visitme.android.checkinterminal.visit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.dalnovex.visitme.android.checkinterminal.LoginActivity;
import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.admin.ManufacturerTesting;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.apphelper.Base64Helper;
import com.dalnovex.visitme.android.checkinterminal.apphelper.HeaderBuilder;
import com.dalnovex.visitme.android.checkinterminal.apphelper.cache.TranslateCache;
import com.dalnovex.visitme.android.checkinterminal.components.ComponentType;
import com.dalnovex.visitme.android.checkinterminal.components.DalnovexWebView;
import com.dalnovex.visitme.android.checkinterminal.models.VisitorWorkflowEngineTypeEnum;
import com.dalnovex.visitme.android.checkinterminal.services.db.DBWorkflowPicture;
import com.dalnovex.visitme.android.checkinterminal.services.db.DBWorkflowResourceData;
import com.dalnovex.visitme.android.checkinterminal.services.db.DatabaseHandler;
import com.dalnovex.visitme.android.checkinterminal.workflow.VisitorDataWorkflowSingeltonPref;
import com.dalnovex.visitme.android.checkinterminal.workflow.VisitorWorkflowSingelton;
import com.dalnovex.visitme.android.checkinterminal.workflow.WorkflowActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Workflow step that shows a policy text and takes a finger signature plus an agreement checkbox.
 * Next is enabled only while both are present and, with forceReadAll, the text was scrolled to its
 * end. On Next, the signature is stored as a base64
 * picture keyed by visitor id and element hash.
 */
public class VisitSignPoliciesActivity extends WorkflowActivity {
	/**
	 * Pad the visitor signs on; its listener drives wasSigned and the checkbox, and its bitmap is
	 * what gets stored.
	 */
	private SignaturePad mSignaturePad;
	/**
	 * Current workflow element, reloaded in every onResume; its hash keys the translations, the
	 * stored picture and the force-read setting.
	 */
	DBWorkflowResourceData element = null;
	/**
	 * Set to true by the shown code, never back to false, so once the text has reached its end it
	 * counts as read for the rest of this activity's life.
	 */
	private boolean wasBottom = false;
	/**
	 * Cleared in onResume and by Clear, set by any stroke on the pad.
	 */
	private boolean wasSigned = false;
	/**
	 * Time of the last accepted Next tap on the elapsedRealtime clock, used to drop repeated taps.
	 */
	private long mLastClickTime = 0;
	CheckBox chkSignPolicyAgree;
	/**
	 * Kept as a field so the listener added in an earlier onResume can be removed before a new one
	 * is added.
	 */
	private ViewTreeObserver.OnScrollChangedListener scrollListener = null;

	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.visit_sign_policy);
		transFormComponents();
		this.chkSignPolicyAgree=(CheckBox)findViewById(R.id.chkSignPolicyAgree);

		mSignaturePad = (SignaturePad) findViewById(R.id.sign_visit_visitor_sign_policy_pad);
		mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
			@Override
			public void onStartSigning() {
				// The first touch already counts as signed, before the stroke ends; Next is only
				// re-evaluated in onSigned.
				wasSigned = true;
				fadeOutAndHideImage();

			}

			@Override
			public void onSigned() {
				wasSigned = true;
				// Signing ticks the agreement box through performClick, as a tap would, instead of
				// setChecked; when it is already ticked, Next is re-evaluated directly.
				if(!chkSignPolicyAgree.isChecked())
				{
					chkSignPolicyAgree.performClick();
				}
				else
				{
					changeNextButtonStatusActive();
				}
			}

			@Override
			public void onClear() {

			}
		});

	};


	/**
	 * Records this screen's name as the current UI, then themes each view by pairing its resource
	 * id with a key string and a component type.
	 */
	public void transFormComponents() {
		ApplicationSingelton.getInstance()
				.setCurrentUI(this.getClass().getSimpleName(),
						getApplicationContext());
		ApplicationSingelton.getInstance().changeThemeColor(this,
				R.id.btnClearSignature, "btnClearSignature",
				ComponentType.BUTTON_CLEAR);
		ApplicationSingelton.getInstance().changeThemeColor(this,
				R.id.btnAgreeTerms, "btnNext", ComponentType.BUTTON_NEXT);
		ApplicationSingelton.getInstance().changeThemeColor(this,
				R.id.btnSingatureCancel, "btnCancel", ComponentType.BUTTON_CANCEL);

		ApplicationSingelton.getInstance().changeThemeColor(this,
				R.id.btnSingatureBack, "btnBack", ComponentType.BUTTON_BACK);


		ApplicationSingelton.getInstance().changeThemeColor(this,
				R.id.txtVisitSignPolicyQuestion, "lblConfirmTerms",
				ComponentType.TEXT_VIEW_TOP);



		ApplicationSingelton.getInstance().changeThemeColor(this,
				R.id.txtVisitSingatureDescription, "lblSignature",
				ComponentType.TEXT_VIEW_BLACK);

		ApplicationSingelton.getInstance().changeThemeColor(this,
				R.id.background, "background", ComponentType.BACKGROUND);
		ApplicationSingelton.getInstance().changeThemeColor(this,
				R.id.chkSignPolicyAgree, "btnAgreeTerms", ComponentType.CHECKBOX);


	}

	@Override
	protected void onResume() {
		super.onResume();
		hideToolbar();

		HeaderBuilder.buildHeader(this);
		// Fetched before anything else below, because the picture delete, translation keys and
		// force-read check all dereference it.
		element = VisitorWorkflowSingelton.getInstance()
				.getCurrentWorkflowListElement(getApplicationContext());

		// Every return to this screen needs a new stroke before Next can turn on.
		wasSigned = false;

		// Testing mode hides Next and Cancel, which leaves Back as the only way out.
		if(LoginActivity.MANUFACTURER_TESTING){
			Button btnAgreeTerms = (Button)findViewById(R.id.btnAgreeTerms);
			btnAgreeTerms.setVisibility(View.GONE);


			Button btnSingatureCancel = (Button)findViewById(R.id.btnSingatureCancel);
			btnSingatureCancel.setVisibility(View.GONE);

		}

		if (!LoginActivity.MANUFACTURER_TESTING) {
			// delete old picture if any
			String visitorId = VisitorDataWorkflowSingeltonPref.getInstance()
					.getVisitorField(getApplicationContext(), "visitorId");

			// Removes the picture stored for this visitor and element, so going back and signing
			// again leaves one row; a non-numeric id makes Integer.valueOf throw.
			if (!TextUtils.isEmpty(visitorId)) {
				DatabaseHandler db = new DatabaseHandler(getApplicationContext());
				db.deletePicture(Integer.valueOf(visitorId),
						element.getHash());
			}
		}

		// translate UI
		String translatedTitle = TranslateCache.getInstance().get(
				element.getHash() + "_caption");
		// Element content is looked up under "<hash>_content", next to the "<hash>_caption" title
		// key.
		String translatedContent = TranslateCache.getInstance().get(
				element.getHash() + "_content");

		// Without a translated caption the layout's own text stays in place.
		if(!TextUtils.isEmpty(translatedTitle)) {
			TextView txtCaption = (TextView) findViewById(R.id.txtVisitSignPolicyQuestion);
			txtCaption.setText(translatedTitle);
		}

		StringBuilder policyText = new StringBuilder();
		String hexColor = ApplicationSingelton.getInstance()
				.getFrontDesk(getApplicationContext())
				.getFrontDeskTerminalSettings().getFontColor();

		// The terminal font colour replaces every DALNOVEX_FONT_COLOR placeholder and also opens
		// the text in a font tag. With "#333333" the page starts with <font color="#333333">.
		// Without element-specific content, the shared policy_text translation is used.
		if (!TextUtils.isEmpty(translatedContent)) {

			//replace placeholder font color with font color from terminal

			String editedTranslatedContent = translatedContent.replace("DALNOVEX_FONT_COLOR", hexColor);
			policyText.append("<font color=\"" + hexColor + "\">");
			policyText.append(editedTranslatedContent);

		}
		else {
			String editedText = TranslateCache.getInstance()
					.get("policy_text").replace("DALNOVEX_FONT_COLOR", hexColor);
			policyText.append("<font color=\"" + hexColor + "\">");
			policyText.append(editedText);
		}

		final DalnovexWebView webView = (DalnovexWebView) findViewById(R.id.txt_policy_text);
		webView.setBackgroundColor(Color.TRANSPARENT);
		// A null base URL and no history URL; the HTML is loaded as an in-memory UTF-8 string.
		webView.loadDataWithBaseURL(null, policyText.toString(), "text/html", "utf-8", null);
		// Without force-read the text counts as read at once, so Next then only waits for the
		// signature and the checkbox.
		if (!element.getSignDocumentConfiguration().isForceReadAll()) {
			wasBottom = true;
			changeNextButtonStatusActive();
		} else {
			// Without this removal every onResume would stack one more listener on the same view
			// tree.
			if (scrollListener != null) {
				webView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
			}
			scrollListener =
					new ViewTreeObserver.OnScrollChangedListener() {
						@Override
						public void onScrollChanged() {
							if (webView.isBottom()) {
								wasBottom = true;
								changeNextButtonStatusActive();
							}
						}
					};
			webView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
			// A text short enough to fit without scrolling never fires a scroll event, so the
			// bottom check also runs once the page has loaded.
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					if (webView.isBottom()) {
						wasBottom = true;
						changeNextButtonStatusActive();
					}
				}
			});


		}

	}

	/**
	 * Dispatches the step's button taps by view id; unknown ids fall through and do nothing.
	 */
	public void onButtonClick(View view) {
		switch (view.getId()) {
			case R.id.btnAgreeTerms:
				// Taps less than 1500 ms apart are dropped, for example at 10000 and 11200 ms
				// (1200 < 1500); the time is stored before validation, so a rejected tap also
				// starts a new window.
				if (SystemClock.elapsedRealtime() - mLastClickTime < 1500) {
					return;
				}
				mLastClickTime = SystemClock.elapsedRealtime();
				boolean error = false;

				// The signature is checked before the box, so with both missing only the sign
				// message is shown.
				if (!wasSigned) {
					error = true;
					String errorMessage = TranslateCache.getInstance()
							.get("errMessageSignForm",
									"Please sign the form");

					showErrorDialogBox(errorMessage);

				}
				else if (!chkSignPolicyAgree.isChecked()) {
					error = true;
					String errorMessage = TranslateCache.getInstance()
							.get("errMessageAggreeToTerms",
									"Please agree to the terms");

					showErrorDialogBox(errorMessage);

				}

				if (!error) {

					// Raises the pad's maximum stroke width before the signature bitmap is taken.
					mSignaturePad.setMaxWidth(20f);
					Bitmap bitmap = mSignaturePad.getSignatureBitmap();

					String visitorId = VisitorDataWorkflowSingeltonPref
							.getInstance().getVisitorField(
									getApplicationContext(), "visitorId");



					// The signature is stored only for a visitor id, as onResume deletes one only
					// for a visitor id; a non-numeric id makes Integer.valueOf throw.
					if (!TextUtils.isEmpty(visitorId)) {
						DatabaseHandler db = new DatabaseHandler(
								getApplicationContext());
						DBWorkflowPicture picture = new DBWorkflowPicture();
						picture.setVisitorId(Integer
								.valueOf(visitorId));
						picture.setEngineType(VisitorWorkflowEngineTypeEnum.sign_document
								.toString());
						picture.setEngineHash(element.getHash());
						String base64 = Base64Helper.bitmapToBase64(bitmap);
						picture.setContent(base64);

						db.addPicture(picture);
					}
					// Recycled after it was encoded; the bitmap must not be used after this line.
					bitmap.recycle();

					// Runs whether or not a picture was stored, so a missing visitor id still
					// advances the workflow.
					startActivity(VisitorWorkflowSingelton.getInstance()
							.nextWorkflowComponent(this));

				}
				break;
			case R.id.btnSingatureCancel:
				showCancelDialogBox();
				break;
			case R.id.btnSingatureBack:
				// In testing mode Back clears the task stack down to the testing screen instead of
				// stepping back in the workflow.
				if (LoginActivity.MANUFACTURER_TESTING) {
					Intent intent = new Intent(getApplicationContext(),
							ManufacturerTesting.class)
							.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				} else {
					startActivity(VisitorWorkflowSingelton.getInstance()
							.backWorkflowComponent(this));
				}
				break;
			case R.id.btnClearSignature:

				// Clearing also resets wasSigned, so Next is disabled until a new stroke is made.
				mSignaturePad.clear();
				wasSigned = false;
				changeNextButtonStatusActive();

				break;

		}
	}

	// Method to handle changes in state of the Checkbox
	public void onCheckboxClicked(View view) {
		((CheckBox) view).isChecked();

		// Only the agreement box is handled; its new state is read inside
		// changeNextButtonStatusActive.
		switch (view.getId()) {
			case R.id.chkSignPolicyAgree:
				changeNextButtonStatusActive();
				break;
		}

	}

	// makes it impossible to go back by pressing the back button
	@Override
	public void onBackPressed() {
		/*null intentionally*/
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only logs the Home key; every key, Home included, still goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			Log.d("Test", "Home button pressed!");
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Shows the message in a dialog whose single OK button only dismisses it.
	 */
	private void showAlert(String message) {
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("Alert Dialog");
		alertDialog.setMessage(message);
		alertDialog.setIcon(android.R.drawable.ic_dialog_alert);

		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		alertDialog.show();
	}

	/**
	 * Builds, but does not create, a PNG path under the app's files directory, named from a
	 * yyyyMMdd_HHmmss stamp, so two calls in one second give the same name; returns null when the
	 * folder cannot be made.
	 */
	private static File getOutputMediaFile(Context ctx) {

		File mediaStorageDir = new File(ctx.getFilesDir(), "dalnovex_signatures");
		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.d("dalnovex", "failed to create directory");
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		File mediaFile = new File(mediaStorageDir.getPath(), "SIGNATURE_"
				+ timeStamp + ".png");


		return mediaFile;
	}

	/**
	 * Plays the R.anim.fade_in animation on the finger hint image; the view's visibility is left
	 * unchanged.
	 */
	private void fadeOutAndHideImage() {
		ImageView img = (ImageView) findViewById(R.id.imgSignWithFinger);

		Animation fadeOut = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.fade_in);
		img.startAnimation(fadeOut);

	}

	/**
	 * Next is on only if all three conditions hold; both branches re-apply the Next theme after
	 * changing enabled state.
	 */
	private void changeNextButtonStatusActive() {
		Button btnNext = (Button) findViewById(R.id.btnAgreeTerms);
		if (wasSigned && wasBottom && chkSignPolicyAgree.isChecked()) {
			btnNext.setEnabled(true);
			ApplicationSingelton.getInstance().changeThemeColor(
					VisitSignPoliciesActivity.this, R.id.btnAgreeTerms,
					"btnNext", ComponentType.BUTTON_NEXT);
		} else {
			btnNext.setEnabled(false);
			ApplicationSingelton.getInstance().changeThemeColor(
					VisitSignPoliciesActivity.this, R.id.btnAgreeTerms,
					"btnNext", ComponentType.BUTTON_NEXT);
		}
	}
}
