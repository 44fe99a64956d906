/*
 * Supplies the barcode MultiProcessor with one tracker per newly detected barcode. Each tracker
 * gets its own BarcodeGraphic on the shared overlay, drawn only when the factory's visualisation
 * flag is set, plus the overlay and context.
 */
package com.dalnovex.visitme.android.checkinterminal.multireader.barcode;

import android.content.Context;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;
import com.dalnovex.visitme.android.checkinterminal.multireader.GraphicOverlay;

public class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {
    private GraphicOverlay mGraphicOverlay;
    private Context mContext;
    private boolean activateVisualisation = false;
    
    /**
     * Package-private; leaves the context null and visualisation off.
     */
    BarcodeTrackerFactory(GraphicOverlay graphicOverlay) {
        mGraphicOverlay = graphicOverlay;
    }

    /**
     * Visualisation stays off, so graphics from this factory draw nothing.
     */
    public BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> mGraphicOverlay, Context context) {
        this.mGraphicOverlay = mGraphicOverlay;
        this.mContext = context;
        activateVisualisation = false;
    }

    public BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> mGraphicOverlay, Context context, boolean activateVisualisation) {
        this.mGraphicOverlay = mGraphicOverlay;
        this.mContext = context;
        this.activateVisualisation = activateVisualisation;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        // MultiProcessor calls this once for each newly detected barcode, so each tracked barcode
        // gets its own graphic.
        BarcodeGraphic graphic = new BarcodeGraphic(mGraphicOverlay, activateVisualisation);
        return new BarcodeGraphicTracker(mGraphicOverlay, graphic, mContext);
    }
}
