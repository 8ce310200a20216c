package mobi.dallario;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.zendesk.sdk.requests.RequestActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;

import static android.os.Looper.getMainLooper;
import static mobi.dallario.DashboardTest.app;
import static mobi.dallario.DashboardTest.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings and help. */
@RunWith(RobolectricTestRunner.class)
public class SettingsHelpTest {

    @Before
    public void setUp() throws Exception {
        new DashboardTest().setUp();
    }

    /** Starts the activity the given one started last. */
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** Opens a list from the dashboard's side menu and taps one of its rows. */
    static Activity fromSideMenu(int group, Class<? extends Activity> list, int row) {
        DirectCustomDashboardActivity dashboard = DashboardTest.dashboard();
        dashboard.findViewById(R.id.content_hamburger).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        dashboard.customMenu.findViewById(group).performClick();
        Activity opened = follow(dashboard, list);
        opened.findViewById(row).performClick();
        return opened;
    }

    static String get(Settings key) {
        return SelectQueries.getSetting(app, key);
    }

    @Test
    public void autoXSwitchMakesMiVacRunDaily() {
        SettingsListActivity settings = Robolectric.buildActivity(SettingsListActivity.class).setup().get();
        settings.selectItem(settings.findViewById(R.id.autoX_group));
        AutoXSettingsActivity autoX = follow(settings, AutoXSettingsActivity.class);
        autoX.findViewById(R.id.autox_mivac).performClick();
        assertEquals("isChecked", get(Settings.MIVACAUTOX));
        assertEquals("86400000Daily", get(Settings.ANTIVIRUSSCHEDULE));
        assertEquals("Antivirus", ToolsTestSupport.alarmFor(autoX, AlarmAvClrReceiver.class).getStringExtra("from"));
    }

    @Test
    public void featureSwitchTurnsSmsCommandsOff() {
        Feature_setting_list list = Robolectric.buildActivity(Feature_setting_list.class).setup().get();
        list.selectItem(list.findViewById(R.id.featue_on_off_group));
        FeatureSettingsActivity features = follow(list, FeatureSettingsActivity.class);
        features.findViewById(R.id.smxToggle).performClick();
        assertEquals("false", get(Settings.SMX_USER_ENABLE));
        ArmouryActivity armoury = Robolectric.buildActivity(ArmouryActivity.class).setup().get();
        assertEquals(android.view.View.VISIBLE, armoury.findViewById(R.id.armoury_off).getVisibility());
    }

    @Test
    public void changedLanguageReopensTheScreenInThatLanguage() {
        ActivityController<HelpNewListActivity> help = Robolectric.buildActivity(HelpNewListActivity.class).setup();
        set(Settings.USERLANGUAGE, "bn");
        help.pause().resume();
        assertTrue(help.get().isFinishing());
        HelpNewListActivity again = follow(help.get(), HelpNewListActivity.class);
        assertEquals("bn", again.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void helpAndFeedbackOpensMyTickets() {
        Activity help = fromSideMenu(R.id.help_group, HelpNewListActivity.class, R.id.my_tickets);
        follow(help, RequestActivity.class);
    }

    @Test
    public void helpOpensDemoAboutAndTheTermsPage() {
        HelpListActivity help = Robolectric.buildActivity(HelpListActivity.class).setup().get();
        help.selectItem(help.findViewById(R.id.demo_group));
        DemoActivity demo = follow(help, DemoActivity.class);
        assertEquals(5, ((ListView) demo.findViewById(R.id.demo_steps)).getAdapter().getCount());
        help.selectItem(help.findViewById(R.id.about_group));
        AboutUsActivity about = follow(help, AboutUsActivity.class);
        about.findViewById(R.id.about_terms).performClick();
        Webview_activity page = follow(about, Webview_activity.class);
        assertEquals(Constants.serverUrl() + "/tos",
                shadowOf((WebView) page.findViewById(R.id.webview_page)).getLastLoadedUrl());
    }
}
