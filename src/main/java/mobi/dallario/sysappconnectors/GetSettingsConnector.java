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

public abstract  class GetSettingsConnector {

	String retval = null;
	/**
	 * Static, so all GetSettingsConnector instances share one interface. It is cleared only by
	 * onServiceDisconnected.
	 */
	protected static ImiFonSys sysService = null;
	private final static String TAG = GetSettingsConnector.class.getSimpleName();
	

	
	/**
	 * Starts a bind only when no interface is held. postGetSetting is then delivered
	 * asynchronously from onServiceConnected, once for each bind that succeeds; when an
	 * interface is already held, the settings are fetched from it directly.
	 */
	public void getSetting(final Context context){
		ServiceConnection serviceConnection = new ServiceConnection() {

			public void onServiceDisconnected(ComponentName name) {
				sysService = null;
				Log.d("IRemote", "Binding - Service disconnected");
			}

			public void onServiceConnected(ComponentName name, IBinder binder) {
				sysService = ImiFonSys.Stub.asInterface(binder);
				fetchSettings();
				Log.d("IRemote", "Binding is done - Service connected");
			}
		};
		if (sysService == null) {
			Intent i = new Intent();
			i.setAction("service.dallario.sysapp");
			Intent eintent = ContextCommons.convertImplicitIntentToExplicitIntent(i, context);
			context.getApplicationContext().bindService(eintent, serviceConnection, Context.BIND_AUTO_CREATE);
		} else {
			fetchSettings();
		}
		
	}
	private void fetchSettings() {
		try {
			Bundle b = sysService.getSettings();
			Log.d(TAG, "retval=" + b);
			// Skipped when getSettings throws RemoteException, so subclasses get no
			// callback on failure.
			postGetSetting(b);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public abstract void postGetSetting (Bundle b);
}
