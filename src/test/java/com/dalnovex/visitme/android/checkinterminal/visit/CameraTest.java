package com.dalnovex.visitme.android.checkinterminal.visit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;

import com.dalnovex.visitme.android.checkinterminal.Kiosk;
import com.dalnovex.visitme.android.checkinterminal.R;
import com.dalnovex.visitme.android.checkinterminal.ShowMessageActivity;
import com.dalnovex.visitme.android.checkinterminal.WelcomeActivity;
import com.dalnovex.visitme.android.checkinterminal.apphelper.ApplicationSingelton;
import com.dalnovex.visitme.android.checkinterminal.photostation.HostDataActivity;

import com.dalnovex.visitme.android.checkinterminal.models.SettingsDriverLicenseReader;
import com.dalnovex.visitme.android.checkinterminal.models.SettingsQrCodeReader;
import com.dalnovex.visitme.android.checkinterminal.workflow.VisitorDataWorkflowSingeltonPref;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.BackendServer;
import standin.KioskCamera;

/** The kiosk's camera: the visitor's photo, QR codes and driver licences. Images are encoded as on the device. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {

    private BackendServer backend;
    private WelcomeActivity welcome;

    @Before
    public void setUp() throws Exception {
        backend = Kiosk.start();
        Kiosk.register(backend);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        welcome = Kiosk.home();
    }

    @After
    public void tearDown() {
        KioskCamera.clear();
    }

    /** A face-sized scene: a light oval on a dark background. */
    public static void showAFace() {
        int width = 240, height = 320;
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double dx = (x - width / 2.0) / 80, dy = (y - height / 2.0) / 110;
                pixels[y * width + x] = dx * dx + dy * dy < 1 ? 0xFFE0B090 : 0xFF203040;
            }
        }
        KioskCamera.show(pixels, width, height);
    }

    @Test
    public void theVisitorsPhotoGoesWithTheVisit() throws Exception {
        Kiosk.press(welcome, R.id.btnCheckIn);
        Activity type = Kiosk.follow(welcome);
        ((NumberPicker) type.findViewById(R.id.spinner_visitor_type)).setValue(2);   // Delivery
        Kiosk.press(type, R.id.btnVisitVisitorTypeNext);
        Activity picture = Kiosk.follow(type);
        assertEquals(VisitTakePictureActivity.class, picture.getClass());
        assertEquals(View.VISIBLE, picture.findViewById(R.id.btnTakePictureSkip).getVisibility());
        Kiosk.showSurfaces(picture);
        showAFace();
        Kiosk.press(picture, R.id.btnTakePicture);
        Kiosk.waitFor("the photo", () -> picture.findViewById(R.id.btnTakePictureNext).isEnabled());
        assertNotNull(((ImageView) picture.findViewById(R.id.imgTakePicture)).getDrawable());
        Kiosk.press(picture, R.id.btnTakePictureNext);

        Activity licence = Kiosk.follow(picture);
        Kiosk.press(licence, R.id.btnTakePictureSkip);
        Activity summary = CheckInTest.deliveryDetails(Kiosk.follow(licence), "Dora", "Driver");
        assertNotNull(((ImageView) summary.findViewById(R.id.img_visit_summary_visitor)).getDrawable());
        Kiosk.press(summary, R.id.btnFinishCheckin);
        Kiosk.follow(summary);

        JSONObject visit = backend.visits().stream().filter(v -> v.optInt("visitId") >= 100000).findFirst().get();
        String resources = visit.getJSONObject("request").getJSONArray("visitors").getJSONObject(0).getJSONArray("picture_resources").toString();
        assertTrue(resources.contains("h_picture"));
    }

    /** The kiosk as a photo station alone: its one button opens the host search. */
    private Activity photoStation() throws Exception {
        ApplicationSingelton.getInstance().setApplicationModeCheckIn(false, RuntimeEnvironment.getApplication());
        ApplicationSingelton.getInstance().setApplicationModePhotoStation(true, RuntimeEnvironment.getApplication());
        WelcomeActivity station = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(View.VISIBLE, station.findViewById(R.id.btnStartHostPhoto).getVisibility());
        Kiosk.press(station, R.id.btnStartHostPhoto);
        return Kiosk.follow(station);
    }

    /** Takes the photo on the picture screen and uses it: the message screen follows. */
    private void photograph(Activity picture) throws Exception {
        assertEquals(VisitTakePictureActivity.class, picture.getClass());
        assertEquals(View.GONE, picture.findViewById(R.id.btnTakePictureSkip).getVisibility());
        Kiosk.showSurfaces(picture);
        showAFace();
        Kiosk.press(picture, R.id.btnTakePicture);
        Kiosk.waitFor("the photo", () -> picture.findViewById(R.id.btnTakePictureNext).isEnabled());
        Kiosk.press(picture, R.id.btnTakePictureNext);
        assertEquals(ShowMessageActivity.class, Kiosk.follow(picture).getClass());
    }

    @Test
    public void photoStationTakesAFoundHostsPhoto() throws Exception {
        Activity search = photoStation();
        CheckInTest.pickHost(search, R.id.et_host_data_field_value, "Hop");
        Kiosk.press(search, R.id.btnHostDataNext);
        photograph(Kiosk.follow(search));
        assertTrue(backend.host(11).getString("picture").length() > 100);
    }

    @Test
    public void photoStationRegistersANewHost() throws Exception {
        Activity search = photoStation();
        Kiosk.press(search, R.id.btnHostPhotoCantFindHost);
        Activity form = Kiosk.follow(search);
        assertEquals(HostDataActivity.class, form.getClass());
        android.widget.LinearLayout fields = form.findViewById(R.id.multiFormDataLayout);
        String[][] values = {{"host_first_name", "Katherine"}, {"host_last_name", "Johnson"}, {"host_email", "katherine@example.com"}, {"host_department", ""}};
        for (String[] value : values) {
            ((EditText) fields.findViewWithTag(value[0])).setText(value[1]);
        }
        Kiosk.press(form, R.id.btn_visit_visitor_data_next);
        assertNotNull(((EditText) fields.findViewWithTag("host_department")).getError());   // mandatory
        ((EditText) fields.findViewWithTag("host_department")).setText("Flight Research");
        Kiosk.press(form, R.id.btn_visit_visitor_data_next);
        photograph(Kiosk.follow(form));

        assertTrue(backend.requests().stream().anyMatch(r -> r.matches("POST host/\\d+/photostation")));
    }

    /** A printed code held in front of the camera, with a quiet zone around it. */
    public static void showCode(String text, BarcodeFormat format, int width, int height) throws Exception {
        BitMatrix matrix = new MultiFormatWriter().encode(text, format, width, height);
        int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        KioskCamera.show(pixels, matrix.getWidth(), matrix.getHeight());
    }

    static final String VISIT_QR = "e87d4429bed9481f56d3b89ad6ad359b5b873b5668e9c95ad5353a21e44b93d3";

    @Test
    public void qrCodesByCameraLoadTheVisitOnTheHomeAndQuickCodeScreens() throws Exception {
        ApplicationSingelton.getInstance().setQrCodeReader(new SettingsQrCodeReader(true, "CAMERA READER", 0, true, true), RuntimeEnvironment.getApplication());
        WelcomeActivity home = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Kiosk.showSurfaces(home);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));   // the kiosk has been on a while
        showCode(VISIT_QR, BarcodeFormat.QR_CODE, 300, 300);
        assertEquals(VisitSignPoliciesActivity.class, Kiosk.follow(home).getClass());   // visit 9001's quick workflow
        assertTrue(backend.requests().stream().anyMatch(r -> r.contains(VISIT_QR)));

        KioskCamera.clear();
        WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Kiosk.press(again, R.id.btnQuickCode);
        Activity quick = Kiosk.follow(again);
        assertEquals(VisitQuickCodeActivity.class, quick.getClass());
        Kiosk.showSurfaces(quick);
        showCode("ADA123", BarcodeFormat.QR_CODE, 200, 200);
        assertEquals(VisitSignPoliciesActivity.class, Kiosk.follow(quick).getClass());
    }

    @Test
    public void withoutTheCameraPermissionTheHomeScreenSaysSo() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ApplicationSingelton.getInstance().setQrCodeReader(new SettingsQrCodeReader(true, "CAMERA READER", 0, true, true), RuntimeEnvironment.getApplication());
        WelcomeActivity home = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        assertTrue(shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog()).getMessage().toString().contains("camera permission"));
    }

    /** A US driver licence's PDF417: the AAMVA header, one DL subfile's designator, then its elements. */
    public static void showLicence(String number, String lastName, String firstName) throws Exception {
        String subfile = "DLDAQ" + number + "\nDCS" + lastName + "\nDAC" + firstName + "\nDBB07041990\r";
        showCode("@\n\u001e\rANSI 636014080001DL0031" + String.format("%04d", subfile.length()) + subfile,
                BarcodeFormat.PDF_417, 600, 240);
    }

    @Test
    public void aScannedLicenceFillsTheVisitorData() throws Exception {
        ApplicationSingelton.getInstance().setDriverLicenseReaderSettings(
                new SettingsDriverLicenseReader(true, SettingsDriverLicenseReader.getCameraOrientations().get(0), 0, false, true), RuntimeEnvironment.getApplication());
        Kiosk.press(welcome, R.id.btnCheckIn);
        Activity type = Kiosk.follow(welcome);
        Kiosk.press(type, R.id.btnVisitVisitorTypeNext);
        Activity policy = Kiosk.follow(type);
        CheckInTest.sign(policy.findViewById(R.id.sign_visit_visitor_sign_policy_pad));
        CheckInTest.scrollToEnd(policy.findViewById(R.id.txt_policy_text));
        Kiosk.press(policy, R.id.btnAgreeTerms);
        Activity data = Kiosk.follow(policy);
        assertEquals(VisitVisitorDataActivity.class, data.getClass());
        Kiosk.showSurfaces(data);
        showLicence("S9876543", "CURIE", "MARIE");
        Kiosk.waitFor("the names from the licence", () -> "MARIE".equals(VisitorDataWorkflowSingeltonPref.getInstance().getVisitorField(data, "visitor_first_name"))
                && "CURIE".equals(VisitorDataWorkflowSingeltonPref.getInstance().getVisitorField(data, "visitor_last_name")));
        assertTrue(backend.requests().contains("POST visitor/driverlicense"));
    }

    /** A Delivery check-in past its photo, at the licence step with the camera on. */
    private Activity deliveryLicenceStep() throws Exception {
        Kiosk.press(welcome, R.id.btnCheckIn);
        Activity type = Kiosk.follow(welcome);
        ((NumberPicker) type.findViewById(R.id.spinner_visitor_type)).setValue(2);   // Delivery: photo, licence, ...
        Kiosk.press(type, R.id.btnVisitVisitorTypeNext);
        Activity picture = Kiosk.follow(type);
        Kiosk.press(picture, R.id.btnTakePictureSkip);
        Activity licence = Kiosk.follow(picture);
        assertEquals(VisitDriverLicenseUsActivity.class, licence.getClass());
        Kiosk.showSurfaces(licence);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        return licence;
    }

    @Test
    public void theLicenceStepFindsAKnownVisitorAndCanBeSkipped() throws Exception {
        Activity licence = deliveryLicenceStep();
        assertEquals(View.VISIBLE, licence.findViewById(R.id.btnTakePictureSkip).getVisibility());   // the step allows it
        showLicence("D1234567", "LOVELACE", "ADA");                                              // Ada, known by her licence
        assertEquals(VisitHostActivity.class, Kiosk.follow(licence).getClass());                  // her data is known
        assertEquals("501", VisitorDataWorkflowSingeltonPref.getInstance().getVisitorField(licence, "visitorId"));
    }

    @Test
    public void aNewVisitorsLicenceChecksInInTheChosenType() throws Exception {
        Activity licence = deliveryLicenceStep();
        showLicence("H7654321", "HAMILTON", "MARGARET");
        Activity data = Kiosk.follow(licence);
        assertEquals(VisitVisitorDataActivity.class, data.getClass());                         // Delivery's details
        Activity summary = CheckInTest.deliveryDetails(data, "MARGARET", "HAMILTON");   // the names as read
        Kiosk.press(summary, R.id.btnFinishCheckin);
        Kiosk.follow(summary);

        JSONObject visit = backend.visits().stream().filter(v -> v.optInt("visitId") >= 100000).findFirst().get();
        JSONObject visitor = visit.getJSONObject("request").getJSONArray("visitors").getJSONObject(0);
        assertEquals("HAMILTON", visitor.getString("visitor_last_name"));
        assertEquals("Delivery", visitor.getString("visitor_visitor_type"));
    }
}
