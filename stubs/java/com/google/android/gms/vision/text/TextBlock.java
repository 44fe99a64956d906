/*
 * Stand-in for Google Mobile Vision (com.google.android.gms:play-services-vision), which is not
 * served: only the members that the project calls. The barcode detector decodes frames with ZXing;
 * the face and text detectors report that they are not operational.
 */
package com.google.android.gms.vision.text;

import java.util.ArrayList;
import java.util.List;

/** A block of recognised text and its lines. */
public class TextBlock implements Text {
    private final String value;
    private final List<Text> lines = new ArrayList<Text>();

    TextBlock(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }

    public List<? extends Text> getComponents() {
        return lines;
    }
}
