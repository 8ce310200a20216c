package mobi.dallario.sysappconnectors;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import dallario.system.ImiFonSys;

import mobi.dallario.ContextCommons;

public abstract class GetPendingListConnector {

	protected static ImiFonSys sysService = null;
	private final static String TAG = GetPendingListConnector.class.getSimpleName();

	/**
	 * Binding only starts while the class-wide interface is still null. A call made while the
	 * interface is held fetches the pending list from it directly.
	 */
	public void getPendingList(final Context context) {
		ServiceConnection serviceConnection = new ServiceConnection() {

			public void onServiceDisconnected(ComponentName name) {
				sysService = null;
				Log.d(TAG, "Binding - Service disconnected");
			}

			// Android runs this callback on the main thread, so the remote call and the subclass
			// hook both run there. If the call throws RemoteException, the hook is not called.
			public void onServiceConnected(ComponentName name, IBinder binder) {
				sysService = ImiFonSys.Stub.asInterface(binder);
				fetchPendingList();
				Log.d(TAG, "Binding is done - Service connected");
			}
		};
		if (sysService == null) {
			Intent i = new Intent();
			i.setAction("service.dallario.sysapp");
			Log.d(TAG, "inside null sysservice");
			Intent eintent = ContextCommons.convertImplicitIntentToExplicitIntent(i, context);
			// Binds through the application context so the binding is not tied to the lifetime of
			// the caller's context.
			context.getApplicationContext().bindService(eintent, serviceConnection, Context.BIND_AUTO_CREATE);
		} else {
			fetchPendingList();
		}

	}

	/** Fetches the pending list through the held interface; a RemoteException skips the hook. */
	private void fetchPendingList() {
		try {
			String retval = sysService.getPendingCommands();
			postGetPendingListConnector(retval);
			Log.d(TAG, retval);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public abstract void postGetPendingListConnector(String pendElements);
}
