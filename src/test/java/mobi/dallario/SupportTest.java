package mobi.dallario;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import mobi.dallario.enums.MsgType;
import mobi.dallario.enums.Settings;
import mobi.dallario.login.ActivityTechSupport;
import mobi.dallario.outgoing.OutgoingMsgProcessor;

import static android.os.Looper.getMainLooper;
import static mobi.dallario.DashboardTest.app;
import static mobi.dallario.DashboardTest.set;
import static mobi.dallario.SettingsHelpTest.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Support, logs, the morning routine, the identity photo and analytics. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    @Before
    public void setUp() throws Exception {
        new DashboardTest().setUp();
    }

    private static List<Map<String, Object>> tickets() {
        return TestServer.get().received("/wrongpattern/technical");
    }

    /** Help's support form on a phone registered with a paid voucher (its registration reply stored as the app does). */
    private static ActivityTechSupport supportForm(String email) throws Exception {
        AppSettings.insertJson(app, OutgoingMsgProcessor.postJson("/device/register_new", new JSONObject()
                .put("email", "help@example.org").put("voucher_code", TestServer.get().markPaid("HELP" + System.nanoTime()))), true);
        HelpNewListActivity help = Robolectric.buildActivity(HelpNewListActivity.class).setup().get();
        help.selectItem(help.findViewById(R.id.support));
        ActivityTechSupport form = Robolectric.buildActivity(ActivityTechSupport.class, shadowOf(help).getNextStartedActivity()).setup().get();
        ((Spinner) form.findViewById(R.id.spinner)).setSelection(1);
        shadowOf(getMainLooper()).idle();
        ((EditText) form.findViewById(R.id.remarks)).setText("Siren does not stop");
        ((EditText) form.findViewById(R.id.email)).setText(email);
        form.onClick(form.findViewById(R.id.back));
        shadowOf(getMainLooper()).idle();
        return form;
    }

    @Test
    public void supportTicketCarriesTheZippedLog() throws Exception {
        Logger.writeLog("SupportTest", "something went wrong");
        int before = tickets().size();
        ActivityTechSupport form = supportForm("asha@example.org");
        Map<String, Object> ticket = tickets().get(before);
        assertEquals("Billing", ticket.get("category"));
        assertEquals("asha@example.org", ticket.get("email_id"));
        assertTrue(String.valueOf(ticket.get("image")).matches("file logs_\\d+\\.zip \\([1-9]\\d* bytes\\)"));
        assertTrue(form.isFinishing());
    }

    @Test
    public void emptyOrMalformedEmailIsRefused() throws Exception {
        int before = tickets().size();
        assertNotNull(((EditText) supportForm("").findViewById(R.id.email)).getError());
        assertNotNull(((EditText) supportForm("asha@").findViewById(R.id.email)).getError());
        assertEquals(before, tickets().size());
    }

    @Test
    public void supportDeskAndMailedLogs() throws Exception {
        FeedbackListActivity feedback = Robolectric.buildActivity(FeedbackListActivity.class).setup().get();
        feedback.selectItem(feedback.findViewById(R.id.ask));
        Intent desk = shadowOf(feedback).getNextStartedActivity();
        assertEquals("DR1", new JSONObject(desk.getStringExtra("additional_info")).getString("device_id"));

        new SendLogs(feedback).execute();
        shadowOf(getMainLooper()).idle();
        Intent mail = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
    }

    @Test
    public void logFileAlarmTrimsTheLog() throws Exception {
        FileWriter log = new FileWriter(Constants.logFileName);
        for (int i = 0; i < 10050; i++) {
            log.write("line " + i + "\n");
        }
        log.close();
        new AlarmMorningReceiver().onReceive(app, new Intent());
        Robolectric.buildService(MorningService.class, ToolsTestSupport.startedService(app, MorningService.class)).create().startCommand(0, 1);
        new AlarmLogFileReceiver().onReceive(app, ToolsTestSupport.alarmFor(app, AlarmLogFileReceiver.class));
        Intent start = ToolsTestSupport.startedService(app, LogFileService.class);
        Robolectric.buildService(LogFileService.class, start).create().startCommand(0, 1);
        // The oldest lines go, the newest stay.
        ToolsTestSupport.await(() -> {
            List<String> lines = Files.readAllLines(new File(Constants.logFileName).toPath());
            return !lines.contains("line 0") && lines.contains("line 10049");
        });
    }

    @Test
    public void morningRoutineRunsOnceADay() throws Exception {
        JSONObject reg = OutgoingMsgProcessor.postJson("/device/register_new", new JSONObject().put("email", "morning@example.org")
                .put("voucher_code", "TrialVoucher365").put("serial_no", "SN-morning").put("imei", "35000088"));
        set(Settings.DEVICE_ID, reg.getString("DEVICE_ID"));
        set(Settings.NEXTALARMTIME, "" + (System.currentTimeMillis() - 60000));
        new AlarmMorningReceiver().onReceive(app, new Intent());
        Intent start = ToolsTestSupport.startedService(app, MorningService.class);
        MorningService morning = Robolectric.buildService(MorningService.class, start).create().startCommand(0, 1).get();
        shadowOf(getMainLooper()).idle();
        assertEquals(reg.getString("PASSPHRASE"), get(Settings.PASSPHRASE));
        assertNotNull(ToolsTestSupport.alarmFor(morning, AlarmReceiver.class));
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), get(Settings.MORNING_ALARM_DATES));

        int downloads = TestServer.get().received("/device/settings").size();
        Robolectric.buildService(MorningService.class, start).create().startCommand(0, 2);
        shadowOf(getMainLooper()).idle();
        assertEquals(downloads, TestServer.get().received("/device/settings").size());
    }

    @Test
    public void settingsIdentityPhotoIsTakenDownsizedAndSent() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        KYCActivity kyc = SettingsHelpTest.follow(
                SettingsHelpTest.fromSideMenu(R.id.setting_group, SettingsListActivity.class, R.id.kyc_group), KYCActivity.class);
        kyc.onClickImg(kyc.findViewById(R.id.btn_kyc));
        Intent selfie = shadowOf(kyc).getNextStartedActivity();
        assertEquals("selfie", selfie.getStringExtra("camera_type"));

        // Robolectric's camera takes pictures without bytes: the camera screen gives up cleanly.
        ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class, selfie).setup();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        camera.get().findViewById(R.id.camera_capture).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera.get()).getResultCode());
        assertTrue(camera.get().isFinishing());

        // What CameraActivity returns on a phone with a real camera: a new photo file's path.
        File photo = Commons.getOutputMediaFile();
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        shadowOf(kyc).receiveResult(selfie, Activity.RESULT_OK, new Intent().putExtra("image_path", photo.getPath()));
        shadowOf(getMainLooper()).idle();
        byte[] sent = ToolsTestSupport.sentFile(ToolsTestSupport.queued(app, MsgType.KYC).get(0));
        assertEquals(640, BitmapFactory.decodeByteArray(sent, 0, sent.length).getWidth());
    }

    @Test
    public void identityPhotoIsSentWhenTheScreenIsRecreatedDuringTheCapture() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Activity settings = SettingsHelpTest.fromSideMenu(R.id.setting_group, SettingsListActivity.class, R.id.kyc_group);
        ActivityController<KYCActivity> kyc = Robolectric.buildActivity(KYCActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        kyc.get().onClickImg(kyc.get().findViewById(R.id.btn_kyc));
        Intent capture = shadowOf(kyc.get()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());

        // The phone turns while the camera app is open; the camera app writes the photo where it was asked.
        kyc.recreate();
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        FileOutputStream out = new FileOutputStream(new File(new File(Constants.fldr, "photos"), output.getLastPathSegment()));
        Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        shadowOf(kyc.get()).receiveResult(capture, Activity.RESULT_OK, null);
        shadowOf(getMainLooper()).idle();

        List<String> photos = ToolsTestSupport.queued(app, MsgType.KYC);
        assertEquals(1, photos.size());
        byte[] sent = ToolsTestSupport.sentFile(photos.get(0));
        assertEquals(640, BitmapFactory.decodeByteArray(sent, 0, sent.length).getWidth());
    }

    @Test
    public void screensAndButtonsReachAnalytics() {
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        about.findViewById(R.id.about_terms).performClick();
        StringBuilder logged = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("FA") || item.tag.equals("GAv4")) {
                logged.append(item.msg).append('\n');
            }
        }
        assertTrue(logged.toString(), logged.toString().contains("logEvent AboutUsActivity"));
        assertTrue(logged.toString().contains("&cd=AboutUsActivity"));
        assertTrue(logged.toString().contains("logEvent terms_clicked"));
    }
}
