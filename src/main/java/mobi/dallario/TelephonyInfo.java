package mobi.dallario;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.List;

/**
 * The device identifiers of SIM slots 1 and 2. A getter throws when its value cannot be read, and
 * callers then send "N.A".
 */
public class TelephonyInfo {
    private static TelephonyInfo telephonyInfo;
    private String imsiSIM1;
    private String imsiSIM2;

    private TelephonyInfo() {
    }

    @SuppressLint("MissingPermission")
    public static TelephonyInfo getInstance(Context context) {
        if (telephonyInfo == null) {
            telephonyInfo = new TelephonyInfo();
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyInfo.imsiSIM1 = readId(tm, 0);
        telephonyInfo.imsiSIM2 = readId(tm, 1);
        if (telephonyInfo.imsiSIM2 == null && Build.VERSION.SDK_INT >= 24) {
            // One-SIM phones: the second slot is read through its subscription, if any.
            try {
                List<SubscriptionInfo> subs = SubscriptionManager.from(context).getActiveSubscriptionInfoList();
                if (subs != null && subs.size() > 1) {
                    telephonyInfo.imsiSIM2 = tm.createForSubscriptionId(subs.get(1).getSubscriptionId()).getDeviceId();
                }
            } catch (Exception e) {
                telephonyInfo.imsiSIM2 = null;
            }
        }
        return telephonyInfo;
    }

    @SuppressLint("MissingPermission")
    private static String readId(TelephonyManager tm, int slot) {
        try {
            String id = slot == 0 ? tm.getDeviceId() : Build.VERSION.SDK_INT >= 23 ? tm.getDeviceId(slot) : null;
            return id == null || id.length() == 0 ? null : id;
        } catch (Exception e) {
            return null;
        }
    }

    public String getImsiSIM1() {
        if (imsiSIM1 == null) {
            throw new IllegalStateException("SIM1 identifier not available");
        }
        return imsiSIM1;
    }

    public String getImsiSIM2() {
        if (imsiSIM2 == null) {
            throw new IllegalStateException("SIM2 identifier not available");
        }
        return imsiSIM2;
    }
}
