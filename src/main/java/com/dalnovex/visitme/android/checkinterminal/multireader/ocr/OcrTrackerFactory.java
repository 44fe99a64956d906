package com.dalnovex.visitme.android.checkinterminal.multireader.ocr;

import android.content.Context;

import com.dalnovex.visitme.android.checkinterminal.multireader.GraphicOverlay;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.text.TextBlock;

/**
 * A tracker per detected block of text. Text gets no graphic on the overlay.
 */
public class OcrTrackerFactory implements MultiProcessor.Factory<TextBlock> {
    private Context mContext;

    public OcrTrackerFactory(GraphicOverlay graphicOverlay, Context context, boolean activateVisualisation) {
        this.mContext = context;
    }

    @Override
    public Tracker<TextBlock> create(TextBlock textBlock) {
        return new OcrGraphicTracker(mContext);
    }
}
