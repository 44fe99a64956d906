package com.dalnovex.visitme.android.checkinterminal.apphelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.dalnovex.visitme.android.checkinterminal.R;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Base64 text, byte and bitmap conversions for pictures, signatures and the API token.
 */
public class Base64Helper {

    /**
     * UTF-8 text to Base64 on one line, so the result can be sent as a header value.
     */
    public static String toBase64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String fromBase64(String base64) {
        return new String(Base64.decode(base64, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    /**
     * Decodes a picture; line breaks in the text are allowed. Empty or undecodable text gives the
     * bundled no-picture image, never null, because callers compress and recycle the result.
     */
    public static Bitmap base64ToBitmap(String base64, Context context) {
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(base64)) {
            try {
                byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (IllegalArgumentException e) {
                ApplicationSingelton.getInstance().logException(e);
            }
        }
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_picture);
        }
        return bitmap;
    }

    public static byte[] base64ToByteArray(String base64, Context context) {
        return Base64.decode(base64, Base64.DEFAULT);
    }

    /** The bitmap as PNG bytes. */
    public static byte[] bitmapToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /** The bitmap as PNG in Base64, for uploads. */
    public static String bitmapToBase64(Bitmap bitmap) {
        return Base64.encodeToString(bitmapToByteArray(bitmap), Base64.DEFAULT);
    }

    /**
     * Reads back the Arrays.toString form of a byte array, e.g. "[1, -2]" gives {1, -2}; "[]" gives
     * an empty array.
     */
    public static byte[] stringArrayToByteArray(String text) {
        String values = text.trim();
        values = values.substring(1, values.length() - 1).trim();
        if (values.isEmpty()) {
            return new byte[0];
        }
        String[] parts = values.split(",");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            bytes[i] = Byte.parseByte(parts[i].trim());
        }
        return bytes;
    }
}
