/*
 * Stand-in for the companion system app ("service.dallario.sysapp"), which is not part of this
 * project: a plain service answering the four ImiFonSys calls. It holds the commands queued for
 * the app (holdCommand), the settings it is given, and the results of executed commands.
 */
package dallario.system;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class SysAppService extends Service {

    private static final List<String> commands = new ArrayList<>();
    private static final List<Bundle> results = new ArrayList<>();
    private static final Bundle settings = new Bundle();

    /** Queues a command, in the app's wire format, for the next getPendingCommands. */
    public static synchronized void holdCommand(String command) {
        commands.add(command);
    }

    private final ImiFonSys.Stub binder = new ImiFonSys.Stub() {
        @Override
        public String getPendingCommands() {
            synchronized (SysAppService.class) {
                String all = TextUtils.join("$^", commands);
                commands.clear();
                return all;
            }
        }

        @Override
        public Bundle getSettings() {
            synchronized (SysAppService.class) {
                return new Bundle(settings);
            }
        }

        @Override
        public int postCommandExecute(Bundle result) {
            synchronized (SysAppService.class) {
                results.add(new Bundle(result));
                return results.size();
            }
        }

        @Override
        public int setSetting(Bundle given) {
            synchronized (SysAppService.class) {
                settings.putAll(given);
                return settings.size();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
