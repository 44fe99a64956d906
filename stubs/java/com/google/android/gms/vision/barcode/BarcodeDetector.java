/*
 * Stand-in for Google Mobile Vision (com.google.android.gms:play-services-vision), which is not
 * served: only the members that the project calls. The barcode detector decodes frames with ZXing;
 * the face and text detectors report that they are not operational.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Decodes the QR codes and PDF417 codes of a frame (its bitmap, or the luminance of its camera
 * data) with ZXing. A PDF417 in the AAMVA format is read as a driver licence.
 */
public class BarcodeDetector extends Detector<Barcode> {

    private final int formats;

    private BarcodeDetector(int formats) {
        this.formats = formats;
    }

    public static class Builder {
        private int formats = Barcode.QR_CODE | Barcode.PDF417;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }

    /** At most one code per frame, keyed by its text, so a code held still keeps its id. */
    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> found = new SparseArray<Barcode>();
        LuminanceSource source = luminance(frame);
        if (source == null) {
            return found;
        }
        List<BarcodeFormat> possible = new ArrayList<BarcodeFormat>();
        if ((formats & Barcode.QR_CODE) != 0) possible.add(BarcodeFormat.QR_CODE);
        if ((formats & Barcode.PDF417) != 0) possible.add(BarcodeFormat.PDF_417);
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, possible);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            Barcode barcode = toBarcode(result);
            found.put(barcode.rawValue.hashCode() & 0x7fffffff, barcode);
        } catch (NotFoundException e) {
            // nothing in this frame
        }
        return found;
    }

    private static LuminanceSource luminance(Frame frame) {
        Bitmap bitmap = frame.getBitmap();
        if (bitmap != null) {
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            return new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        }
        ByteBuffer data = frame.getGrayscaleImageData();
        if (data == null) {
            return null;
        }
        int width = frame.getMetadata().getWidth(), height = frame.getMetadata().getHeight();
        byte[] yuv = new byte[data.remaining()];
        data.duplicate().get(yuv);
        return new PlanarYUVLuminanceSource(yuv, width, height, 0, 0, width, height, false);
    }

    private static Barcode toBarcode(Result result) {
        Barcode barcode = new Barcode();
        barcode.rawValue = result.getText();
        barcode.format = result.getBarcodeFormat() == BarcodeFormat.QR_CODE ? Barcode.QR_CODE : Barcode.PDF417;
        barcode.valueFormat = Barcode.TEXT;
        ResultPoint[] points = result.getResultPoints();
        if (points != null && points.length > 0) {
            float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = 0, bottom = 0;
            for (ResultPoint point : points) {
                if (point == null) continue;
                left = Math.min(left, point.getX());
                top = Math.min(top, point.getY());
                right = Math.max(right, point.getX());
                bottom = Math.max(bottom, point.getY());
            }
            barcode.boundingBox.set((int) left, (int) top, (int) right, (int) bottom);
        }
        if (barcode.format == Barcode.PDF417 && barcode.rawValue.startsWith("@") && barcode.rawValue.contains("ANSI ")) {
            barcode.valueFormat = Barcode.DRIVER_LICENSE;
            barcode.driverLicense = driverLicense(barcode.rawValue);
        }
        return barcode;
    }

    /**
     * An AAMVA file: its header is the compliance indicator "@", the data element separator, the
     * record separator, the segment terminator, the file type "ANSI ", the issuer id (6 digits),
     * the AAMVA version (2), from version 02 on the jurisdiction version (2), and the number of
     * entries (2); a subfile designator follows per entry: its type, its offset from the start of
     * the file and its length (2, 4 and 4 characters). A subfile starts with its type ("DL") and
     * holds elements of a three-letter id and a value, each ended by the data element separator,
     * the last by the segment terminator. Read are DAC first name, DCS last name, DBB birth date
     * and DAQ licence number (DCT is the older first-name element).
     */
    private static Barcode.DriverLicense driverLicense(String text) {
        Barcode.DriverLicense license = new Barcode.DriverLicense();
        int entriesAt = Integer.parseInt(text.substring(15, 17)) >= 2 ? 19 : 17;
        int entries = Integer.parseInt(text.substring(entriesAt, entriesAt + 2));
        String separators = "[" + text.charAt(1) + text.charAt(3) + "]";
        for (int i = 0; i < entries; i++) {
            int designator = entriesAt + 2 + 10 * i;
            int offset = Integer.parseInt(text.substring(designator + 2, designator + 6));
            int end = Math.min(text.length(), offset + Integer.parseInt(text.substring(designator + 6, designator + 10)));
            for (String element : text.substring(offset + 2, end).split(separators)) {
                if (element.length() < 3) continue;
                String value = element.substring(3).trim();
                switch (element.substring(0, 3)) {
                    case "DAC": license.firstName = value; break;
                    case "DCT": if (license.firstName == null) license.firstName = value; break;
                    case "DCS": license.lastName = value; break;
                    case "DBB": license.birthDate = value; break;
                    case "DAQ": license.licenseNumber = value; break;
                    default: break;
                }
            }
        }
        return license;
    }
}
