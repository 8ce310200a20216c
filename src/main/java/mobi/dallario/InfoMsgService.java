/*
 * Shows a stored information message in a full-screen system overlay window and counts how often
 * it is shown. onCreate inflates the layout once and adds it to the WindowManager. onStartCommand
 * reads the DISPLAY_INFO setting, whose last character is a counter: while the incremented counter
 * stays below 3 the text is shown and written back with the new count, otherwise the view is
 * hidden and the counter is reset to 0. An empty setting hides the view and stops the service, and
 * onDestroy detaches the overlay.
 */
package mobi.dallario;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.db.queries.UpdateQueries;
import mobi.dallario.enums.Settings;

public class InfoMsgService extends Service
{
    private static final String TAG="InfoMsgService";
    /**
     * The overlay view is inflated once in onCreate and shared with onStartCommand and onDestroy.
     */
    View mView;
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused by throwing, so the service can only be used as a started service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate()
    {
        Logger.d(TAG,"inside onCreate");

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The view is inflated and added only when none exists yet.
        if(mView==null)
        {
            Log.d(TAG,"if(mView == null)");
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mView = inflater.inflate(R.layout.activity_message, null);

            // The window fills the screen as a system overlay. Its flags show it over the lock
            // screen, turn the screen on, dismiss the keyguard and keep the screen on while it is
            // attached.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    0,
                    0,
                    WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    PixelFormat.RGBA_8888);


            // If the first addView throws, a second attempt prepares a Looper for the current
            // thread when that thread has none, retries addView, and runs Looper.loop only if the
            // looper was prepared here. A failure in the retry is only logged.
            try
            {
                wm.addView(mView, params);
            } catch (Exception e)
            {
                Logger.e(TAG,e);
                e.printStackTrace();

                Log.d(TAG,"calling looper");

                try
                {
                    //Associate the thread with Looper
                    Looper.getMainLooper();
                    boolean prepared = false;
                    if ( Looper.myLooper() == null)
                    {
                        Looper.prepare();
                        prepared = true;
                    }
                    //add the view
                    wm.addView(mView, params);
                    if (prepared)
                    {
                        Looper.loop();
                    }

                } catch (Exception e1)
                {
                    Logger.e(TAG,e1);
                    e1.printStackTrace();
                }

            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {


        Log.d(TAG,"inside onStartCommand");

        try
        {
            String info = SelectQueries.getSetting(this, Settings.DISPLAY_INFO);
            Log.d(TAG,"Inside displayInfoText: info="+info);

            // An empty setting means there is nothing to show, so the overlay is hidden and the
            // service stops itself.
            if("".equals(info))
            {
                mView.setVisibility(View.GONE);
                stopSelf();

            }
            else
            {
                // The last character of the stored setting is the display count
                int count = Integer.parseInt(""+info.charAt(info.length()-1));

                // Only one trailing digit is read as the counter, and it is stripped here so that
                // only the message text is displayed and stored.
                info = info.substring(0, info.length()-1);

                // Worked cycle: "Hello0" gives count 1, shows "Hello" and stores "Hello1";
                // "Hello1" shows and stores "Hello2"; "Hello2" reaches 3, hides the view and
                // stores "Hello0", so the pattern repeats.
                count++;

                Log.d(TAG,"before setting text");
                TextView tv = (TextView) mView.findViewById(R.id.textView1);
                tv.setText(info);
                Log.d(TAG,"after setting text count = "+count);

                if(count < 3)
                {
                    Log.d(TAG,"setVisible");
                    mView.setVisibility(View.VISIBLE);
                    UpdateQueries.updateSetting(this, Settings.DISPLAY_INFO, info+count);
                }
                else
                {
                    Log.d(TAG,"setVisibility to GONE");
                    mView.setVisibility(View.GONE);
                    UpdateQueries.updateSetting(this, Settings.DISPLAY_INFO, info+"0");
                }


            }
        }
        catch (Exception e) {

            e.printStackTrace();

        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // a new start command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        mView.setVisibility(View.GONE);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        try
        {
            // removeView throws IllegalArgumentException if the view was never attached, for
            // example when both addView attempts in onCreate failed. That case is logged and
            // ignored.
            wm.removeView(mView);
        } catch (IllegalArgumentException e)
        {
            Log.d(TAG,"view was not attached");
        }
        Log.d(TAG,"onDestroy");
        super.onDestroy();
    }
}
