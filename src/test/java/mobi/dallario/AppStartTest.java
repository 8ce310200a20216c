package mobi.dallario;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import mobi.dallario.antivirus.AVLApplication;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The application that the manifest names initialises when its process starts. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationRecordsInstallTimeAndSetsMorningAlarmOnce() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof AVLApplication);
        String installTime = SelectQueries.getSetting(app, Settings.INTEX_INSTALL_TIME);
        assertFalse(installTime.isEmpty());
        assertEquals("done", SelectQueries.getSetting(app, Settings.IS_MORNING_ALARM_SET));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(AlarmMorningReceiver.class.getName(),
                shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());

        // A second start keeps the first install time and schedules nothing more.
        app.onCreate();
        assertEquals(installTime, SelectQueries.getSetting(app, Settings.INTEX_INSTALL_TIME));
        assertEquals(1, alarms.getScheduledAlarms().size());
    }
}
