package mobi.dallario.sysappconnectors;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import dallario.system.ImiFonSys;

import mobi.dallario.ContextCommons;

public abstract class SetSettingConnector {

	int retval = -1;
	/**
	 * Static handle for this class alone. While it is non-null, sendSetting sends b through it
	 * without binding again.
	 */
	protected static ImiFonSys SendSettings = null;
	private final static String TAG = SetSettingConnector.class.getSimpleName();

	public void sendSetting(final Context context, final Bundle b) {
		ServiceConnection serviceConnection = new ServiceConnection() {

			public void onServiceDisconnected(ComponentName name) {
				SendSettings = null;
				Log.d("IRemote", "Binding - Service disconnected");
			}

			public void onServiceConnected(ComponentName name, IBinder binder) {
				SendSettings = ImiFonSys.Stub.asInterface(binder);
				send(b);

				Log.d("IRemote", "Binding is done - Service connected");
			}
		};
		if (SendSettings == null) {
			Intent i = new Intent();
			i.setAction("service.dallario.sysapp");
			Intent eintent = ContextCommons.convertImplicitIntentToExplicitIntent(i, context);
			context.getApplicationContext().bindService(eintent, serviceConnection, Context.BIND_AUTO_CREATE);
		} else {
			send(b);
		}

	}

	private void send(Bundle b) {
		try {
			// retval is an instance field, so later binds on the same instance overwrite
			// it before postSetSetting sees it.
			retval = SendSettings.setSetting(b);
			Log.d(TAG, "retval=" + retval);
			postSetSetting(retval);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public abstract void postSetSetting(int retval);
}
