package mobi.dallario;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.IBinder;

/**
 * The siren (action MY_SERVICE): the remote ringer, the SOS push and someone else's SoS start it.
 * It loops the phone's alarm tone at full alarm volume until it is stopped.
 */
public class SirenService extends Service {
    private static final String TAG = "SirenService";
    MediaPlayer player;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (player == null) {
            try {
                AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audio.setStreamVolume(AudioManager.STREAM_ALARM, audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
                player = new MediaPlayer();
                player.setAudioStreamType(AudioManager.STREAM_ALARM);
                player.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
                player.setLooping(true);
                player.prepare();
                player.start();
            } catch (Exception e) {
                Logger.e(TAG, e);
                if (player != null) {
                    player.release();
                    player = null;
                }
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }
}
