/*
 * Device stand-in: the kiosk's camera (android.hardware.Camera) over Robolectric's Camera shadow.
 * What a run holds in front of it (show) is what it sees: while previewing it hands that scene to the
 * preview callback as NV21 frames of the preview size, ten a second, and a picture it takes is that
 * scene as a JPEG (black when nothing is shown). The kiosk has one camera, facing the visitor.
 * Registered for every run in robolectric.properties.
 */
package standin;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

@Implements(Camera.class)
public class KioskCamera extends ShadowCamera {
    private static volatile BufferedImage scene;

    @RealObject
    private Camera realCamera;
    private Thread feeder;

    /** Holds an image (ARGB pixels, row by row) in front of the camera. */
    public static void show(int[] argb, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, argb, 0, width);
        scene = image;
    }

    /** Nothing in front of the camera any more. */
    public static void clear() {
        scene = null;
    }

    @Implementation
    protected static int getNumberOfCameras() {
        return 1;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 0;
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        if (feeder == null) {
            feeder = new Thread(this::feed, "camera frames");
            feeder.setDaemon(true);
            feeder.start();
        }
    }

    private void feed() {
        while (isPreviewing() && !isReleased()) {
            BufferedImage seen = scene;
            if (seen != null) {
                Camera.Size size = realCamera.getParameters().getPreviewSize();
                invokePreviewCallback(nv21(view(seen, size.width, size.height)));
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
        feeder = null;
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) {
            shutter.onShutter();
        }
        Camera.Size size = realCamera.getParameters().getPictureSize();
        BufferedImage seen = scene;
        BufferedImage picture = seen != null ? view(seen, size.width, size.height) : new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
        if (jpeg != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(picture, "jpg", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            jpeg.onPictureTaken(out.toByteArray(), realCamera);
        }
    }

    /** The scene as the lens sees it at that size: scaled to fit, centred, white around it. */
    private static BufferedImage view(BufferedImage seen, int width, int height) {
        BufferedImage view = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = view.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, width, height);
        double scale = Math.min((double) width / seen.getWidth(), (double) height / seen.getHeight());
        int w = (int) (seen.getWidth() * scale), h = (int) (seen.getHeight() * scale);
        g.drawImage(seen, (width - w) / 2, (height - h) / 2, w, h, null);
        g.dispose();
        return view;
    }

    /** NV21: the luminance of each pixel, then neutral chroma. */
    private static byte[] nv21(BufferedImage image) {
        int width = image.getWidth(), height = image.getHeight();
        byte[] data = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = image.getRGB(x, y);
                data[y * width + x] = (byte) ((299 * (rgb >> 16 & 0xFF) + 587 * (rgb >> 8 & 0xFF) + 114 * (rgb & 0xFF)) / 1000);
            }
        }
        java.util.Arrays.fill(data, width * height, data.length, (byte) 128);
        return data;
    }
}
