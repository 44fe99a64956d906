/*
 * Stand-in for Google Mobile Vision (com.google.android.gms:play-services-vision), which is not
 * served: only the members that the project calls. The barcode detector decodes frames with ZXing;
 * the face and text detectors report that they are not operational.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/** Runs several detectors on each frame. */
public class MultiDetector extends Detector<Object> {

    private final List<Detector<?>> detectors = new ArrayList<Detector<?>>();

    public static class Builder {
        private final MultiDetector multiDetector = new MultiDetector();

        public Builder add(Detector<?> detector) {
            multiDetector.detectors.add(detector);
            return this;
        }

        public MultiDetector build() {
            return multiDetector;
        }
    }

    @Override
    public SparseArray<Object> detect(Frame frame) {
        SparseArray<Object> all = new SparseArray<Object>();
        for (Detector<?> detector : detectors) {
            SparseArray<?> items = detector.detect(frame);
            for (int i = 0; i < items.size(); i++) {
                all.put(items.keyAt(i), items.valueAt(i));
            }
        }
        return all;
    }

    /** Operational when every detector is. */
    @Override
    public boolean isOperational() {
        for (Detector<?> detector : detectors) {
            if (!detector.isOperational()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void receiveFrame(Frame frame) {
        for (Detector<?> detector : detectors) {
            detector.receiveFrame(frame);
        }
    }

    @Override
    public void release() {
        for (Detector<?> detector : detectors) {
            detector.release();
        }
    }
}
