package com.dalnovex.visitme.android.checkinterminal.multireader.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs a camera's preview and hands its frames, with their rotation, to a detector on a thread of
 * its own. A frame that comes while the detector is still busy is dropped.
 */
public class CameraSource {
    private static final String TAG = "CameraSource";

    private Context mContext;
    private Detector<?> mDetector;
    private final Object mCameraLock = new Object();
    private Camera mCamera;
    private int mFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private int mCameraId = -1;
    private int mRotation = -1;
    private float mRequestedFps = 30.0f;
    private int mRequestedPreviewWidth = 1024;
    private int mRequestedPreviewHeight = 768;
    private String mFocusMode;
    private String mFlashMode;
    private Camera.Size mPreviewSize;
    private ExecutorService mProcessor;
    private final AtomicBoolean mProcessing = new AtomicBoolean(false);
    private final Object mDetectorLock = new Object();

    /** Called when the picture was taken, before its data arrives. */
    public interface ShutterCallback {
        void onShutter();
    }

    /** Receives the JPEG data of a taken picture. */
    public interface PictureCallback {
        void onPictureTaken(byte[] data);
    }

    public static class Builder {
        private final CameraSource mCameraSource = new CameraSource();

        public Builder(Context context, Detector<?> detector) {
            mCameraSource.mContext = context;
            mCameraSource.mDetector = detector;
        }

        public Builder setFacing(int facing) {
            mCameraSource.mFacing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            mCameraSource.mRequestedPreviewWidth = width;
            mCameraSource.mRequestedPreviewHeight = height;
            return this;
        }

        /** The camera to open; an id the device does not have leaves the choice to the facing. */
        public Builder setCameraId(int cameraId) {
            mCameraSource.mCameraId = cameraId;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            mCameraSource.mRequestedFps = fps;
            return this;
        }

        /** A Frame rotation (0 to 3), or -1 to derive it from the display and the camera. */
        public Builder setRotation(int rotation) {
            mCameraSource.mRotation = rotation;
            return this;
        }

        public Builder setFocusMode(String focusMode) {
            mCameraSource.mFocusMode = focusMode;
            return this;
        }

        public Builder setFlashMode(String flashMode) {
            mCameraSource.mFlashMode = flashMode;
            return this;
        }

        public CameraSource build() {
            return mCameraSource;
        }
    }

    public static int getRequestedCamerasCount() {
        return Camera.getNumberOfCameras();
    }

    /** Opens the camera and starts its preview on the surface. */
    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        synchronized (mCameraLock) {
            if (mCamera != null) {
                return this;
            }
            int cameraId = chooseCamera();
            if (cameraId < 0) {
                throw new IOException("No camera available");
            }
            mCamera = Camera.open(cameraId);
            if (mCamera == null) {
                throw new IOException("Could not open camera " + cameraId);
            }
            boolean started = false;
            try {
                Camera.Parameters parameters = mCamera.getParameters();
                mPreviewSize = choosePreviewSize(parameters);
                if (mPreviewSize != null) {
                    parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
                }
                parameters.setPreviewFormat(ImageFormat.NV21);
                parameters.setPreviewFrameRate(Math.round(mRequestedFps));
                List<String> focusModes = parameters.getSupportedFocusModes();
                if (mFocusMode != null && focusModes != null && focusModes.contains(mFocusMode)) {
                    parameters.setFocusMode(mFocusMode);
                }
                List<String> flashModes = parameters.getSupportedFlashModes();
                if (mFlashMode != null && flashModes != null && flashModes.contains(mFlashMode)) {
                    parameters.setFlashMode(mFlashMode);
                }
                mCamera.setParameters(parameters);
                final int rotation = frameRotation(cameraId);

                mProcessor = Executors.newSingleThreadExecutor();
                mCamera.setPreviewCallback(new Camera.PreviewCallback() {
                    @Override
                    public void onPreviewFrame(final byte[] data, Camera camera) {
                        final Camera.Size size = mPreviewSize != null ? mPreviewSize : camera.getParameters().getPreviewSize();
                        if (data == null || mProcessor == null || !mProcessing.compareAndSet(false, true)) {
                            return;
                        }
                        mProcessor.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Frame frame = new Frame.Builder()
                                            .setImageData(ByteBuffer.wrap(data), size.width, size.height, ImageFormat.NV21)
                                            .setRotation(rotation)
                                            .build();
                                    synchronized (mDetectorLock) {
                                        if (mDetector != null) {
                                            mDetector.receiveFrame(frame);
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "Frame could not be processed", e);
                                } finally {
                                    mProcessing.set(false);
                                }
                            }
                        });
                    }
                });
                mCamera.setPreviewDisplay(surfaceHolder);
                mCamera.startPreview();
                started = true;
            } finally {
                if (!started) {
                    stop();
                }
            }
        }
        return this;
    }

    /** Stops the preview and closes the camera; the detector stays. Safe to call again. */
    public void stop() {
        synchronized (mCameraLock) {
            if (mProcessor != null) {
                mProcessor.shutdown();
                mProcessor = null;
            }
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.setPreviewCallback(null);
                mCamera.release();
                mCamera = null;
            }
        }
    }

    /** Stops and frees the detector too. Safe to call again. */
    public void release() {
        synchronized (mCameraLock) {
            stop();
            synchronized (mDetectorLock) {
                if (mDetector != null) {
                    mDetector.release();
                    mDetector = null;
                }
            }
        }
    }

    public Camera.Size getPreviewSize() {
        return mPreviewSize;
    }

    public int getCameraFacing() {
        return mFacing;
    }

    /** Takes a picture with the running camera; nothing happens when it is not running. */
    public void takePicture(final ShutterCallback shutter, final PictureCallback jpeg) {
        synchronized (mCameraLock) {
            if (mCamera == null) {
                return;
            }
            mCamera.takePicture(shutter == null ? null : new Camera.ShutterCallback() {
                @Override
                public void onShutter() {
                    shutter.onShutter();
                }
            }, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    if (jpeg != null) {
                        jpeg.onPictureTaken(data);
                    }
                    synchronized (mCameraLock) {
                        if (mCamera != null) {
                            mCamera.startPreview();
                        }
                    }
                }
            });
        }
    }

    private int chooseCamera() {
        int count = Camera.getNumberOfCameras();
        if (mCameraId >= 0 && mCameraId < count) {
            return mCameraId;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == mFacing) {
                return i;
            }
        }
        return count > 0 ? 0 : -1;
    }

    /** The supported size nearest to the requested one, in either orientation. */
    private Camera.Size choosePreviewSize(Camera.Parameters parameters) {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes == null || sizes.isEmpty()) {
            return parameters.getPreviewSize();
        }
        int wanted = Math.max(mRequestedPreviewWidth, mRequestedPreviewHeight);
        int wantedShort = Math.min(mRequestedPreviewWidth, mRequestedPreviewHeight);
        Camera.Size best = sizes.get(0);
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            int diff = Math.abs(Math.max(size.width, size.height) - wanted) + Math.abs(Math.min(size.width, size.height) - wantedShort);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    /** The configured rotation, or the one the display and the camera's mounting give. */
    private int frameRotation(int cameraId) {
        if (mRotation >= 0 && mRotation <= 3) {
            return mRotation;
        }
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        int degrees;
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
            default: degrees = 0; break;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int angle = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (info.orientation + degrees) % 360
                : (info.orientation - degrees + 360) % 360;
        return angle / 90;
    }
}
