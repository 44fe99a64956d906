/*
 * Debounces autocomplete filtering. Each text change cancels the pending filter request and
 * schedules a new one after a delay. When that request fires, the superclass performs the real
 * filtering. An optional progress bar is shown when a request is scheduled and hidden when
 * filtering reports completion. The minimum typed length defaults to 3 characters.
 */
package com.dalnovex.visitme.android.checkinterminal.components;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;

public class DelayAutoCompleteTextView extends AutoCompleteTextView {

    private static final int MESSAGE_TEXT_CHANGED = 100;
    private static final int DEFAULT_AUTOCOMPLETE_DELAY = 500;
    private static final int DEFAULT_MIN_CHAR_LENGTH = 3;
    private Context context;

    private int mAutoCompleteDelay = DEFAULT_AUTOCOMPLETE_DELAY;
    private int mMinStringLength = DEFAULT_MIN_CHAR_LENGTH;

    private ProgressBar mLoadingIndicator;

    /**
     * Runs on the thread that created the view. The message carries the text as obj, and arg1
     * stays 0, so the superclass always receives keyCode 0.
     */
    private final Handler mHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
      	DelayAutoCompleteTextView.super.performFiltering((CharSequence) msg.obj, msg.arg1);
      }
    };

    public DelayAutoCompleteTextView(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.context = context;

      this.setThreshold(DEFAULT_MIN_CHAR_LENGTH);
    }

    public void setLoadingIndicator(ProgressBar progressBar) {
      mLoadingIndicator = progressBar;
    }

    public void setAutoCompleteDelay(int autoCompleteDelay) {
      mAutoCompleteDelay = autoCompleteDelay;
    }

    /**
     * Only the widget's threshold changes; the mMinStringLength field keeps its default value.
     */
    public void setmMinStringLength(int minStringLength) {
      this.setThreshold(minStringLength);
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {

      if (mLoadingIndicator != null)
        mLoadingIndicator.setVisibility(View.VISIBLE);

      // Dropping the pending message means that typing "abc" quickly sends a single filter request
      // for "abc", 500 ms after the last key.
      mHandler.removeMessages(MESSAGE_TEXT_CHANGED);
      mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_TEXT_CHANGED, text),
                                  mAutoCompleteDelay);
    }

    @Override
    public void onFilterComplete(int count) {
      if (mLoadingIndicator != null) {
        mLoadingIndicator.setVisibility(View.GONE);
      }
      super.onFilterComplete(count);
    }

}
