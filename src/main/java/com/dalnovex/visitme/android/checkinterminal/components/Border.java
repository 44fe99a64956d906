/*
 * Returns a drawable whose bottom color shows only as borders around an inset layer of the top
 * color.
 */
package com.dalnovex.visitme.android.checkinterminal.components;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public class Border {

    public static LayerDrawable getBorders(int topColor, int bottomColor, int left, int top, int right, int bottom) {
        Drawable[] layers = new Drawable[2];
        layers[0] = new ColorDrawable(bottomColor);
        layers[1] = new ColorDrawable(topColor);

        LayerDrawable layerDrawable = new LayerDrawable(layers);
        // The insets on layer 1 expose layer 0 only at the edges; for example, bottom=2 with the
        // other insets at 0 gives a 2-pixel bottom line.
        layerDrawable.setLayerInset(1, left, top, right, bottom);

        return  layerDrawable;
    }
}
