package mobi.dallario.antivirus.utils;

import android.util.Log;

public class AVLLog {

	/**
	 * This is not final, so logging can be switched off at runtime. All output uses the AVLSDK
	 * tag.
	 */
	private static boolean DEBUG = true;
	private static final String AVLSDK = "AVLSDK";

	public static void LOGD(String message) {
		if (DEBUG)
			Log.d(AVLSDK, message);
	}

	public static void LOGE(String message) {
		if (DEBUG)
			Log.e(AVLSDK, message);
	}
	

}
