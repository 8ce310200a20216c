package mobi.dallario.antivirus.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mobi.dallario.Commons;
import mobi.dallario.Feature;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.entities.MessageEntity;
import mobi.dallario.enums.MsgType;
import mobi.dallario.enums.Settings;
import mobi.dallario.outgoing.OutgoingMsgProcessor;

import org.json.JSONObject;

public class NewInstallAppReceiver extends BroadcastReceiver {
	String TAG = "NewInstallAppReceiver";
	String deviceId;
	String packName;
	JSONObject jsonSend = new JSONObject();
	String appName;
	Context mContext;
	MessageEntity entity = new MessageEntity();
	ArrayList<String> stringResult = new ArrayList<String>();
	boolean isUpgraded = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null) {
			return;
		} else {
			Log.d(TAG, "inside onReceive");
			deviceId = SelectQueries.getSetting(context, Settings.DEVICE_ID);
			// A missing or empty device id is replaced by a placeholder so processing goes on.
			if(deviceId == null || "".equals(deviceId))
				deviceId = "dummy";
			// Nothing more is done unless the "AI" feature is available.
			if (!Feature.isFeatureAvailable("AI", context))
				return;

			if (deviceId == null || "".equals(deviceId)) {
				return;
			}
			String action = intent.getAction();
			if (action != null
					&& action.equals("android.intent.action.PACKAGE_ADDED")) {
				mContext = context;
				// "package:com.example.app".substring(8) gives "com.example.app". If this throws,
				// packName keeps its earlier value.
				try {
					// data string has the form "package:<name>"
					packName = intent.getDataString().substring(8);

				} catch (Exception e) {
					e.printStackTrace();
				}

				final PackageManager pm = context.getPackageManager();

				List<ApplicationInfo> packages = null;
				packages = context.getPackageManager().getInstalledApplications(
						PackageManager.GET_META_DATA);

				// isUpgraded is only ever set to true here and is not reset within this instance.
				for (ApplicationInfo pack_tmp : packages) {
					if (pack_tmp.packageName.equals(packName)) {
						isUpgraded = true;
						break;
					}
				}

				entity.type = MsgType.ANTIVIRUS;

				// The alert carries the package name, its label and the time; a missing package is ignored.
				try {
					appName = String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(packName, 0)));
					stringResult.add(packName);
					stringResult.add(appName);
					stringResult.add(Commons.getDateNTimeString(new Date()));
					entity.content = stringResult;
					OutgoingMsgProcessor.processOutgoingMessage(context, entity);
				} catch (final PackageManager.NameNotFoundException e) {
					// package not found; nothing to do
				}

			}
			return;
		}
	}

}
