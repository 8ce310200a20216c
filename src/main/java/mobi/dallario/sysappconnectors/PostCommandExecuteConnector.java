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

public abstract class PostCommandExecuteConnector {

	String retval = null;
	/**
	 * Static and shared by every instance of this class. Each connector class keeps its own field,
	 * so a bind made here does not satisfy the other connectors.
	 */
	protected static ImiFonSys sysService = null;
	private final static String TAG = PostCommandExecuteConnector.class.getSimpleName();

	/**
	 * bundle is captured by the connection and sent once the service connects. If an
	 * interface is already held, bundle is sent through it directly.
	 */
	public void postCommandExecute(final Context context, final Bundle bundle) {
		ServiceConnection serviceConnection = new ServiceConnection() {

			public void onServiceDisconnected(ComponentName name) {
				sysService = null;
				Log.d("IRemote", "Binding - Service disconnected");
			}

			public void onServiceConnected(ComponentName name, IBinder binder) {
				sysService = ImiFonSys.Stub.asInterface(binder);
				execute(bundle);
				Log.d("IRemote", "Binding is done - Service connected");
			}
		};
		if (sysService == null) {
			Intent i = new Intent();
			i.setAction("service.dallario.sysapp");
			Intent eintent = ContextCommons.convertImplicitIntentToExplicitIntent(i, context);
			context.getApplicationContext().bindService(eintent, serviceConnection, Context.BIND_AUTO_CREATE);
		} else {
			execute(bundle);
		}

	}

	/** Sends bundle through the held interface; a RemoteException skips postExecuteRes. */
	private void execute(Bundle bundle) {
		try {
			int res = sysService.postCommandExecute(bundle);
			Log.d(TAG, "retval=" + res);
			postExecuteRes(res);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public abstract void postExecuteRes(int x);

}
