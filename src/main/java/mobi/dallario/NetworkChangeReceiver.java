package mobi.dallario;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import mobi.dallario.outgoing.OutgoingMsgProcessor;

/**
 *
 * This receiver is registered to receive the network connectivity change
 *
 */
public class NetworkChangeReceiver extends BroadcastReceiver 
{
	private static final String TAG = "NetworkChangeReceiver";

	/**
	 * Sends the pending messages once the device is connected
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) 
	{
		// Connectivity is read before the action check, even for broadcasts that are then ignored.
		int status = NetworkUtil.getConnectivityStatusString(context);
		Log.d(TAG ,"inside onReceive");
		// Boot-completed broadcasts are ignored. Only a nonzero status triggers sending.
		if(!(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())))
		{
			if(status != 0)
			{
				OutgoingMsgProcessor.sendPendingMsgs(context);
			}
			
		}
	}

}
