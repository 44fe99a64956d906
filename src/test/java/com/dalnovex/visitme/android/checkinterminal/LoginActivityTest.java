package com.dalnovex.visitme.android.checkinterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void loginScreenShowsUrlFieldAndRegisterButton() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        EditText url = activity.findViewById(R.id.et_system_url);
        Button register = activity.findViewById(R.id.btn_register_device);
        assertEquals(View.VISIBLE, url.getVisibility());
        assertTrue(url.getText().toString().startsWith("https://"));
        assertEquals(View.VISIBLE, register.getVisibility());
    }
}
