package com.dalnovex.visitme.android.checkinterminal.multireader.face;

import android.content.Context;

import com.dalnovex.visitme.android.checkinterminal.multireader.GraphicOverlay;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;

/**
 * A tracker per detected face. Faces get no graphic on the overlay.
 */
public class FaceTrackerFactory implements MultiProcessor.Factory<Face> {
    private Context mContext;

    public FaceTrackerFactory(GraphicOverlay graphicOverlay, Context context, boolean activateVisualisation) {
        this.mContext = context;
    }

    @Override
    public Tracker<Face> create(Face face) {
        return new FaceGraphicTracker(mContext);
    }
}
