package mobi.dallario;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.SystemClock;

import com.frozendevs.cache.cleaner.activity.CleanerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import mobi.dallario.antivirus.AntivirusActivity;
import mobi.dallario.antivirus.receiver.NewInstallAppReceiver;
import mobi.dallario.antivirus.service.AVLScanService;
import mobi.dallario.antivirus.utils.AVLR;
import mobi.dallario.antivirus.utils.ClickUtils;
import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.enums.MsgType;
import mobi.dallario.enums.Settings;

import static mobi.dallario.ToolsTestSupport.await;
import static mobi.dallario.ToolsTestSupport.queued;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Antivirus scan (engine stand-in: flags the EICAR test string) and cache cleaner. */
@RunWith(RobolectricTestRunner.class)
public class AntivirusTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        ToolsTestSupport.freshStatics();
        ToolsTestSupport.setStatic(ClickUtils.class, "lastClickTime", -1L);
        TestServer.get();
        app = RuntimeEnvironment.getApplication();
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        game.applicationInfo.nonLocalizedLabel = "Game";
        // The game's APK carries the EICAR test string (in two parts here, so this file does not).
        File apk = new File(app.getFilesDir(), "game.apk");
        new FileWriter(apk).append("X5O!P%@AP[4\\PZX54(P^)7CC)7}$" + "EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*").close();
        game.applicationInfo.sourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(game);
        // Binding AVLScanService (as AVLScanner does) reaches the service's own binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AVLScanService.class),
                Robolectric.buildService(AVLScanService.class).create().get().onBind(null));
    }

    private AntivirusActivity openScanScreen() {
        miVac_IntroActivity intro = Robolectric.buildActivity(miVac_IntroActivity.class).setup().get();
        intro.nxt(intro.findViewById(R.id.protect));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(AntivirusActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(AntivirusActivity.class, next).setup().get();
    }

    private static JSONObject report(String queuedText) throws Exception {
        return new JSONObject(ToolsTestSupport.reportFile(queuedText));
    }

    @Test
    public void fastScanFromTheScreenWritesTheReportAndQueuesIt() throws Exception {
        AntivirusActivity screen = openScanScreen();

        screen.findViewById(R.id.btn_fast).performClick();
        await(() -> queued(app, MsgType.ANTIVIRUSSCAN).size() == 1);

        JSONObject result = report(queued(app, MsgType.ANTIVIRUSSCAN).get(0));
        assertEquals("FastScan", result.getString("scanType"));
        assertEquals("finished", result.getString("endType"));
        assertEquals(1, result.getJSONArray("resultScan").length());
        assertEquals("com.example.game", result.getJSONArray("resultScan").getJSONObject(0).getString("pkgname"));
        assertTrue(result.getInt("sonBackcanCount") > 0);
    }

    @Test
    public void secondTapWithinHalfASecondIsIgnored() throws Exception {
        AntivirusActivity screen = openScanScreen();
        screen.findViewById(R.id.btn_fast).performClick();
        await(() -> queued(app, MsgType.ANTIVIRUSSCAN).size() == 1);

        SystemClock.sleep(499);
        screen.findViewById(R.id.btn_fast).performClick();
        ToolsTestSupport.settle();
        assertEquals(1, queued(app, MsgType.ANTIVIRUSSCAN).size());

        SystemClock.sleep(500);
        screen.findViewById(R.id.btn_fast).performClick();
        await(() -> queued(app, MsgType.ANTIVIRUSSCAN).size() == 2);
    }

    @Test
    public void avlrFindsTheScreensResourcesByName() {
        assertEquals(R.id.btn_fast, AVLR.id(app, "btn_fast"));
        assertEquals(R.layout.activity_antivirus, AVLR.layout(app, "activity_antivirus"));
        assertEquals(app.getString(R.string.set_schedule), AVLR.string(app, "set_schedule"));
        assertEquals(0, AVLR.id(app, "no_such_view"));
    }

    @Test
    public void scheduledScanRunsWithoutTheScreen() throws Exception {
        InsertQueries.setSetting(app, Settings.MIVAC_SETTING, "true");
        AntivirusActivity screen = openScanScreen();
        screen.findViewById(R.id.auto_Vac).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rd_1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();

        new AlarmAvClrReceiver().onReceive(app, ToolsTestSupport.alarmFor(screen, AlarmAvClrReceiver.class));
        Intent service = ToolsTestSupport.startedService(app, AvClrService.class);
        assertEquals("Antivirus", service.getStringExtra("from"));
        AvClrService scan = Robolectric.buildService(AvClrService.class, service).create().startCommand(0, 1).get();
        await(() -> shadowOf(scan).isStoppedBySelf());

        assertEquals("finished", report(queued(app, MsgType.ANTIVIRUSSCAN).get(0)).getString("endType"));
    }

    @Test
    public void scheduleOkWithNoOptionChosenClosesTheDialogAndSchedules() {
        InsertQueries.setSetting(app, Settings.MIVAC_SETTING, "true");
        AntivirusActivity screen = openScanScreen();
        screen.findViewById(R.id.auto_Vac).performClick();
        Dialog schedule = ShadowDialog.getLatestDialog();
        schedule.findViewById(R.id.ok).performClick();

        assertFalse(schedule.isShowing());
        assertNotNull(ToolsTestSupport.alarmFor(screen, AlarmAvClrReceiver.class));
    }

    @Test
    public void scheduledScanIsSkippedWhileAntivirusIsOff() {
        InsertQueries.setSetting(app, Settings.MIVAC_SETTING, "false");
        new AlarmAvClrReceiver().onReceive(app, new Intent().putExtra("from", "Antivirus"));

        assertNull(ToolsTestSupport.startedService(app, AvClrService.class));
    }

    @Test
    public void newlyInstalledAppIsReported() throws Exception {
        // As the system delivers it (Robolectric matches manifest receivers by action only, not by data).
        new NewInstallAppReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));

        // Package name, label and time, as an AV message.
        await(() -> TestServer.get().received("/device/message").toString().matches("(?s).*@\\^AV@\\^\\d+@\\^com\\.example\\.game@\\^Game@\\^20\\d\\d-.*"));
    }

    @Test
    public void cleanerScreenEmptiesTheCache() throws Exception {
        File junk = new File(app.getCacheDir(), "junk.tmp");
        new FileWriter(junk).append("cached").close();
        xFit_IntroActivity intro = Robolectric.buildActivity(xFit_IntroActivity.class).setup().get();

        intro.nxt(intro.findViewById(R.id.analyse));
        Intent cleaner = shadowOf(app).getNextStartedActivity();
        assertEquals(CleanerActivity.class.getName(), cleaner.getComponent().getClassName());
        Robolectric.buildActivity(CleanerActivity.class, cleaner).setup();

        assertFalse(junk.exists());
    }

    @Test
    public void scheduledCleaningRunsWithoutTheScreen() throws Exception {
        InsertQueries.setSetting(app, Settings.EMAIL_ID, "ann@example.com");
        File junk = new File(app.getCacheDir(), "junk.tmp");
        new FileWriter(junk).append("cached").close();
        long cached = Commons.folderSize(app.getCacheDir()) + Commons.folderSize(app.getExternalCacheDir());
        xFit_IntroActivity intro = Robolectric.buildActivity(xFit_IntroActivity.class).setup().get();
        intro.findViewById(R.id.sch_cln).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rd_1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();

        new AlarmAvClrReceiver().onReceive(app, ToolsTestSupport.alarmFor(intro, AlarmAvClrReceiver.class));
        Robolectric.buildService(AvClrService.class, ToolsTestSupport.startedService(app, AvClrService.class)).create().startCommand(0, 1);

        assertFalse(junk.exists());
        List<String> cleaned = queued(app, MsgType.CLEANER);
        assertEquals(1, cleaned.size());
        assertEquals(cached, report(cleaned.get(0)).getLong("cleanedBytes"));
    }
}
