/*
 * Static helpers that assemble the Google Mobile Vision pipeline for the check-in camera and
 * interpret what it detects. getMultiDetector builds face, barcode and text detectors, each
 * feeding a MultiProcessor whose tracker factory draws on the shared GraphicOverlay, and combines
 * the enabled ones. getCameraSource wraps that detector in a camera source, and startCameraSource
 * starts it in a preview. The two create methods chain the first two steps using the
 * driver-licence reader settings from the application singleton. The remaining methods turn
 * detected barcodes into text or licence data, check a bitmap for faces and capture a picture.
 */
package com.dalnovex.visitme.android.checkinterminal.multireader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.MultiDetector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.apphelper.Base64Helper;
import com.dalnovex.visitme.android.checkinterminal.multireader.barcode.BarcodeTrackerFactory;
import com.dalnovex.visitme.android.checkinterminal.multireader.camera.CameraSource;
import com.dalnovex.visitme.android.checkinterminal.multireader.camera.CameraSourcePreview;
import com.dalnovex.visitme.android.checkinterminal.multireader.face.FaceTrackerFactory;
import com.dalnovex.visitme.android.checkinterminal.multireader.ocr.OcrTrackerFactory;

import java.io.IOException;

/**
 * class responsible of the camera management (barcode reader, OCR, face reader)
 */
public class DalnovexMultiDetector {

    private static final String TAG = "DalnovexMultiDetector";
    /**
     * Public and not final: changing these affects every camera source built afterwards, because
     * getCameraSource reads them on each call.
     */
    public static int RESOLUTION_HEIGHT = 1280;
    public static int RESOLUTION_WIDTH = 1920;

    // request code used for the Google Play services error dialog
    private static final int RC_HANDLE_GMS = 9001;

    /**
     * Barcode-only detector with overlay drawing on; with licence reading off, the barcode
     * detector scans QR codes only.
     */
    public static MultiDetector getMultiDetector(Context context, GraphicOverlay mGraphicOverlay) {
        return getMultiDetector(context, mGraphicOverlay, true, true, false, false, false);
    }

    /**
     * Same detector as the two-argument getMultiDetector, except that nothing is drawn on the
     * overlay.
     */
    public static MultiDetector getMultiDetectorQrCodeReader(Context context, GraphicOverlay mGraphicOverlay) {
        return getMultiDetector(context, mGraphicOverlay, false, true, false, false, false);
    }

    /**
     * multi detector Creation with face, barcode and ocr detection
     */
    public static MultiDetector getMultiDetector(Context context, GraphicOverlay mGraphicOverlay,
                                                 boolean activateVisualisation,
                                                 boolean isBarcodeEnabled, boolean isTextEnabled,
                                                 boolean isFaceEnabled, boolean isLicenseReaderEnabled) {

        // Face component creation
        FaceDetector faceDetector = new FaceDetector.Builder(context)
                .build();
        FaceTrackerFactory faceFactory = new FaceTrackerFactory(mGraphicOverlay, context, activateVisualisation);
        // Every call builds all three detectors with their processors; only the ones chosen
        // further down are added to the returned detector.
        faceDetector.setProcessor(new MultiProcessor.Builder<Face>(
                faceFactory).build());

        // Barcode component creation
        BarcodeDetector barcodeDetector;
        // Formats follow the two flags: both on or both off gives QR plus PDF417, barcode only
        // gives QR, and licence only gives PDF417. For example, createCameraSourceLicenseReader
        // passes barcode false and licence true, so it gets PDF417 alone.
        if (isBarcodeEnabled==true && isLicenseReaderEnabled==true || isBarcodeEnabled==false && isLicenseReaderEnabled==false) {
            barcodeDetector = new BarcodeDetector.Builder(context)
                    .setBarcodeFormats(Barcode.QR_CODE | Barcode.PDF417)
                    .build();
        } else if(isBarcodeEnabled==true && isLicenseReaderEnabled==false) {
            barcodeDetector = new BarcodeDetector.Builder(context)
                    .setBarcodeFormats(Barcode.QR_CODE)
                    .build();
        } else {    //isLicenseReaderEnabled==true
            barcodeDetector = new BarcodeDetector.Builder(context)
                    .setBarcodeFormats(Barcode.PDF417)
                    .build();
        }

        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(mGraphicOverlay, context, activateVisualisation);
        barcodeDetector.setProcessor(new MultiProcessor.Builder<Barcode>(barcodeFactory)
                .build());

        // ocr component creation
        TextRecognizer textRecognizer = new TextRecognizer.Builder(context).build();
        OcrTrackerFactory ocrFactory = new OcrTrackerFactory(mGraphicOverlay, context, activateVisualisation);
        textRecognizer.setProcessor(new MultiProcessor.Builder<TextBlock>(ocrFactory)
                .build());

        // multi detector creation, choose right combination of the previous components
        MultiDetector multiDetector = null;
        // Only three sets of flags produce a detector: barcode or licence reading with neither
        // face nor text (barcode detector alone), barcode plus face without text (face and
        // barcode), and all three (face, text and barcode). Any other set, such as face enabled
        // without barcode, leaves multiDetector null. createCameraSource passes everything true,
        // so the first two tests fail on face and text and the third builds all three.
        if (isBarcodeEnabled==true && isFaceEnabled==false && isTextEnabled==false
            || isLicenseReaderEnabled==true && isFaceEnabled==false && isTextEnabled==false) {
            multiDetector = new MultiDetector.Builder()
                    .add(barcodeDetector)
                    .build();
        } else if(isBarcodeEnabled==true && isFaceEnabled==true && isTextEnabled==false) {
            multiDetector = new MultiDetector.Builder()
                    .add(faceDetector)
                    .add(barcodeDetector)
                    .build();
        } else if(isBarcodeEnabled==true && isFaceEnabled==true && isTextEnabled==true) {
            multiDetector = new MultiDetector.Builder()
                    .add(faceDetector)
                    .add(textRecognizer)
                    .add(barcodeDetector)
                    .build();
        }

        return multiDetector;
    }

    /**
     * Create camera source used for detection
     */
    public static CameraSource getCameraSource(Context context, MultiDetector detector, int cameraId) {
        return getCameraSource(context, detector, cameraId, -1);
    }

    public static CameraSource getCameraSource(Context context, MultiDetector detector, int cameraId, int cameraRotation) {
        // The rotation passed in is applied unchanged; the three-argument overload supplies -1.
        CameraSource.Builder builder = new CameraSource.Builder(context, detector)
                .setFacing(1)
                .setRequestedPreviewSize(RESOLUTION_HEIGHT, RESOLUTION_WIDTH)
                .setCameraId(cameraId)
                .setRequestedFps(30.0f);
        builder.setRotation(cameraRotation);
        // make sure that auto focus is an available option
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            builder = builder.setFocusMode("continuous-picture");
        }

        return builder
                .setFlashMode(null)
                .build();
    }

    /**
     * Runs a one-off detection on a still bitmap, with tracking off and all landmarks. When the
     * face detector isn't operational it returns true, so an unavailable detector counts as a face
     * being present.
     */
    public static boolean isFaceInPicture(Context context, Bitmap bitmap) {
        FaceDetector detector = new FaceDetector.Builder(context)
                .setTrackingEnabled(false)
                .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                .build();

        if (!detector.isOperational()) {
            //Handle contingency
            return true;
        } else {
            Frame frame = new Frame.Builder().setBitmap(bitmap).build();
            SparseArray<Face> faces = detector.detect(frame);

            boolean result = faces.size() > 0;

            // Finally, release the detector when you are done.
            detector.release();

            return result;
        }
    }

    public static CameraSource createCameraSourceLicenseReader(Context context, GraphicOverlay mGraphicOverlay) {
        MultiDetector multiDetector = getMultiDetector(context, mGraphicOverlay,
                ApplicationSingelton.getInstance().getDriverLicenseReaderSettings(context).isShowVisualisation(),
                false, false, false, true);

        // A detector that isn't operational is only logged and, on low storage, reported in a
        // toast; the camera source is still built and returned.
        boolean isOperational = multiDetector.isOperational();
        if (!isOperational) {
            Log.w(TAG, "Detector dependencies are not yet available.");

            // Check for low storage.  If there is low storage, the native library will not be
            // downloaded, so detection will not become operational.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver returns the current sticky ACTION_DEVICE_STORAGE_LOW
            // intent, which is non-null only while storage is low, so this reads the state without
            // listening for changes.
            boolean hasLowStorage = context.registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage) {
                Toast.makeText(context, "Face detector dependencies cannot be downloaded due to low device storage", Toast.LENGTH_LONG).show();
                Log.w(TAG, "Face detector dependencies cannot be downloaded due to low device storage");
            }
        }

        // Camera id and rotation come from the driver-licence reader settings, so both create
        // methods open the camera configured there.
        return getCameraSource(context, multiDetector,
                ApplicationSingelton.getInstance().getDriverLicenseReaderSettings(context).getCameraId(),
                ApplicationSingelton.getInstance().getDriverLicenseReaderSettings(context).getCameraRotationValue());
    }

    /**
     * Create camera source used for detection, it can be use to get barcode, ocr or face for the same time
     */
    public static CameraSource createCameraSource(Context context, GraphicOverlay mGraphicOverlay) {
        // All four flags on: QR plus PDF417 barcodes, with face, text and barcode detection
        // combined; the visualisation flag also comes from the driver-licence reader settings.
        MultiDetector multiDetector = getMultiDetector(context, mGraphicOverlay,
                ApplicationSingelton.getInstance().getDriverLicenseReaderSettings(context).isShowVisualisation(),
                true, true, true, true);

        boolean isOperational = multiDetector.isOperational();
        if (!isOperational) {
            Log.w(TAG, "Detector dependencies are not yet available.");

            // Check for low storage.  If there is low storage, the native library will not be
            // downloaded, so detection will not become operational.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            boolean hasLowStorage = context.registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage) {
                Toast.makeText(context, "Face detector dependencies cannot be downloaded due to low device storage", Toast.LENGTH_LONG).show();
                Log.w(TAG, "Face detector dependencies cannot be downloaded due to low device storage");
            }
        }

        return getCameraSource(context, multiDetector,
                ApplicationSingelton.getInstance().getDriverLicenseReaderSettings(context).getCameraId(),
                ApplicationSingelton.getInstance().getDriverLicenseReaderSettings(context).getCameraRotationValue());
    }

    /**
     * start camera
     */
    public static void startCameraSource(Context context, CameraSource cameraSource, GraphicOverlay mGraphicOverlay,
                                         CameraSourcePreview mPreview) throws SecurityException {
        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                context);
        // The Play services error dialog needs an Activity, so context must be one whenever
        // services are unavailable; after the dialog the method still tries to start the camera.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(((Activity) context), code, RC_HANDLE_GMS);
            dlg.show();
        }

        // A null source is ignored. If the preview fails with IOException, the source is released
        // here while the caller still holds the released instance.
        if (cameraSource != null) {
            try {
                mPreview.start(cameraSource, mGraphicOverlay);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                cameraSource.release();
            }
        }
    }


    /**
     * Converts a barcode into display text and beeps for the recognised kinds. A QR code returns
     * its raw value, and a PDF417 parsed as a driver licence returns three lines such as "First
     * name : X\nLast name : Y\nbirth date : Z\n". Anything else returns "" without a sound.
     */
    public static String onBarcodeDetected(Barcode barcode) {
        String result = "";
        if (barcode.format == Barcode.QR_CODE) {
            result = barcode.rawValue;
            // for the bip sound
            ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
            toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 150);

        } else if ((barcode.format == Barcode.PDF417 && barcode.valueFormat == Barcode.DRIVER_LICENSE)) {

            new ToneGenerator(AudioManager.STREAM_MUSIC, 100).startTone(ToneGenerator.TONE_CDMA_PIP, 150);

            result = "";
            result += "First name : " + barcode.driverLicense.firstName + "\n";
            result += "Last name : " + barcode.driverLicense.lastName + "\n";
            result += "birth date : " + barcode.driverLicense.birthDate + "\n";
        } else {
            result = "";
        }

        return result;
    }

    /**
     * Returns the parsed licence only for PDF417 barcodes whose value format is DRIVER_LICENSE,
     * beeping in that case; any other barcode gives null without a sound.
     */
    public static Barcode.DriverLicense onBarcodeDetectedDriverLicense(Barcode barcode) {
        Barcode.DriverLicense driverLicense = null;
        if (barcode.format == Barcode.PDF417 && barcode.valueFormat == Barcode.DRIVER_LICENSE) {

            new ToneGenerator(AudioManager.STREAM_MUSIC, 100).startTone(ToneGenerator.TONE_CDMA_PIP, 150);
            driverLicense = barcode.driverLicense;
        }

        return driverLicense;
    }

    /**
     * Takes one picture asynchronously. The callback decodes the bytes to a bitmap, converts it to
     * Base64, recycles it and writes the string to the info log under an empty tag; the result
     * isn't returned or stored elsewhere. Exceptions from takePicture are caught and dropped, and
     * those inside the callback are only printed.
     */
    public static void takeImage(CameraSource cameraSource) {
        try {
            cameraSource.takePicture(null, new CameraSource.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] bytes) {
                    try {
                        // If the bytes can't be decoded, decodeByteArray returns null, the next
                        // call throws, and the catch below only prints the stack trace.
                        Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        String base64Picture = Base64Helper.bitmapToBase64(bmp);
                        bmp.recycle();
                        Log.i("", base64Picture);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } catch (Exception ex) {

        }
    }
}
