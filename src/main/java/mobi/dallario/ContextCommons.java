package mobi.dallario;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.onesignal.OneSignal;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import mobi.dallario.internetTask.GetPaymentMethodsTask;
import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Deeplinks;
import mobi.dallario.enums.Settings;
import mobi.dallario.login.ActivityStartV2;

/**
 * Static helpers that need a Context: network and device state, the app's alarms, permissions,
 * the language chooser, deep links and the foreground notification.
 */
public class ContextCommons {
    private static final String TAG = "ContextCommons";
    public static final String CHANNEL_ID = "mobi.dallario";
    /** Interval of the command-sync alarm when the server has not set ALARM_INTERVAL. */
    private static final long DEFAULT_ALARM_INTERVAL = 15 * 60 * 1000L;
    private static final String[] LANGUAGE_CODES = {"en", "bn"};
    private static final String[] LANGUAGE_NAMES = {"English", "বাংলা"};
    private static AfterSelectionLanguage afterSelectionLanguage;
    private static long lastId = 0;

    /** Told when the user has picked a language in the chooser. */
    public interface AfterSelectionLanguage {
        void LanguageSelection();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getSerialNumber(Context context) {
        String serial = null;
        try {
            serial = Build.VERSION.SDK_INT >= 26 ? Build.getSerial() : Build.SERIAL;
        } catch (Exception e) {
            Logger.d(TAG, "serial not readable: " + e);
        }
        if (serial == null || "".equals(serial) || Build.UNKNOWN.equals(serial)) {
            serial = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        }
        return serial == null ? "" : serial;
    }

    /** Network data of the SIM in slot 1. */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static SimNetworkDetails getSim1SerialNumber(Context context) {
        SimNetworkDetails details = new SimNetworkDetails();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        details.simSlot = 0;
        try {
            List<SubscriptionInfo> subs = Build.VERSION.SDK_INT < 24 ? null : SubscriptionManager.from(context).getActiveSubscriptionInfoList();
            TelephonyManager sim1 = subs == null || subs.isEmpty() ? null : tm.createForSubscriptionId(subs.get(0).getSubscriptionId());
            if (sim1 != null) {
                tm = sim1;
            }
        } catch (Exception e) {
            Logger.d(TAG, "no subscription list: " + e);
        }
        String operator = tm.getNetworkOperator();
        details.networkOperator = operator;
        if (operator != null && operator.length() > 3) {
            details.networkMcc = operator.substring(0, 3);
            details.networkMnc = operator.substring(3);
        }
        details.networkOperatorName = tm.getNetworkOperatorName();
        try {
            details.simSerialNumber = tm.getSimSerialNumber();
            details.subscriberId = tm.getSubscriberId();
            if (Build.VERSION.SDK_INT >= 24)
                details.dataNetworkType = tm.getDataNetworkType();
            details.isDataEnabled = Build.VERSION.SDK_INT >= 26 && tm.isDataEnabled() ? 1 : -1;
        } catch (Exception e) {
            Logger.d(TAG, "SIM details not readable: " + e);
        }
        return details;
    }

    /** A new id for a stored message, unique and increasing; -1 if none can be made. */
    public static synchronized long getId(Context context) {
        try {
            long id = Math.max(System.currentTimeMillis(), lastId + 1);
            lastId = id;
            return id;
        } catch (Exception e) {
            return -1;
        }
    }

    /** The permissions the app asks for that are not granted yet. */
    public static List<String> checkPermissions(Activity activity) {
        List<String> wanted = new ArrayList<>();
        wanted.add(Manifest.permission.CAMERA);
        wanted.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        wanted.add(Manifest.permission.ACCESS_FINE_LOCATION);
        wanted.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        if (Build.VERSION.SDK_INT >= 29) {
            wanted.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        wanted.add(Manifest.permission.GET_ACCOUNTS);
        wanted.add(Manifest.permission.READ_PHONE_STATE);
        List<String> missing = new ArrayList<>();
        for (String permission : wanted) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    public static int checkSMSPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS);
    }

    public static boolean isDeviceAdminActive(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm != null && dpm.isAdminActive(new ComponentName(context, MyAdminReceiver.class));
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static void showGpsOptions(Context context) {
        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model != null && manufacturer != null && model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }
        return manufacturer + " " + model;
    }

    /** An explicit intent for the one service that answers an implicit one, or null. */
    public static Intent convertImplicitIntentToExplicitIntent(Intent implicitIntent, Context context) {
        List<ResolveInfo> resolveInfo = context.getPackageManager().queryIntentServices(implicitIntent, 0);
        if (resolveInfo == null || resolveInfo.size() != 1) {
            return null;
        }
        ResolveInfo serviceInfo = resolveInfo.get(0);
        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(new ComponentName(serviceInfo.serviceInfo.packageName, serviceInfo.serviceInfo.name));
        return explicitIntent;
    }

    /** Zips the log file into the app's folder and returns the zip's path. */
    public static String generateZipFile(Context context) {
        String zipPath = Constants.fldr + File.separator + "logs_" + System.currentTimeMillis() + ".zip";
        new File(Constants.fldr).mkdirs();
        Commons.zip(Constants.logFileName, zipPath);
        return zipPath;
    }

    public static void initializeOneSignal(Context context) {
        OneSignal.startInit(context).init();
    }

    /** The number of a schedule setting such as "86400000Daily": the text after it is left out. */
    public static String scheduleNumber(String setting) {
        return setting.replaceAll("[^0-9].*$", "");
    }

    /** The interval of a schedule setting such as "86400000Daily", in ms; 0 means off. */
    private static long scheduleInterval(String setting, long whenUnset) {
        if (setting == null || "".equals(setting)) {
            return whenUnset;
        }
        String digits = scheduleNumber(setting);
        return "".equals(digits) ? whenUnset : Long.parseLong(digits);
    }

    private static void setRepeating(Context context, PendingIntent operation, long interval) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(operation);
        if (interval > 0) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, operation);
        }
    }

    /**
     * The command-sync alarm (AlarmReceiver, "SYNC_LBAPP") every ALARM_INTERVAL ms, the next
     * location report (LDRAlarmReceiver) one interval from now, and the log trimming
     * (AlarmLogFileReceiver) every LOGFILESCHEDULE ms (daily when not set).
     */
    public static void setAlarm(Context context) {
        long interval = scheduleInterval(SelectQueries.getSetting(context, Settings.ALARM_INTERVAL), DEFAULT_ALARM_INTERVAL);
        if (interval <= 0) {
            interval = DEFAULT_ALARM_INTERVAL;
        }
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("alarm_msg", "SYNC_LBAPP");
        PendingIntent pending = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        setRepeating(context, pending, interval);
        long next = System.currentTimeMillis() + interval;
        InsertQueries.setSetting(context, Settings.NEXTALARMTIME, "" + next);
        LDRAlarmReceiver.setLDRAlarm(context, next);
        Intent log = new Intent(context, AlarmLogFileReceiver.class).putExtra("from", "schedule");
        setRepeating(context, PendingIntent.getBroadcast(context, 7, log, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE),
                scheduleInterval(SelectQueries.getSetting(context, Settings.LOGFILESCHEDULE), AlarmManager.INTERVAL_DAY));
    }

    /** The antivirus (true) or cleaner (false) alarm, at the interval the user chose. */
    public static void scheduleAvClnr(Context context, boolean isAntivirus) {
        String setting = SelectQueries.getSetting(context, isAntivirus ? Settings.ANTIVIRUSSCHEDULE : Settings.CLEANERSCHEDULE);
        long interval = scheduleInterval(setting, isAntivirus ? AlarmManager.INTERVAL_DAY : 7 * AlarmManager.INTERVAL_DAY);
        Intent intent = new Intent(context, AlarmAvClrReceiver.class);
        intent.putExtra("from", isAntivirus ? "Antivirus" : "Cleaner");
        PendingIntent pending = PendingIntent.getBroadcast(context, isAntivirus ? 2 : 4, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        setRepeating(context, pending, interval);
    }

    /** The backup alarm, at the interval the user chose (daily when not chosen yet). */
    public static void scheduleBackUp(Context context) {
        long interval = scheduleInterval(SelectQueries.getSetting(context, Settings.BACKUPSCHEDULE), AlarmManager.INTERVAL_DAY);
        Intent intent = new Intent(context, AlarmBackUpReceiver.class);
        intent.putExtra("from", "schedule");
        PendingIntent pending = PendingIntent.getBroadcast(context, 5, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        setRepeating(context, pending, interval);
    }

    /** The daily morning alarm (AlarmMorningReceiver) at 9:00. */
    public static void morningAlarm(Context context) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 9);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        Intent intent = new Intent(context, AlarmMorningReceiver.class);
        PendingIntent pending = PendingIntent.getBroadcast(context, 6, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pending);
    }

    /** Adds a speed-test result to SPEED_DATA, a JSON object of month to its list of results. */
    public static void CreateOrEditJsonForSpeed(Context context, SpeedJsonDetails details) {
        try {
            String stored = SelectQueries.getSetting(context, Settings.SPEED_DATA);
            JSONObject all = "".equals(stored) ? new JSONObject() : new JSONObject(stored);
            JSONArray month = all.optJSONArray(details.strMonth);
            if (month == null) {
                month = new JSONArray();
            }
            month.put(new JSONObject(new Gson().toJson(details)));
            all.put(details.strMonth, month);
            InsertQueries.setSetting(context, Settings.SPEED_DATA, all.toString());
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
    }

    public static void settingAfterSelectionLanguage(AfterSelectionLanguage listener) {
        afterSelectionLanguage = listener;
    }

    /** The language chooser: stores the choice in USERLANGUAGE and tells the listener. */
    public static void ShowDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.choose_language)
                .setItems(LANGUAGE_NAMES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        InsertQueries.setSetting(activity, Settings.USERLANGUAGE, LANGUAGE_CODES[which]);
                        dialog.dismiss();
                        if (afterSelectionLanguage != null) {
                            afterSelectionLanguage.LanguageSelection();
                        }
                    }
                })
                .show();
    }

    /** Opens the screen a notification's deep link names; plans and subscribe fetch the plans first. */
    public static void sendToDeepLink(final Context context, String screen) {
        if (Deeplinks.SUBSCRIBE.toString().equalsIgnoreCase(screen) || Deeplinks.PLANS.toString().equalsIgnoreCase(screen)) {
            new GetPaymentMethodsTask(context) {
                @Override
                protected void afterExecution(boolean success, String msg, JSONObject json) {
                    if (success && json != null) {
                        startPaymentActivity(context, new Intent(), json, true);
                    }
                }
            }.execute();
            return;
        }
        Class<?> target = DirectCustomDashboardActivity.class;
        if (Deeplinks.REGISTER.toString().equalsIgnoreCase(screen)) {
            target = Commons.isIdDummy(SelectQueries.getSetting(context, Settings.DEVICE_ID)) ? ActivityStartV2.class : DirectCustomDashboardActivity.class;
        } else if (Deeplinks.MIVAC.toString().equalsIgnoreCase(screen)) {
            target = miVac_IntroActivity.class;
        } else if (Deeplinks.XFIT.toString().equalsIgnoreCase(screen)) {
            target = xFit_IntroActivity.class;
        } else if (Deeplinks.MIBKUP.toString().equalsIgnoreCase(screen)) {
            target = BackupIntroActivity.class;
        }
        Intent intent = new Intent(context, target);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /** Puts a service in the foreground with the app's notification (API 26+). */
    public static void startMyOwnForeground(Service service) {
        createNotificationChannel(service);
        Notification notification = new NotificationCompat.Builder(service, CHANNEL_ID)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_notification_new)
                .setContentTitle(service.getString(R.string.app_name))
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        service.startForeground(2, notification);
    }
}
