/*
 * Stand-in for Google Mobile Vision (com.google.android.gms:play-services-vision), which is not
 * served: only the members that the project calls. The barcode detector decodes frames with ZXing;
 * the face and text detectors report that they are not operational.
 */
package com.google.android.gms.vision.face;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

/** Face detection has no model here: not operational, and it finds nothing. */
public class FaceDetector extends Detector<Face> {
    public static final int ALL_LANDMARKS = 1;

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setTrackingEnabled(boolean trackingEnabled) {
            return this;
        }

        public Builder setLandmarkType(int landmarkType) {
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector();
        }
    }

    @Override
    public boolean isOperational() {
        return false;
    }

    @Override
    public SparseArray<Face> detect(Frame frame) {
        return new SparseArray<Face>();
    }
}
