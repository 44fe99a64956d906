package com.dalnovex.visitme.android.checkinterminal.apphelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Base64HelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void apiTokenStaysOneLineAndDecodes() {
        String idAndSecret = "application-0123456789abcdef:secret-0123456789abcdef0123456789abcdef";
        String token = Base64Helper.toBase64(idAndSecret);
        assertFalse(token.contains("\n"));
        assertEquals(idAndSecret, Base64Helper.fromBase64(token));
    }

    @Test
    public void storedPictureBytesComeBack() {
        byte[] bytes = {1, -2, 127, -128, 0};
        assertArrayEquals(bytes, Base64Helper.stringArrayToByteArray(Arrays.toString(bytes)));
        assertEquals(0, Base64Helper.stringArrayToByteArray("[]").length);
    }

    @Test
    public void pictureSurvivesBase64AndEmptyTextGivesThePlaceholder() {
        Bitmap picture = Bitmap.createBitmap(12, 8, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        Bitmap back = Base64Helper.base64ToBitmap(Base64Helper.bitmapToBase64(picture), context);
        assertEquals(12, back.getWidth());
        assertEquals(8, back.getHeight());
        assertEquals(Color.RED, back.getPixel(5, 5));

        Bitmap placeholder = Base64Helper.base64ToBitmap("", context);
        assertNotNull(placeholder);
        assertEquals(96, placeholder.getWidth());
        assertNotNull(Base64Helper.base64ToBitmap("not base64 @@", context));
    }
}
