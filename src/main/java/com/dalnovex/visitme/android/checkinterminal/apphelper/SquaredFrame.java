/*
 * A RelativeLayout that measures as usual, then reports a square of its smaller side, so 800 by
 * 600 becomes 600 by 600. Children are not measured again for the square.
 */
package com.dalnovex.visitme.android.checkinterminal.apphelper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquaredFrame extends RelativeLayout {
    public SquaredFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int size = Math.min(getMeasuredWidth(), getMeasuredHeight());

        setMeasuredDimension(size, size);
    }
}
