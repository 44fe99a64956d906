package com.dalnovex.visitme.android.checkinterminal.visit;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.dalnovex.visitme.android.checkinterminal.LoginActivity;
import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.admin.AdminCameraActivity;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.apphelper.Base64Helper;
import com.dalnovex.visitme.android.checkinterminal.apphelper.HeaderBuilder;
import com.dalnovex.visitme.android.checkinterminal.apphelper.PermissionRequestor;
import com.dalnovex.visitme.android.checkinterminal.apphelper.cache.TranslateCache;
import com.dalnovex.visitme.android.checkinterminal.components.ComponentType;
import com.dalnovex.visitme.android.checkinterminal.models.DalnovexServicesTypeEnum;
import com.dalnovex.visitme.android.checkinterminal.models.VisitorWorkflowEngineTypeEnum;
import com.dalnovex.visitme.android.checkinterminal.multireader.DalnovexMultiDetector;
import com.dalnovex.visitme.android.checkinterminal.multireader.GraphicOverlay;
import com.dalnovex.visitme.android.checkinterminal.multireader.camera.CameraSource;
import com.dalnovex.visitme.android.checkinterminal.multireader.camera.CameraSourcePreview;
import com.dalnovex.visitme.android.checkinterminal.services.ServerException;
import com.dalnovex.visitme.android.checkinterminal.services.ServerManager;
import com.dalnovex.visitme.android.checkinterminal.services.db.DBWorkflowPicture;
import com.dalnovex.visitme.android.checkinterminal.services.db.DBWorkflowResourceData;
import com.dalnovex.visitme.android.checkinterminal.services.db.DatabaseHandler;
import com.dalnovex.visitme.android.checkinterminal.workflow.VisitorDataWorkflowSingeltonPref;
import com.dalnovex.visitme.android.checkinterminal.workflow.VisitorWorkflowSingelton;
import com.dalnovex.visitme.android.checkinterminal.workflow.WorkflowActivity;
import com.google.android.gms.vision.MultiDetector;
import com.google.android.gms.vision.face.FaceDetector;

/**
 * The take_picture step: the visitor's photo for the badge and the visit. In photo-station mode it
 * is the host's photo, uploaded to the host; in manufacturer testing it only tries the camera.
 */
public class VisitTakePictureActivity extends WorkflowActivity {

    private CameraSource mCameraSource;
    private CameraSourcePreview mPreview;
    private GraphicOverlay mGraphicOverlay;
    private ImageView imgPicture;
    private Bitmap picture;
    private DBWorkflowResourceData element;
    private ServerManager sManager;
    private long mLastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.visit_take_picture);
        sManager = new ServerManager(this);
        mPreview = (CameraSourcePreview) findViewById(R.id.prev_take_picture);
        mGraphicOverlay = (GraphicOverlay) findViewById(R.id.graphicOverlayTakePicture);
        imgPicture = (ImageView) findViewById(R.id.imgTakePicture);
        transFormComponents();
    }

    public void transFormComponents() {
        ApplicationSingelton.getInstance().setCurrentUI(this.getClass().getSimpleName(), getApplicationContext());
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.background, "background", ComponentType.BACKGROUND);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.txtVisitTakePictureTitle, "lblTakePicture", ComponentType.TEXT_VIEW_TOP);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnTakePicture, "btnTakePicture", ComponentType.BUTTON);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnTakePictureAgain, "btnTakePictureAgain", ComponentType.BUTTON_ROUND_ICON);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnTakePictureSkip, "btnTakePictureSkip", ComponentType.BUTTON_BACK);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnTakePictureNext, "btnNext", ComponentType.BUTTON_NEXT);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnTakePictureBack, "btnBack", ComponentType.BUTTON_BACK);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnTakePictureCancel, "btnCancel", ComponentType.BUTTON_CANCEL);
    }

    @Override
    public void onResume() {
        super.onResume();
        hideToolbar();
        HeaderBuilder.buildHeader(this);
        element = VisitorWorkflowSingelton.getInstance().getCurrentWorkflowListElement(getApplicationContext());
        boolean photoStation = ApplicationSingelton.getInstance().isCurrentModePhotoStation(getApplicationContext());

        // Skip as in the driver licence step: a recent backend, a step that allows it, no photo station
        boolean skip = !photoStation && element != null && element.getTakePictureConfiguration().isSkipPicture()
                && ApplicationSingelton.getInstance().versionHigherThen(getApplicationContext(), "1.2.25", DalnovexServicesTypeEnum.dalnovex.toString());
        findViewById(R.id.btnTakePictureSkip).setVisibility(skip && !LoginActivity.MANUFACTURER_TESTING ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnTakePictureBack).setVisibility(photoStation ? View.GONE : View.VISIBLE);
        if (LoginActivity.MANUFACTURER_TESTING) {
            findViewById(R.id.btnTakePictureNext).setVisibility(View.GONE);
            findViewById(R.id.btnTakePictureCancel).setVisibility(View.GONE);
        }
        showPreview();
        if (!LoginActivity.MANUFACTURER_TESTING)
            restartCountDownTimerSomebodyThere();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopCountDownTimerSomebodyThere();
        mPreview.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCameraSource != null) {
            mCameraSource.release();
            mCameraSource = null;
        }
    }

    /** Starts the camera, or asks for its permission; the picture taken so far is dropped. */
    private void showPreview() {
        picture = null;
        imgPicture.setVisibility(View.GONE);
        mPreview.setVisibility(View.VISIBLE);
        findViewById(R.id.btnTakePicture).setVisibility(View.VISIBLE);
        findViewById(R.id.btnTakePictureAgain).setVisibility(View.GONE);
        findViewById(R.id.btnTakePictureNext).setEnabled(false);
        if (!PermissionRequestor.hasCameraPermission(this)) {
            PermissionRequestor.requestCameraPermission(this);
            return;
        }
        if (mCameraSource == null) {
            MultiDetector detector = new MultiDetector.Builder().add(new FaceDetector.Builder(this).build()).build();
            mCameraSource = DalnovexMultiDetector.getCameraSource(this, detector, -1);
        }
        DalnovexMultiDetector.startCameraSource(this, mCameraSource, mGraphicOverlay, mPreview);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PermissionRequestor.REQUEST_CAMERA && PermissionRequestor.hasCameraPermission(this)) {
            showPreview();
        }
    }

    /** The JPEG from the camera: shown in place of the preview, kept when it has a face. */
    private void pictureTaken(byte[] jpeg) {
        Bitmap bitmap = jpeg == null ? null : BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (bitmap == null || !DalnovexMultiDetector.isFaceInPicture(this, bitmap)) {
            showErrorDialogBox(TranslateCache.getInstance().get("msgTakePictureAgain", "Please look into the camera and try again."));
            return;
        }
        picture = bitmap;
        mPreview.stop();
        mPreview.setVisibility(View.GONE);
        imgPicture.setImageBitmap(picture);
        imgPicture.setVisibility(View.VISIBLE);
        findViewById(R.id.btnTakePicture).setVisibility(View.GONE);
        findViewById(R.id.btnTakePictureAgain).setVisibility(View.VISIBLE);
        Button next = (Button) findViewById(R.id.btnTakePictureNext);
        next.setEnabled(true);
        ApplicationSingelton.getInstance().changeThemeColor(this, R.id.btnTakePictureNext, "btnNext", ComponentType.BUTTON_NEXT);
    }

    /**
     * Photo station: the host's picture goes to the backend, which ends on the message screen.
     * Workflow: the picture is stored for the summary and the visit, then the next step follows.
     */
    private void usePicture() {
        String base64 = Base64Helper.bitmapToBase64(picture);
        if (ApplicationSingelton.getInstance().isCurrentModePhotoStation(getApplicationContext())) {
            try {
                sManager.hostPhotoStation(new DatabaseHandler(getApplicationContext()).getHost().getEntityId(), base64);
            } catch (ServerException e) {
                showErrorDialogBox(e.getMessage());
            }
            return;
        }
        String visitorId = VisitorDataWorkflowSingeltonPref.getInstance().getVisitorField(getApplicationContext(), "visitorId");
        if (!TextUtils.isEmpty(visitorId) && element != null) {
            DatabaseHandler db = new DatabaseHandler(getApplicationContext());
            db.deletePicture(Integer.valueOf(visitorId), element.getHash());
            DBWorkflowPicture workflowPicture = new DBWorkflowPicture();
            workflowPicture.setVisitorId(Integer.valueOf(visitorId));
            workflowPicture.setEngineType(VisitorWorkflowEngineTypeEnum.take_picture.toString());
            workflowPicture.setEngineHash(element.getHash());
            workflowPicture.setContent(base64);
            db.addPicture(workflowPicture);
        }
        VisitorDataWorkflowSingeltonPref.getInstance().setVisitorBitmap(getApplicationContext(), "picture", Base64Helper.bitmapToByteArray(picture));
        startActivity(VisitorWorkflowSingelton.getInstance().nextWorkflowComponent(this));
    }

    public void onButtonClick(View v) {
        // A 1.5 s debounce against repeated taps
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1500) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        restartCountDownTimerSomebodyThere();
        switch (v.getId()) {
            case R.id.btnTakePicture:
                if (mCameraSource != null) {
                    mCameraSource.takePicture(null, new CameraSource.PictureCallback() {
                        @Override
                        public void onPictureTaken(final byte[] data) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    pictureTaken(data);
                                }
                            });
                        }
                    });
                }
                break;
            case R.id.btnTakePictureAgain:
                showPreview();
                break;
            case R.id.btnTakePictureNext:
                if (picture != null) {
                    stopCountDownTimerSomebodyThere();
                    usePicture();
                }
                break;
            case R.id.btnTakePictureSkip:
                VisitorDataWorkflowSingeltonPref.getInstance().setVisitorBitmap(getApplicationContext(), "picture", "");
                startActivity(VisitorWorkflowSingelton.getInstance().nextWorkflowComponent(this));
                break;
            case R.id.btnTakePictureBack:
                if (LoginActivity.MANUFACTURER_TESTING)
                    startActivity(new Intent(getApplicationContext(), AdminCameraActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                else
                    startActivity(VisitorWorkflowSingelton.getInstance().backWorkflowComponent(this));
                break;
            case R.id.btnTakePictureCancel:
                if (LoginActivity.MANUFACTURER_TESTING) {
                    startActivity(new Intent(getApplicationContext(), AdminCameraActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                } else {
                    stopCountDownTimerSomebodyThere();
                    showCancelDialogBox();
                }
                break;
        }
    }
}
