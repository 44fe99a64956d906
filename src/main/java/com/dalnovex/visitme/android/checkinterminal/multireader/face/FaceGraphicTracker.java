package com.dalnovex.visitme.android.checkinterminal.multireader.face;

import android.content.Context;

import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;

/**
 * Tells the screen (the context, when it listens) of each new face.
 */
public class FaceGraphicTracker extends Tracker<Face> {
    private FaceUpdateListener mFaceUpdateListener;

    public interface FaceUpdateListener {
        void onFaceDetected(Face face);
    }

    FaceGraphicTracker(Context context) {
        if (context instanceof FaceUpdateListener) {
            this.mFaceUpdateListener = (FaceUpdateListener) context;
        }
    }

    @Override
    public void onNewItem(int id, Face item) {
        if (mFaceUpdateListener != null) {
            mFaceUpdateListener.onFaceDetected(item);
        }
    }
}
