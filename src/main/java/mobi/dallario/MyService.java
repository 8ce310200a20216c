/*
 * A started, non-bound service that keeps screen and battery broadcast receivers registered for
 * its lifetime on devices below API 26. onStartCommand registers them once, guarded by the
 * registered flag, and onDestroy unregisters them under the same flag.
 */
package mobi.dallario;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

public class MyService extends Service {

    MessageReceiver msg = new MessageReceiver();
    BatteryLevelReceiver bt = new BatteryLevelReceiver();
    PhoneUnlockedReceiver pu = new PhoneUnlockedReceiver();
    boolean registered;

    public MyService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {

        super.onCreate();

    }


    /**
     * Registers the screen and battery receivers on devices below Android O
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("MyService"," inside MyService");
        try{
            // On API 26 and above nothing is registered here. Below it, only the first start
            // command registers; onDestroy unregisters.
            if (Build.VERSION.SDK_INT < 26 && !registered) {
                registerReceiver(msg, new IntentFilter(Intent.ACTION_SCREEN_ON));
                registerReceiver(msg, new IntentFilter(Intent.ACTION_SCREEN_OFF));
                registerReceiver(msg, new IntentFilter(Intent.ACTION_USER_PRESENT));
                registerReceiver(bt, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                registered = true;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // START_STICKY asks the system to recreate the service after it is killed. The new
        // instance starts with registered false, so it registers again.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (registered) {
            // One unregisterReceiver call removes msg for all three filters it was registered
            // with. The flag check avoids unregistering receivers that were never registered,
            // which the platform rejects with an exception.
            unregisterReceiver(msg);
            unregisterReceiver(bt);
        }
        super.onDestroy();
    }

}
