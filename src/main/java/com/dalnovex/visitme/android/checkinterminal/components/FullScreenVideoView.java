/*
 * A video view that stretches to the full size its parent offers instead of keeping the video's
 * aspect ratio.
 */
package com.dalnovex.visitme.android.checkinterminal.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class FullScreenVideoView extends VideoView {
    public FullScreenVideoView(Context context) {
        super(context);
    }

    public FullScreenVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullScreenVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // This replaces the aspect-fitted size that super computed with the sizes carried in the
        // parent's measure specs.
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }
}
