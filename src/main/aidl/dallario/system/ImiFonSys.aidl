package dallario.system;

import android.os.Bundle;

/**
 * The companion system app's service (action "service.dallario.sysapp"): commands it holds for
 * this app, the settings it keeps, and the results of executed commands.
 */
interface ImiFonSys {
    String getPendingCommands();
    Bundle getSettings();
    int postCommandExecute(in Bundle result);
    int setSetting(in Bundle settings);
}
