/*
 * Shows a workflow step's general information text in a web view and decides when the visitor may
 * continue. On resume it takes the current workflow element from the workflow singleton and looks
 * up its caption and content in the translation cache by the element's hash. When there is no
 * content it falls back to the policy_text entry, then loads the result as HTML in the configured
 * font color. When the element forces reading everything, Next stays disabled until the web view
 * is scrolled to the bottom or the content fits without scrolling. wasBottom carries that state
 * into changeNextButtonStatusActive, and the buttons step back, step forward or show the cancel
 * dialog.
 */
package com.dalnovex.visitme.android.checkinterminal.visit;

import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.apphelper.HeaderBuilder;
import com.dalnovex.visitme.android.checkinterminal.apphelper.cache.TranslateCache;
import com.dalnovex.visitme.android.checkinterminal.components.ComponentType;
import com.dalnovex.visitme.android.checkinterminal.components.DalnovexWebView;
import com.dalnovex.visitme.android.checkinterminal.services.db.DBWorkflowResourceData;
import com.dalnovex.visitme.android.checkinterminal.workflow.VisitorWorkflowSingelton;
import com.dalnovex.visitme.android.checkinterminal.workflow.WorkflowActivity;

public class VisitorGeneralInfoActivity extends WorkflowActivity {

    /**
     * Whether the visitor has reached the end of the text; changeNextButtonStatusActive enables
     * Next only while this is true.
     */
    private boolean wasBottom = false;
    /**
     * Time of the last accepted button click, used by onButtonClick to ignore repeated clicks.
     */
    private long mLastClickTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.visit_visitor_general_info);
        transFormComponents();

    }

    /**
     * Registers this screen as the current UI and themes its buttons, title, scroll hint and
     * background by their string keys.
     */
    public void transFormComponents() {
        ApplicationSingelton.getInstance().setCurrentUI(getClass().getSimpleName(), getApplicationContext());
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnVisitorGeneralInfoNext, "btnNext",
                ComponentType.BUTTON_NEXT);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnVisitorGeneralInfoCancel, "btnCancel",
                ComponentType.BUTTON_CANCEL);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnVisitorGeneralInfoBack, "btnBack",
                ComponentType.BUTTON_BACK);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.txtVisitorGeneralInfoTitle, "lblConfirmTerms",
                ComponentType.TEXT_VIEW_TOP);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.txtVisitorGeneralInfoScrollDown,
                "lblScrollDown", ComponentType.TEXT_VIEW);

        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.background, "background",
                ComponentType.BACKGROUND);

    }

    @Override
    protected void onResume() {
        super.onResume();
        hideToolbar();
        HeaderBuilder.buildHeader(this);
        // The current workflow element decides both which texts are shown and whether reading to
        // the end is required.
        DBWorkflowResourceData il = VisitorWorkflowSingelton.getInstance().getCurrentWorkflowListElement(
                getApplicationContext());

        // Use the caption and content of the workflow element; without content fall back to the
        // standard policy text.
        String Caption = TranslateCache.getInstance().get(il.getHash() + "_caption");
        // Without a cached caption, the layout's own title text stays in place.
        if (!TextUtils.isEmpty(Caption)) {
            TextView txtviewCaption = (TextView) findViewById(R.id.txtVisitorGeneralInfoTitle);
            txtviewCaption.setText(Caption);
        }

        // Both cache keys are built from the element hash, so a hash h gives the keys h_caption
        // and h_content.
        String Content = TranslateCache.getInstance().get(il.getHash() + "_content");

        StringBuilder strText = new StringBuilder();
        String textColor = ApplicationSingelton.getInstance().getFrontDesk(getApplicationContext())
                .getFrontDeskTerminalSettings().getFontColor();
        if (!TextUtils.isEmpty(Content)) {
            // The placeholder DALNOVEX_FONT_COLOR in the text is replaced by the configured font
            // color, and the text is wrapped in a font tag of that color.
            Content = Content.replace("DALNOVEX_FONT_COLOR", textColor);
            // Only an opening font tag is written, and the content follows directly after it.
            strText.append("<font color=\"" + textColor + "\">");
            strText.append(Content);
        } else {
            // The fallback policy text gets the same color replacement and font wrapping as step
            // content.
            Content = TranslateCache.getInstance().get("policy_text");
            Content = Content.replace("DALNOVEX_FONT_COLOR", textColor);
            strText.append("<font color=\"" + textColor + "\">");
            strText.append(Content);

        }
        final DalnovexWebView webView = (DalnovexWebView) findViewById(R.id.txt_general_info);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // The string is loaded as UTF-8 HTML with null base and history URLs.
        webView.loadDataWithBaseURL(null, strText.toString(), "text/html", "utf-8", null);
        final TextView txtVisitorGeneralInfoScrollDown = (TextView) findViewById(R.id.txtVisitorGeneralInfoScrollDown);
        // The scroll hint is colored red from resources rather than from the theme.
        txtVisitorGeneralInfoScrollDown.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.RED));
        // Without forced reading, the hint is hidden and Next is enabled at once.
        if (!il.getGeneralInfoConfiguration().isForceReadAll()) {
            txtVisitorGeneralInfoScrollDown.setVisibility(View.GONE);
            wasBottom = true;
            changeNextButtonStatusActive();
        } else {
            // Every scroll change checks isBottom, and the first time it is true the text is
            // marked as read; scrolling back up does not disable Next again.
            webView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    if (webView.isBottom()) {
                        wasBottom = true;
                        changeNextButtonStatusActive();
                    }
                }
            });

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageCommitVisible(WebView view, String url) {
                    // getContentHeight is in CSS pixels, so it is scaled by the display density
                    // before it is compared with the view height in pixels. At density 2, content
                    // of 600 becomes 1200 px, taller than an 800 px view, so Next is disabled and
                    // the hint is shown; shorter content enables Next.
                    if (webView.getHeight() < webView.getContentHeight()
                            * webView.getResources().getDisplayMetrics().density) {
                        wasBottom = false;
                        changeNextButtonStatusActive();
                        txtVisitorGeneralInfoScrollDown.setVisibility(View.VISIBLE);
                    } else {
                        wasBottom = true;
                        changeNextButtonStatusActive();
                    }
                }
            });
        }

        // Restarts the inherited inactivity timer on each resume; onDestroy cancels it.
        restartCountDownTimerSomebodyThere();
    }

    @Override
    protected void onPause() {
        super.onPause();
        hideToolbar();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // IF ACTIVITY DESTROY ----> STOP TIMERS.
        if (countDownTimerSomeBodyThere != null) {
            countDownTimerSomeBodyThere.cancel();
            countDownTimerSomeBodyThere = null;
        }
    }

    public void onButtonClick(View v) {
        // PROTECT AGAINSTE MULTICLICK.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1500) {
            return;
        }
        // Only accepted clicks update the time, so a click at 5000 ms blocks every button until
        // 6500 ms.
        mLastClickTime = SystemClock.elapsedRealtime();
        switch (v.getId()) {
        case R.id.btnVisitorGeneralInfoBack: {
            // Back moves one workflow step back instead of showing the cancel dialog.
            startActivity(VisitorWorkflowSingelton.getInstance().backWorkflowComponent(this));
            break;
        }
        case R.id.btnVisitorGeneralInfoCancel: {

            showCancelDialogBox();
        }

            break;
        case R.id.btnVisitorGeneralInfoNext: {
            startActivity(VisitorWorkflowSingelton.getInstance().nextWorkflowComponent(this));
            break;
        }

        }

    }

    /**
     * Applies wasBottom to the Next button: when true the hint is hidden and Next is enabled, when
     * false Next is disabled. The theme color is applied after the enabled state changes in both
     * cases.
     */
    private void changeNextButtonStatusActive() {

        Button btnNext = (Button) findViewById(R.id.btnVisitorGeneralInfoNext);
        if (this.wasBottom) {
            TextView txtVisitorGeneralInfoScrollDown = (TextView) findViewById(R.id.txtVisitorGeneralInfoScrollDown);
            txtVisitorGeneralInfoScrollDown.setVisibility(View.GONE);

            btnNext.setEnabled(true);
            ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnVisitorGeneralInfoNext, "btnNext",
                    ComponentType.BUTTON_NEXT);
        } else {
            btnNext.setEnabled(false);
            ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnVisitorGeneralInfoNext, "btnNext",
                    ComponentType.BUTTON_NEXT);
        }
    }

    @Override
    public void onBackPressed() {
        // DONT USE BACK BUTTON.

    }

}
