/*
 * Runs the driver licence step of the visitor check-in workflow: it shows a live camera preview
 * inside a circular frame and reads licence barcodes to look up the visitor. Two camera paths run
 * side by side. A Camera2 session draws into the texture view once its surface is ready, using a
 * background handler thread that onResume starts and onPause stops. A CameraSource feeds barcode
 * results to onBarcodeDetected, which hands a parsed licence to the ServerManager.
 * visitorByLicenseFound then records the scan and moves the workflow on, and the buttons handle
 * back, cancel, skip and retake.
 */
package com.dalnovex.visitme.android.checkinterminal.visit;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import androidx.core.app.ActivityCompat;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.vision.barcode.Barcode;
import com.dalnovex.visitme.android.checkinterminal.LoginActivity;
import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.admin.AdminCameraActivity;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.apphelper.HeaderBuilder;
import com.dalnovex.visitme.android.checkinterminal.apphelper.PermissionRequestor;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ResolutionChecking16To9;
import com.dalnovex.visitme.android.checkinterminal.components.ComponentType;
import com.dalnovex.visitme.android.checkinterminal.components.OverlayWithHoleImageView;
import com.dalnovex.visitme.android.checkinterminal.components.camera.AutoFitTextureView;
import com.dalnovex.visitme.android.checkinterminal.models.DalnovexServicesTypeEnum;
import com.dalnovex.visitme.android.checkinterminal.multireader.DalnovexMultiDetector;
import com.dalnovex.visitme.android.checkinterminal.multireader.GraphicOverlay;
import com.dalnovex.visitme.android.checkinterminal.multireader.camera.CameraSource;
import com.dalnovex.visitme.android.checkinterminal.multireader.camera.CameraSourcePreview;
import com.dalnovex.visitme.android.checkinterminal.multireader.barcode.BarcodeGraphicTracker;
import com.dalnovex.visitme.android.checkinterminal.services.ServerException;
import com.dalnovex.visitme.android.checkinterminal.services.ServerManager;
import com.dalnovex.visitme.android.checkinterminal.services.db.DBWorkflowResourceData;
import com.dalnovex.visitme.android.checkinterminal.services.db.DatabaseHandler;
import com.dalnovex.visitme.android.checkinterminal.workflow.VisitorDataWorkflowSingeltonPref;
import com.dalnovex.visitme.android.checkinterminal.workflow.VisitorWorkflowSingelton;
import com.dalnovex.visitme.android.checkinterminal.workflow.WorkflowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the barcode update listener, so detections from the tracker arrive in
 * onBarcodeDetected; the workflow base class supplies helpers such as hideToolbar and
 * showCancelDialogBox.
 */
public class VisitDriverLicenseUsActivity extends WorkflowActivity implements BarcodeGraphicTracker.BarcodeUpdateListener {
    /**
     * Maps the display rotation constants 0 to 3 to degrees, so index 1 gives 90 and index 3 gives
     * 270.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    static {
        ORIENTATIONS.append(0, 0);
        ORIENTATIONS.append(1, 90);
        ORIENTATIONS.append(2, 180);
        ORIENTATIONS.append(3, 270);
    }

    Activity activity;
    /**
     * Set from the camera characteristics in setUpCameraOutputs and read by getOrientation.
     */
    private int mSensorOrientation;
    private AutoFitTextureView textureView;
    // The licence is read by the Mobile Vision pipeline, as in the visitor data step.
    private CameraSource mCameraSource;
    private CameraSourcePreview mPreview;
    private GraphicOverlay mGraphicOverlay;
    private Size mPreviewSize;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;
    private CaptureRequest.Builder previewBuilder;
    private Handler mBackgroundHandler;
    private HandlerThread mBackgroundThread;
    private Size[] jpegSizes = null;
    /**
     * Shared by the back and skip buttons, so a press on either blocks both for 1.5 seconds.
     */
    private long mLastClickTime = 0;
    /**
     * Time of the last barcode that onBarcodeDetected accepted, used for its 3 second throttle.
     */
    private long mLastLicenseTime = 0;
    private static final int MAX_PREVIEW_WIDTH = 1920;
    TextView one, two, three;
    private static final int MAX_PREVIEW_HEIGHT = 1080;
    /**
     * Opens the Camera2 device as soon as the texture view's surface exists, passing the surface
     * size on to openCamera.
     */
    private final TextureView.SurfaceTextureListener mSurfaceTextureListener
            = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            openCamera(width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            // Returning true lets the view release the SurfaceTexture itself once it is destroyed.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // initVariables must run before transFormComponents, because the skip rule reads element,
        // which initVariables loads from the workflow.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.visit_driver_license_us);
        initVariables();
        transFormComponents();
    }

    public void transFormComponents() {
        // Registers this screen as the current UI, then applies the configured theme colours to
        // each button, the question text and the background by view id.
        ApplicationSingelton.getInstance().setCurrentUI(this.getClass().getSimpleName(), getApplicationContext());

        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnTakePictureSkip, "btnTakePictureSkip", ComponentType.BUTTON_BACK);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.txtVisitScanDriverLicenseQuestion, "lblScanDriverLicense", ComponentType.TEXT_VIEW_TOP);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnTakePictureNext, "btnNext", ComponentType.BUTTON_NEXT);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnTakePictureCancel, "btnCancel", ComponentType.BUTTON_CANCEL);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnTakePictureBack, "btnBack", ComponentType.BUTTON_BACK);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.background, "background", ComponentType.BACKGROUND);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnTakePictureAgain, "btnTakePictureAgain", ComponentType.BUTTON_ROUND_ICON);


        Button btnSkip = ((Button) findViewById(R.id.btnTakePictureSkip));
        // Skip is shown only when all three hold: the service version is higher than the compared
        // value, the step's configuration allows skipping, and the terminal is not in photo
        // station mode.
        if (ApplicationSingelton.getInstance().versionHigherThen(getApplicationContext(), "1.2.25", DalnovexServicesTypeEnum.dalnovex.toString()) && element.getVisitorDriverLicneseUsConfiguration().isSkip() && !ApplicationSingelton.getInstance().isCurrentModePhotoStation(getApplicationContext()))
            btnSkip.setVisibility(View.VISIBLE);
        // Photo station mode hides skip, back and the slider dots no matter what the earlier check
        // decided.
        if (ApplicationSingelton.getInstance().isCurrentModePhotoStation(getApplicationContext())) {
            btnSkip.setVisibility(View.GONE);
            ((Button) findViewById(R.id.btnTakePictureBack)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.sliderDots)).setVisibility(View.GONE);
        }
    }

    DBWorkflowResourceData element = null;
    private ServerManager sManager;
    /**
     * Runs from both onCreate and onResume, so the views are bound again and element is reloaded
     * from the workflow on every resume.
     */
    public void initVariables() {
        sManager = new ServerManager(this);
        activity = this;
        textureView = (AutoFitTextureView) findViewById(R.id.textureview);
        mPreview = (CameraSourcePreview) findViewById(R.id.prev_driver_license_us);
        mGraphicOverlay = (GraphicOverlay) findViewById(R.id.graphicOverlayDriverLicenseUs);
        textureView.setSurfaceTextureListener(mSurfaceTextureListener);
        textureView.setOpaque(false);

        one = (TextView) findViewById(R.id.camera_counter_one);
        two = (TextView) findViewById(R.id.camera_counter_two);
        three = (TextView) findViewById(R.id.camera_counter_three);
        // The workflow element holds this step's configuration; transFormComponents reads its skip
        // flag.
        element = VisitorWorkflowSingelton.getInstance().getCurrentWorkflowListElement(getApplicationContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        hideToolbar();
        HeaderBuilder.buildHeader(this);
        initVariables();

        String visitId = VisitorDataWorkflowSingeltonPref.getInstance().getVisitorField(getApplicationContext(), "visitorId");
        if (!TextUtils.isEmpty(visitId))
            Integer.valueOf(visitId);

        new DatabaseHandler(getApplicationContext());

        // The handler thread has to exist before openCamera runs, because the device is opened
        // with mBackgroundHandler.
        startBackgroundThread();
        // The barcode CameraSource is created only once permission is granted; otherwise a request
        // is made and this resume starts no reader.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            mCameraSource = DalnovexMultiDetector.createCameraSourceLicenseReader(this, mGraphicOverlay);
            DalnovexMultiDetector.startCameraSource(this, mCameraSource, mGraphicOverlay, mPreview);
        } else {
            PermissionRequestor.requestCameraPermission(this);
        }


        // Testing mode hides next, cancel and skip, which leaves back as the way out.
        if (LoginActivity.MANUFACTURER_TESTING) {
            ((Button) findViewById(R.id.btnTakePictureNext)).setVisibility(View.GONE);
            ((Button) findViewById(R.id.btnTakePictureCancel)).setVisibility(View.GONE);
            ((Button) findViewById(R.id.btnTakePictureSkip)).setVisibility(View.GONE);
        }
    }

    public void onButtonClick(View v) {
        switch (v.getId()) {
            // Retake shows the capture panel again and disables next until a new result arrives.
            case R.id.btnTakePictureAgain: {
                ((LinearLayout) findViewById(R.id.takePictureTakeIt)).setVisibility(View.VISIBLE);
                Button button = (Button) findViewById(R.id.btnTakePictureNext);
                button.setEnabled(false);
                ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnTakePictureNext, "btnNext", ComponentType.BUTTON_NEXT);

                break;
            }

            case R.id.btnTakePictureBack: {
                // Debounce: a second press within 1500 ms of the last back or skip press is
                // ignored.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1500) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                // In testing mode back returns to the admin camera screen with CLEAR_TOP;
                // otherwise the workflow supplies the previous step's intent.
                if (LoginActivity.MANUFACTURER_TESTING)
                    startActivity(new Intent(getApplicationContext(), AdminCameraActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                else
                    startActivity(VisitorWorkflowSingelton.getInstance().backWorkflowComponent(this));
                break;
            }
            // Cancel has no debounce; outside testing mode it asks the workflow to step back and
            // then shows the cancel dialog.
            case R.id.btnTakePictureCancel: {
                if (LoginActivity.MANUFACTURER_TESTING)
                    startActivity(new Intent(getApplicationContext(), AdminCameraActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                else {
                    VisitorWorkflowSingelton.getInstance().backWorkflowComponent(this);
                    showCancelDialogBox();
                }
                break;
            }
            case R.id.btnTakePictureSkip: {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1500) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                // Skipping stores an empty picture value so later steps see no image, then starts
                // the next workflow step.
                VisitorDataWorkflowSingeltonPref.getInstance().setVisitorBitmap(getApplicationContext(), "picture", "");
                startActivity(VisitorWorkflowSingelton.getInstance().nextWorkflowComponent(this));
                break;
            }
        }
    }

    /**
     * Combines display rotation, sensor orientation and a fixed 270; for example rotation 1 with a
     * sensor at 270 gives (90 + 270 + 270) % 360 = 270.
     */
    private int getOrientation(int rotation) {
        return (ORIENTATIONS.get(rotation) + mSensorOrientation + 270) % 360;
    }


    /**
     * Prefers the first front-facing camera, falls back to the first listed id, and opens it on
     * the background handler; every exception here is swallowed.
     */
    public void openCamera(int width, int height) {
        String cameraId = "0";
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            boolean use = false;

            String[] list = manager.getCameraIdList();
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    // cameraId tracks each id as the loop checks it, so after a loop with no front
                    // camera it holds the last id until it is reset to list[0] below.
                    cameraId = list[i];
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                    Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                    //choosing front camera
                    if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                        use = true;
                        setUpCameraOutputs(cameraId, width, height);
                        break;
                    }
                }
            }
            //if there is no front camera
            if (!use && list.length >= 1) {
                cameraId = list[0];
                setUpCameraOutputs(cameraId, width, height);
            }
            // Permission is checked again here because the surface listener can fire before the
            // user has granted it.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                PermissionRequestor.requestCameraPermission(this);

            } else {
                manager.openCamera(cameraId, mStateCallback, mBackgroundHandler);
            }
        } catch (Exception e) {
        }
    }


    /**
     * Grows value by 10 % steps while the result stays under maxValue and returns the last step
     * that is within 10 % of the limit. For value 100 and maxValue 150 it passes through 110, 121
     * and 133 and returns 146, because 146.3 * 1.1 exceeds 150. If value * 1.1 already reaches
     * maxValue, value comes back unchanged.
     */
    private int maxemizeValue(int value, int maxValue) {

        double test = value * 1.1;
        if (test < maxValue && test * 1.1 > maxValue) {
            return (int) (test);
        }
        if (test < maxValue)
            value = maxemizeValue((int) test, maxValue);
        return value;

    }

    /**
     * Closes the session before the device; both fields are nulled so a repeat call does nothing.
     */
    private void closeCamera() {

        if (null != mCaptureSession) {
            mCaptureSession.close();
            mCaptureSession = null;
        }
        if (null != mCameraDevice) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
    }


    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    private void stopBackgroundThread() {

        // quitSafely lets queued camera messages finish, and join waits for the thread to end
        // before the handler is dropped.
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * Callbacks arrive on mBackgroundHandler's thread; an opened device starts the preview, while
     * a disconnect or error closes it and clears the field.
     */
    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice cameraDevice) {
            mCameraDevice = cameraDevice;
            startCamera();
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            cameraDevice.close();
            mCameraDevice = null;

        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            cameraDevice.close();
            mCameraDevice = null;

        }

    };

    @Override
    protected void onPause() {
        // The camera is closed before the handler thread stops, so any close callbacks still have
        // a running looper.
        closeCamera();
        mPreview.release();
        stopBackgroundThread();
        if (previewBuilder != null) {
            previewBuilder = null;
        }
        super.onPause();
    }


    @SuppressWarnings("SuspiciousNameCombination")
    private Size getLargest16To9(List<Size> sizes) {
        int forButton = 0;

        if (sizes == null || sizes.size() == 0) {
            forButton = sizes.get(0).getWidth();
        } else {
            forButton = 1024;
        }
        int forPreview = 0;
        if (sizes == null || sizes.size() == 0) {
            forPreview = sizes.get(0).getHeight();
        } else {
            forPreview = 576;
        }
        Size pictureSize = new Size(forButton, forPreview);
        for (int i = 0; i < sizes.size(); i++) {
            if (!ResolutionChecking16To9.isResolution16To9(sizes.get(i).getWidth(), sizes.get(i).getHeight())) {
                continue;
            }
            pictureSize = sizes.get(i);
            break;
        }
        return pictureSize;
    }

    @SuppressWarnings("SuspiciousNameCombination")
    private void setUpCameraOutputs(String cameraId, int width, int height) {
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        int FLASH_AVIABLE = 0;
        try {
            CameraCharacteristics characteristics
                    = manager.getCameraCharacteristics(cameraId);

            StreamConfigurationMap map = characteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            Size largest = getLargest16To9(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)));
            int displayRotation = getWindowManager().getDefaultDisplay().getRotation();
            // Unboxing SENSOR_ORIENTATION throws NullPointerException if the key is missing, which
            // the catch below handles.
            mSensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

            if (displayRotation != Surface.ROTATION_0 && displayRotation != Surface.ROTATION_90 && displayRotation != Surface.ROTATION_180 && displayRotation != Surface.ROTATION_270) {
                Log.e("", "Display rotation is invalid: " + displayRotation);
            }

            Point displaySize = new Point();
            getWindowManager().getDefaultDisplay().getSize(displaySize);

            int rotatedPreviewWidth = width;
            int rotatedPreviewHeight = height;
            int maxPreviewWidth = displaySize.x;
            int maxPreviewHeight = displaySize.y;


            // The preview limits are the display size, capped by the texture view's current size.
            if (maxPreviewWidth > textureView.getWidth()) {
                maxPreviewWidth = textureView.getWidth();
            }
            if (maxPreviewHeight > textureView.getHeight()) {
                maxPreviewHeight = textureView.getHeight();
            }

            mPreviewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class),
                    rotatedPreviewWidth, rotatedPreviewHeight, maxPreviewWidth,
                    maxPreviewHeight, largest);

            ViewGroup.LayoutParams layoutParams = textureView.getLayoutParams();
            // Width and height are swapped for the layout, so a 1280x720 preview makes the view
            // 720 wide and 1280 tall.
            int w = mPreviewSize.getWidth();
            int h = mPreviewSize.getHeight();
            int temp = 0;
            temp = h;
            h = w;
            w = temp;
            layoutParams.height = h;
            layoutParams.width = w;
            textureView.setLayoutParams(layoutParams);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textureView.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            textureView.setLayoutParams(params);

            int overlayTop, overlayBottom;
            // getHeight still reports the size from the last layout pass, because the new params
            // take effect on the next layout. For a view 1920 high and a preview 720 high, each
            // band is (1920 - 720) / 2 = 600.
            overlayTop = (textureView.getHeight() - mPreviewSize.getHeight()) / 2;

            // Both bands use the front desk background colour; Color.parseColor throws
            // IllegalArgumentException on a malformed string, and that is not caught in this
            // method.
            String color = ApplicationSingelton.getInstance().getFrontDesk(getApplicationContext()).getFrontDeskTerminalSettings().getBackgroundColor();

            RelativeLayout overlayTopRl = (RelativeLayout) findViewById(R.id.overlay_top);

            RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, overlayTop);
            overlayTopRl.setLayoutParams(relParams);

            RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) overlayTopRl.getLayoutParams();
            params3.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            overlayTopRl.setLayoutParams(params3);
            overlayTopRl.setBackgroundColor(Color.parseColor(color));

            RelativeLayout overlayBottomRl = (RelativeLayout) findViewById(R.id.overlay_bottom);
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, overlayTop);
            overlayBottomRl.setLayoutParams(param);

            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) overlayBottomRl.getLayoutParams();
            params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            overlayBottomRl.setLayoutParams(params2);

            overlayBottomRl.setBackgroundColor(Color.parseColor(color));


            final int orientation = getResources().getConfiguration().orientation;

            // On devices whose manufacturer string matches, the view is rotated 90 degrees and
            // flipped vertically. The translate by height moves the flipped image back into view,
            // and setX centres the view horizontally.
            if (Build.MANUFACTURER.equalsIgnoreCase("rockchip")) {
                Log.i("", "");

                textureView.setRotation(ORIENTATIONS.get(1));
                Matrix matrix = new Matrix();
                matrix.setScale(1, -1);
                int realHeight = height;
                matrix.postTranslate(0, realHeight);
                textureView.setTransform(matrix);
                textureView.setLayoutParams(params);
                textureView.setX((textureView.getWidth() - mPreviewSize.getWidth()) / 2);

            }

            // Both branches below give half the preview height, so the radius is always preview
            // height / 2.
            int radius = mPreviewSize.getHeight() / 2;

            int cameraBoundsX = textureView.getWidth();
            int cameraBoundsY = textureView.getHeight();
            int cameraHeight = mPreviewSize.getHeight();
            int cameraWidth = mPreviewSize.getWidth();
            // The hole rectangle is centred in the view and has the preview's size. For a
            // 1080x1920 view and a 1280x720 preview this gives left -100, top 600, right 1180,
            // bottom 1320 and radius 360.
            int left = (cameraBoundsX - cameraWidth) / 2;
            int top = ((cameraBoundsY / 2) - cameraHeight / 2);
            int right = (cameraBoundsX / 2) + cameraWidth / 2;
            int bottom = (cameraBoundsY / 2) + cameraHeight / 2;
            int radiusFit = mPreviewSize.getHeight() / 2;
            if (mPreviewSize.getWidth() > mPreviewSize.getHeight()) {
                radius = mPreviewSize.getHeight() / 2;
            } else {
                radius = radiusFit;
            }

            OverlayWithHoleImageView view = (OverlayWithHoleImageView) findViewById(R.id.circleOverlay);
            view.setCircle(new RectF(left, top, right, bottom), radius);

            int[] abilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
            for (int ability : abilities) {
                if (ability != 1)
                    continue;
                FLASH_AVIABLE = 1;
                break;
            }

        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns quietly until the device is open, the surface exists and a preview size has been
     * chosen, so whichever of these comes last starts the preview.
     */
    void startCamera() {
        if (mCameraDevice == null || !textureView.isAvailable() || mPreviewSize == null) {
            return;
        }
        SurfaceTexture texture = textureView.getSurfaceTexture();
        if (texture == null)
            return;

        // The buffer size is fixed at 1440x2560 and does not follow mPreviewSize.
        texture.setDefaultBufferSize(1440, 2560);
        Surface previewSurface = new Surface(texture);

        try {
            previewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        } catch (Exception e) {
        }
        previewBuilder.addTarget(previewSurface);

        try {
            // The session has only the preview surface as output. A null handler delivers its
            // callbacks on the calling thread's looper, which is the background thread when this
            // runs from onOpened.
            mCameraDevice.createCaptureSession(Arrays.asList(previewSurface), new CameraCaptureSession.StateCallback() {

                @Override
                public void onConfigured(CameraCaptureSession session) {
                    mCaptureSession = session;
                    getChangedPreview();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                }
            }, null);
        } catch (Exception e) {
        }
    }

    /**
     * Turns on auto control mode and repeats the preview request on the background handler; it
     * returns early once the device has been closed.
     */
    void getChangedPreview() {
        if (null == mCameraDevice) {
            return;
        }
        previewBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        try {
            mCaptureSession.setRepeatingRequest(previewBuilder.build(), null, mBackgroundHandler);
        } catch (Exception e) {
        }
    }


    /**
     * Compares two {@code Size}s based on their areas.
     */
    static class CompareSizesByArea implements Comparator<Size> {

        @Override
        public int compare(Size lhs, Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                    (long) rhs.getWidth() * rhs.getHeight());
        }

    }

    /**
     * Builds a timestamped PNG path under external storage, creating the folder if needed, and
     * returns null if the folder can't be made. The file itself is not created, and two calls in
     * the same second give the same name.
     */
    private static File getOutputMediaFile() {
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), "dalnovex_user_pics");

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("dalnovex", "failed to create directory");
                return null;
            }
        }

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile;
        String mImageName = "IMG_" + timeStamp + ".png";
        mediaFile = new File(mediaStorageDir.getPath() + File.separator + mImageName);
        return mediaFile;
    }


    /**
     * createBitmap with the rotation matrix and filtering returns a new bitmap; at 90 or 270
     * degrees its width and height are swapped.
     */
    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Writes the bitmap as PNG to a fixed name in the app-private imageDir, replacing any earlier
     * file. The quality value is ignored for PNG, and the path is returned even when the write
     * failed.
     */
    private String saveToInternalStorage(Bitmap bitmapImage) {

        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        File mypath = new File(directory, "profile.jpg");

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);
            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return mypath.getAbsolutePath();
    }

    /**
     * Only sizes that ResolutionChecking16To9 accepts are considered. A size counts as big enough
     * when its height is no more than both maxWidth and height; the smallest big-enough area wins,
     * otherwise the largest remaining one, otherwise 720x1280. With maxWidth 1080, height 1920 and
     * accepted options 1920x1080, 1280x720 and 3840x2160, the first two qualify and 1280x720 is
     * returned.
     */
    private static Size chooseOptimalSize(Size[] choices, int width, int height, int maxWidth, int maxHeight, Size aspectRatio) {
        List<Size> bigEnough = new ArrayList<>();
        List<Size> notBigEnough = new ArrayList<>();
        int bigHeight = 540;
        int bigWidth = 1920;
        bigWidth = aspectRatio.getWidth();
        bigHeight = aspectRatio.getHeight();
        for (Size option : choices) {
            if (!ResolutionChecking16To9.isResolution16To9(option.getWidth(), option.getHeight())) {
                continue;
            }
            //check if option is big enough
            if (option.getHeight() > maxWidth || option.getHeight() > height) {
                //check if not big enough
                notBigEnough.add(option);
            } else
                bigEnough.add(option);
        }

        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new CompareSizesByArea());
        } else if (notBigEnough.size() > 0) {
            return Collections.max(notBigEnough, new CompareSizesByArea());
        } else {
            Log.e("", "Couldn't find any suitable preview size");
            return new Size(720, 1280);
        }
    }

    /**
     * Ignored while the workflow is in edit mode, so scans do nothing there.
     */
    @Override
    public void onBarcodeDetected(Barcode barcode) {
        if (VisitorWorkflowSingelton.getInstance().getEditMode(getApplicationContext()))
            return;

        // The timestamp is updated before parsing, so any barcode, licence or not, starts a new 3
        // second window.
        if (SystemClock.elapsedRealtime() - mLastLicenseTime < 3000) {
            return;
        }
        mLastLicenseTime = SystemClock.elapsedRealtime();

        final Barcode.DriverLicense value = DalnovexMultiDetector.onBarcodeDetectedDriverLicense(barcode);
        if (value != null) {
            // A lookup starts only when the server manager is idle; it is posted to the UI thread
            // because detections arrive from the detector's thread.
            if (!sManager.isProcessing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            sManager.loadVisitorByLicense(value, "Analysing provided license");
                        } catch (ServerException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

        }
    }

    /**
     * Takes the JSON result of a licence lookup.
     */
    public void visitorByLicenseFound(JSONObject visitor) {
        try {
            // The scanned flag is set before the result is inspected, so it stays set even when
            // reading the names fails.
            VisitorWorkflowSingelton.getInstance().setLicenseWasScanned(getApplicationContext(), true);
            // A result with a non-null visitorId advances the workflow. Any other result stores the
            // returned names for the visitor data step and advances too.
            if (visitor != null && visitor.has("visitorId") && !visitor.isNull("visitorId")) {
                startActivity(VisitorWorkflowSingelton.getInstance().nextWorkflowComponent(this));
            } else {
                // The names fill the visitor data step, which shows them read-only once scanned.
                VisitorDataWorkflowSingeltonPref.getInstance().setVisitorField(getApplicationContext(), "visitor_first_name", visitor.getString("firstname"));
                VisitorDataWorkflowSingeltonPref.getInstance().setVisitorField(getApplicationContext(), "visitor_last_name", visitor.getString("lastname"));
                startActivity(VisitorWorkflowSingelton.getInstance().nextWorkflowComponent(this));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The hardware back key does nothing, so this step can be left only through its own buttons or
     * a scan result.
     */
    @Override
    public void onBackPressed() {

    }

}
