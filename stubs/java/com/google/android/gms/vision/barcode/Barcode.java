/*
 * Stand-in for Google Mobile Vision (com.google.android.gms:play-services-vision), which is not
 * served: only the members that the project calls. The barcode detector decodes frames with ZXing;
 * the face and text detectors report that they are not operational.
 */
package com.google.android.gms.vision.barcode;

import android.graphics.Rect;

/** A decoded barcode. */
public class Barcode {
    public static final int PDF417 = 2048;
    public static final int QR_CODE = 256;

    /** valueFormat of plain text. */
    public static final int TEXT = 7;
    /** valueFormat of a PDF417 that holds an AAMVA driver licence. */
    public static final int DRIVER_LICENSE = 12;

    public int format;
    public int valueFormat;
    public String rawValue;
    public DriverLicense driverLicense;
    Rect boundingBox = new Rect();

    /** The fields of an AAMVA driver licence. */
    public static class DriverLicense {
        public String firstName;
        public String lastName;
        public String birthDate;
        public String licenseNumber;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }
}
