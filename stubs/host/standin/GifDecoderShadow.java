/*
 * Host stand-in: the native GIF decoder of android-gif-drawable (GifInfoHandle), whose library is
 * built for Android devices alone. It opens the GIF that a resource holds with the JVM's image
 * reader and draws its first frame into the drawable's buffer, which then shows that frame still.
 * Registered for every run in robolectric.properties.
 */
package standin;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

@Implements(className = "pl.droidsonroids.gif.GifInfoHandle", isInAndroidSdk = false)
public class GifDecoderShadow {
    private static final Map<Long, BufferedImage> frames = new ConcurrentHashMap<>();
    private static final AtomicLong handles = new AtomicLong();

    @RealObject
    private Object realHandle;

    /** The native library is not loaded. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void __constructor__(AssetFileDescriptor descriptor) throws IOException {
        // Left open: closing a descriptor of the resource file needs java.io opened to Robolectric.
        InputStream in = descriptor.createInputStream();
        BufferedImage frame = ImageIO.read(in);
        if (frame == null) {
            throw new IOException("not an image the decoder reads");
        }
        long handle = handles.incrementAndGet();
        frames.put(handle, frame);
        ReflectionHelpers.setField(realHandle, "gifInfoPtr", handle);
    }

    @Implementation
    protected static int getWidth(long handle) {
        return frames.get(handle).getWidth();
    }

    @Implementation
    protected static int getHeight(long handle) {
        return frames.get(handle).getHeight();
    }

    @Implementation
    protected static int getNumberOfFrames(long handle) {
        return 1;
    }

    /** Draws the first frame; -1: no frame follows. */
    @Implementation
    protected static long renderFrame(long handle, Bitmap buffer) {
        BufferedImage frame = frames.get(handle);
        int width = frame.getWidth(), height = frame.getHeight();
        buffer.setPixels(frame.getRGB(0, 0, width, height, null, 0, width), 0, width, 0, 0, width, height);
        return -1;
    }

    @Implementation
    protected static void free(long handle) {
        frames.remove(handle);
    }
}
