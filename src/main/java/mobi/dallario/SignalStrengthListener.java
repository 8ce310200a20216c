/*
 * Listens for signal strength changes and copies the readings into the static
 * SignalStrengthDetails instance details, which other code can read between callbacks. Each
 * callback first fills the GSM, CDMA or EVDO fields by network type, then LTE and other fields via
 * reflection. It then overwrites the LTE fields from the text of SignalStrength.toString when that
 * text has more than 12 space-separated parts.
 */
package mobi.dallario;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.util.Log;

import java.lang.reflect.Method;

public class SignalStrengthListener extends PhoneStateListener {

    private static final String TAG = SignalStrengthListener.class.getSimpleName();
    /**
     * One instance is shared by all listeners and is never reset here, so fields from an earlier
     * callback remain until overwritten, for example CDMA values after the network turns GSM.
     */
    public static SignalStrengthDetails details = new SignalStrengthDetails();

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        if (details == null) {
            details = new SignalStrengthDetails();
        }

        if (signalStrength.isGsm()) {
            details.isGsm = signalStrength.isGsm();
            details.mGsmBitErrorRate = signalStrength.getGsmBitErrorRate();
            details.mGsmSignalStrength = signalStrength.getGsmSignalStrength();
        } else if (signalStrength.getCdmaDbm() < 0) {
            details.mCdmaDbm = signalStrength.getCdmaDbm();
            details.mCdmaEcio = signalStrength.getCdmaEcio();
        } else {
            details.mEvdoDbm = signalStrength.getEvdoDbm();
            details.mEvdoEcio = signalStrength.getEvdoEcio();
            details.mEvdoSnr = signalStrength.getEvdoSnr();
        }

        // LTE and other values are read through reflection, as not all getters are public on every API level
        try {
            // Every public method is matched by name. A failed invoke or cast ends the whole scan
            // at that method, and fields already set keep their values.
            for (Method method : SignalStrength.class.getMethods()) {
                if (method.getName().equals("getLteSignalStrength")) {
                    details.mLteSignalStrength = (Integer) method.invoke(signalStrength);
                } else if (method.getName().equals("getLteRsrp")) {
                    details.mLteRsrp = (Integer) method.invoke(signalStrength);
                } else if (method.getName().equals("getLteRsrq")) {
                    details.mLteRsrq = (Integer) method.invoke(signalStrength);
                } else if (method.getName().equals("getLteRssnr")) {
                    details.mLteRssnr = (Integer) method.invoke(signalStrength);
                } else if (method.getName().equals("getLteCqi")) {
                    details.mLteCqi = (Integer) method.invoke(signalStrength);
                } else if (method.getName().equals("getTdScdmaDbm")) {
                    details.mTdScdmaRscp = (Integer) method.invoke(signalStrength);
                } else if (method.getName().equals("getEvdoDbm")) {
                    details.mEvdoDbm = (Integer) method.invoke(signalStrength);
                } else if (method.getName().equals("getLteCqi")) {
                    details.mLteCqi = (Integer) method.invoke(signalStrength);
                } else if (method.getName().equals("getLteCqi")) {
                    details.mLteCqi = (Integer) method.invoke(signalStrength);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            details.mSignalStrengthObj = signalStrength.toString();
            String[] parts = signalStrength.toString().split(" ");
            // With 13 or more tokens, indices 8 to 11 feed signal strength, RSRP, RSRQ and RSSNR;
            // for example, the token "-95" at index 9 sets mLteRsrp to -95. Only index 8 falls
            // back to 0 on a parse error. A bad token at 9 to 11 jumps to the outer catch, so the
            // later fields keep their reflection values.
            if (parts != null && parts.length > 12) {
                try {
                    details.mLteSignalStrength = Integer.parseInt(parts[8]);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.e(TAG, e);
                    details.mLteSignalStrength = 0;
                }
                details.mLteRsrp = Integer.parseInt(parts[9]);
                details.mLteRsrq = Integer.parseInt(parts[10]);
                details.mLteRssnr = Integer.parseInt(parts[11]);
            }
            Log.d(TAG, "onSignalStrengthsChanged: details=" + details);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
