/*
 * Loads a Typeface from a file in the app's assets folder by name; FONTAWESOME names one such
 * file. Each call creates a new Typeface.
 */
package com.dalnovex.visitme.android.checkinterminal.apphelper;

import android.content.Context;
import android.graphics.Typeface;

public class FontManager {

    public static final String FONTAWESOME = "fontawesome-webfont.ttf";

    public FontManager() {
    }

    public static Typeface getTypeface(Context context, String font) {
        return Typeface.createFromAsset(context.getAssets(), font);
    }

}
