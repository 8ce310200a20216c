package mobi.dallario;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import mobi.dallario.db.DBAdapter;
import mobi.dallario.enums.MsgType;
import mobi.dallario.server.VendorServer;

import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared by BackupTest, AntivirusTest and SpeedTestTest. */
final class ToolsTestSupport {

    private ToolsTestSupport() {
    }

    /**
     * Forgets statics that outlive a test (the database of the previous test's app) and puts this
     * test's external storage where Constants (set once) has the app's folder.
     */
    static void freshStatics() throws Exception {
        synchronized (mobi.dallario.outgoing.OutgoingMsgProcessor.class) { // an earlier test's outbox flush ends first
        }
        setStatic(DBAdapter.class, "adapter", null);
        setStatic(DBAdapter.DatabaseHelper.class, "instance", null);
        File folder = new File(Constants.fldr);
        ShadowEnvironment.setExternalStorageDirectory(folder.getParentFile().toPath());
        folder.mkdirs();
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper until done holds (real time, at most 60 s). */
    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 3000 && !done.call(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(getMainLooper()).idle();
        assertTrue("timed out", done.call());
    }

    /** Runs the main looper for a while (real time), for things that must not happen. */
    static void settle() throws Exception {
        for (int i = 0; i < 25; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The queued reports of one type: MSGS_TBL texts "<device>@^<type>@^<id>@^<content>...". */
    static List<String> queued(Context context, MsgType type) {
        DBAdapter db = DBAdapter.getInstance(context).open();
        Cursor c = db.getDB().rawQuery("select MSG_TXT from MSGS_TBL where MSG_TXT like ?", new String[]{"%@^" + type + "@^%"});
        List<String> texts = new ArrayList<>();
        while (c.moveToNext()) {
            texts.add(c.getString(0));
        }
        c.close();
        return texts;
    }

    /** The file a report names (its first content field), as the server stand-in received it. */
    static String reportFile(String queuedText) throws Exception {
        return new String(sentFile(queuedText), "UTF-8");
    }

    /** The file part ("file_<id>") the server received with a queued message, waiting for it. */
    static byte[] sentFile(String queuedText) throws Exception {
        String part = "file_" + queuedText.split("@\\^")[2];
        List<Object> file = new ArrayList<>();
        await(() -> {
            for (Map<String, Object> r : TestServer.get().received("/device/message"))
                if (String.valueOf(r.get("messages")).contains(queuedText) && r.get(part) != null) file.add(0, r.get(part));
            return !file.isEmpty();
        });
        return ((VendorServer.Upload) file.get(0)).data;
    }

    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /** The last start of a service of this class (others, e.g. Play services', are skipped). */
    static Intent startedService(Context context, Class<?> service) {
        Intent found = null;
        for (Intent intent : shadowOf((android.app.Application) context.getApplicationContext()).getAllStartedServices()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
                found = intent;
            }
        }
        return found;
    }

    /** The intent of the alarm set for a receiver, through this context's AlarmManager. */
    static Intent alarmFor(Context context, Class<?> receiver) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent().getClassName().equals(receiver.getName())) {
                return intent;
            }
        }
        throw new AssertionError("no alarm for " + receiver.getSimpleName());
    }
}
