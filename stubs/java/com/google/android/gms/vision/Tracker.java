/*
 * Stand-in for Google Mobile Vision (com.google.android.gms:play-services-vision), which is not
 * served: only the members that the project calls. The barcode detector decodes frames with ZXing;
 * the face and text detectors report that they are not operational.
 */
package com.google.android.gms.vision;

/** Follows one detected item from its first to its last frame. */
public class Tracker<T> {

    public void onNewItem(int id, T item) {
    }

    public void onUpdate(Detector.Detections<T> detections, T item) {
    }

    public void onMissing(Detector.Detections<T> detections) {
    }

    public void onDone() {
    }
}
