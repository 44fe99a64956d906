package com.dalnovex.visitme.android.checkinterminal.multireader.barcode;

import android.content.Context;

import com.dalnovex.visitme.android.checkinterminal.multireader.GraphicOverlay;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Follows one barcode: tells the screen (the context, when it listens) of a new code and keeps its
 * graphic on the overlay while the code is in sight. Called on the detector's thread.
 */
public class BarcodeGraphicTracker extends Tracker<Barcode> {
    private GraphicOverlay<BarcodeGraphic> mOverlay;
    private BarcodeGraphic mGraphic;
    private BarcodeUpdateListener mBarcodeUpdateListener;

    /** Implemented by the screens that act on a scanned code. */
    public interface BarcodeUpdateListener {
        void onBarcodeDetected(Barcode barcode);
    }

    BarcodeGraphicTracker(GraphicOverlay<BarcodeGraphic> overlay, BarcodeGraphic graphic, Context context) {
        this.mOverlay = overlay;
        this.mGraphic = graphic;
        if (context instanceof BarcodeUpdateListener) {
            this.mBarcodeUpdateListener = (BarcodeUpdateListener) context;
        }
    }

    @Override
    public void onNewItem(int id, Barcode item) {
        mGraphic.setId(id);
        if (mBarcodeUpdateListener != null) {
            mBarcodeUpdateListener.onBarcodeDetected(item);
        }
    }

    @Override
    public void onUpdate(Detector.Detections<Barcode> detectionResults, Barcode item) {
        if (mOverlay != null) {
            mOverlay.add(mGraphic);
        }
        mGraphic.updateItem(item);
    }

    @Override
    public void onMissing(Detector.Detections<Barcode> detectionResults) {
        if (mOverlay != null) {
            mOverlay.remove(mGraphic);
        }
    }

    @Override
    public void onDone() {
        if (mOverlay != null) {
            mOverlay.remove(mGraphic);
        }
    }
}
