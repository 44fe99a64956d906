package com.dalnovex.visitme.android.checkinterminal.components;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that tells whether its text was scrolled to the end, for texts a visitor must read.
 */
public class DalnovexWebView extends WebView {

    public DalnovexWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * True when the last line is visible: the content's height (in pixels) is at most the scroll
     * position plus the view's height. A text that fits the view counts as read.
     */
    public boolean isBottom() {
        int contentHeight = (int) Math.floor(getContentHeight() * getScale());
        return contentHeight - (getScrollY() + getHeight()) <= 1;
    }
}
