package mobi.dallario.login;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import mobi.dallario.TestServer;
import mobi.dallario.server.VendorServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The email check of the start screen, end to end through the server stand-in: the app's
 * /device/login call reaches VendorServer through the server setting, and the screen reads its
 * answer (success for a registered email; the unknown-email branch is in OnboardingTest).
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityStartV2EmailCheckTest {

    private VendorServer server;

    @Before
    public void setUp() {
        server = TestServer.get();
    }

    /** Runs the screen's StartTask: the request on this thread, then onPostExecute on the main looper. */
    private ActivityStartV2.StartTask check(ActivityStartV2 activity, String email) throws Exception {
        ActivityStartV2.StartTask task = activity.new StartTask(email);
        task.executeOnExecutor(new Executor() {
            @Override
            public void execute(Runnable r) {
                r.run();
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return task;
    }

    private Map<String, Object> lastLogin() {
        List<Map<String, Object>> sent = server.received("/device/login");
        return sent.get(sent.size() - 1);
    }

    @Test
    public void registeredEmailGetsSuccess() throws Exception {
        server.addUser("owner@example.com", "secret");
        ActivityStartV2 activity = Robolectric.buildActivity(ActivityStartV2.class).setup().get();

        ActivityStartV2.StartTask task = check(activity, "owner@example.com");

        assertTrue(task.get());
        assertEquals("success", task.statusCode);
        assertEquals("owner@example.com", lastLogin().get("username"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityExistingUser.class.getName(), next.getComponent().getClassName());
        assertEquals("owner@example.com", next.getStringExtra("user"));
    }
}
