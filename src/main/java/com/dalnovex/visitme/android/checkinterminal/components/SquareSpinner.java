package com.dalnovex.visitme.android.checkinterminal.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A spinner that is as high as it is wide, e.g. the language flag on the home screen.
 */
public class SquareSpinner extends Spinner {

    public SquareSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Both sides shrink to the smaller one, as SquaredFrame does.
        int size = Math.min(getMeasuredWidth(), getMeasuredHeight());

        setMeasuredDimension(size, size);
    }
}
