package com.dalnovex.visitme.android.checkinterminal.multireader.barcode;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.vision.barcode.Barcode;
import com.dalnovex.visitme.android.checkinterminal.multireader.GraphicOverlay;

class BarcodeGraphic extends GraphicOverlay.Graphic {
    private int mId;

    private Paint mRectPaint;
    /**
     * updateItem writes this from the detection side while draw reads it for rendering. Volatile
     * makes a new barcode visible to the next draw.
     */
    private volatile Barcode mBarcode;
    private boolean activateVisualisation = false;

    /**
     * This constructor leaves visualisation off, so draw never paints anything.
     */
    BarcodeGraphic(GraphicOverlay overlay) {
        super(overlay);

        mRectPaint = new Paint();
        mRectPaint.setColor(Color.BLUE);
        mRectPaint.setStyle(Paint.Style.STROKE);
        mRectPaint.setStrokeWidth(4.0f);
    }

    BarcodeGraphic(GraphicOverlay mGraphicOverlay, boolean activateVisualisation) {
        super(mGraphicOverlay);

        mRectPaint = new Paint();
        mRectPaint.setColor(Color.BLUE);
        mRectPaint.setStyle(Paint.Style.STROKE);
        mRectPaint.setStrokeWidth(4.0f);

        this.activateVisualisation = activateVisualisation;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    /**
     * Updates the barcode instance from the detection of the most recent frame.  Invalidates the
     * relevant portions of the overlay to trigger a redraw.
     */
    void updateItem(Barcode barcode) {
        mBarcode = barcode;
        postInvalidate();
    }

    /**
     * Draws the bounding box of the barcode on the supplied canvas when visualisation is active.
     */
    @Override
    public void draw(Canvas canvas) {
        // Reads the field once, so the null check and the drawing use the same barcode even if
        // updateItem runs meanwhile.
        Barcode barcode = mBarcode;
        if (barcode == null) {
            return;
        }


        if (this.activateVisualisation) {
            // Draws the bounding box around the barcode.
            RectF rect = new RectF(barcode.getBoundingBox());
            // Each edge is mapped through the overlay's translateX/translateY before drawing,
            // rather than drawn at its raw box coordinates.
            rect.left = translateX(rect.left);
            rect.top = translateY(rect.top);
            rect.right = translateX(rect.right);
            rect.bottom = translateY(rect.bottom);
            canvas.drawRect(rect, mRectPaint);
        }
    }
}
