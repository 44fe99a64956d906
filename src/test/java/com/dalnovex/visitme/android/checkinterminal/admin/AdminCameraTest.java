package com.dalnovex.visitme.android.checkinterminal.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalnovex.visitme.android.checkinterminal.Kiosk;
import com.dalnovex.visitme.android.checkinterminal.LoginActivity;
import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.models.SettingsDriverLicenseReader;
import com.dalnovex.visitme.android.checkinterminal.visit.CameraTest;
import com.dalnovex.visitme.android.checkinterminal.visit.VisitTakePictureActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standin.KioskCamera;

/** The administrator's camera screens: the visitor photo camera and the driver licence reader. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdminCameraTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        LoginActivity.MANUFACTURER_TESTING = false;
        KioskCamera.clear();
    }

    @Test
    public void cameraIsActivatedPermittedAndTriedInTheFactoryBuild() throws Exception {
        Kiosk.start();
        LoginActivity.MANUFACTURER_TESTING = true;                       // the factory build's switch
        AdminCameraActivity admin = Robolectric.buildActivity(AdminCameraActivity.class).setup().get();
        Kiosk.press(admin, R.id.chk_admin_camera_activate);
        assertTrue(ApplicationSingelton.getInstance().getCameraSettings(context).isActive());
        Kiosk.press(admin, R.id.chk_admin_camera_premission);
        assertEquals(Manifest.permission.CAMERA, shadowOf(admin).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        Kiosk.press(admin, R.id.btn_admin_camera_testing);
        Activity picture = Kiosk.follow(admin);
        assertEquals(VisitTakePictureActivity.class, picture.getClass());
        assertEquals(View.GONE, picture.findViewById(R.id.btnTakePictureNext).getVisibility());
        Kiosk.showSurfaces(picture);
        CameraTest.showAFace();
        Kiosk.press(picture, R.id.btnTakePicture);
        Kiosk.waitFor("the photo", () -> picture.findViewById(R.id.imgTakePicture).getVisibility() == View.VISIBLE);
        Kiosk.press(picture, R.id.btnTakePictureBack);
        assertEquals(AdminCameraActivity.class, Kiosk.follow(picture).getClass());
    }

    @Test
    public void licenceReaderIsSetUpAndTestedFromAFreshInstall() throws Exception {
        Kiosk.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AdminDriverLicenseActivity admin = Robolectric.buildActivity(AdminDriverLicenseActivity.class).setup().get();
        Spinner rotation = admin.findViewById(R.id.spinner_admin_driver_license_camera_orientation);
        assertEquals(0, rotation.getSelectedItemPosition());             // the default is one the screen lists

        Kiosk.showSurfaces(admin);
        CameraTest.showLicence("S9876543", "CURIE", "MARIE");
        Kiosk.waitFor("the licence read", () -> ((TextView) admin.findViewById(R.id.txtDriverLicenseContent)).getText().toString().contains("First name : MARIE"));
        KioskCamera.clear();
        CameraTest.showCode("HELLO-KIOSK", com.google.zxing.BarcodeFormat.QR_CODE, 200, 200);
        Kiosk.waitFor("the QR code", () -> "HELLO-KIOSK".equals(ShadowToast.getTextOfLatestToast()));

        Kiosk.press(admin, R.id.chk_admin_driver_license_activate);
        rotation.setSelection(1);
        Kiosk.press(admin, R.id.btn_admin_driver_license_back);
        assertEquals(DeviceTesting.class.getName(), Kiosk.nextScreen(admin));
        SettingsDriverLicenseReader saved = ApplicationSingelton.getInstance().getDriverLicenseReaderSettings(context);
        assertTrue(saved.isActive());
        assertEquals(1, saved.getCameraRotationValue().intValue());
        AdminDriverLicenseActivity again = Robolectric.buildActivity(AdminDriverLicenseActivity.class).setup().get();
        assertEquals(1, ((Spinner) again.findViewById(R.id.spinner_admin_driver_license_camera_orientation)).getSelectedItemPosition());
    }
}
