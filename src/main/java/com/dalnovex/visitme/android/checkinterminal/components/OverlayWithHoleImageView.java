/*
 * Draws a half-transparent white rectangle over the image and clears a circle inside it, leaving a
 * see-through hole. setCircle supplies the rectangle and radius and requests a redraw. Until
 * setCircle is called, only the image is drawn.
 */
package com.dalnovex.visitme.android.checkinterminal.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class OverlayWithHoleImageView extends AppCompatImageView {

    private RectF circleRect;
    private int radius;

    public OverlayWithHoleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Draws into a software layer, so the CLEAR circle below erases pixels in this view's own
        // layer.
        if (Build.VERSION.SDK_INT >= 11) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    public void setCircle(RectF circle, int radius) {
        this.circleRect = circle;
        this.radius = radius;
        // postInvalidate lets this be called from any thread.
        postInvalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (circleRect != null) {
            Paint paint;
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            paint.setColor(Color.TRANSPARENT);
            // This replaces the transparent color just set. Alpha 128 of 255 gives roughly
            // half-opaque white.
            paint.setARGB(128, 255, 255, 255);

            canvas.drawRect(circleRect, paint);

            // Punch a transparent circle out of the overlay
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

            // The center is the rectangle's midpoint; for example, left 100 and right 300 give x
            // 200. The radius is independent of the rectangle, so the hole can extend past it.
            canvas.drawCircle(
                    (circleRect.right - circleRect.left)/2 + circleRect.left,
                    (circleRect.bottom - circleRect.top)/2 + circleRect.top,
                    radius,
                    paint);
        }
    }
}
