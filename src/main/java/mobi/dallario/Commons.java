package mobi.dallario;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBar;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;

/**
 * Static helpers shared by the screens, services and tasks: language, server error texts,
 * encoding of request values, dates, files and notifications.
 */
public class Commons {
    private static final String TAG = "Commons";

    /** The language the user picked (USERLANGUAGE), lower case; English when none was picked. */
    public static String getLang(Context context) {
        String lang = "";
        try {
            lang = SelectQueries.getSetting(context, Settings.USERLANGUAGE);
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
        return lang == null || "".equals(lang) ? "en" : lang.toLowerCase(Locale.ENGLISH);
    }

    /** The text shown for a reply whose HTTP status is not 200. */
    public static String getWSErrors(Context context, int httpStatus) {
        switch (httpStatus) {
            case 400:
                return "Bad request (400). Please check the details and try again.";
            case 401:
            case 403:
                return "Your session has expired (" + httpStatus + "). Please log in again.";
            case 404:
                return "The service was not found (404). Please try again later.";
            case 408:
                return "The server took too long to answer (408). Please try again.";
            case 500:
            case 502:
            case 503:
            case 504:
                return "The server is not available right now (" + httpStatus + "). Please try again later.";
            default:
                return "Something went wrong (" + httpStatus + "). Please try again.";
        }
    }

    public static void writeLog(String msg) {
        Logger.writeLog(TAG, msg);
    }

    /** The app's screens show the up arrow in their action bar. */
    public static void setActionBar(ActionBar actionBar) {
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    /** URL-encodes a value put into a JSON request body; decodeString reverses it. */
    public static String encodePostParameter(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            return value;
        }
    }

    /** Base64 of the UTF-8 bytes, for the Paytm request, which flags it with isDataEncoded. */
    public static String encodePostParameterforPaytm(String value) {
        if (value == null) {
            return "";
        }
        try {
            return Base64.encodeToString(value.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (IOException e) {
            return value;
        }
    }

    /** Decodes server text that was URL-encoded. */
    public static String decodeString(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    /** True while the device has no id of its own: none yet, or a placeholder ("dummy..."). */
    public static boolean isIdDummy(String deviceId) {
        return deviceId == null || "".equals(deviceId.trim()) || deviceId.toLowerCase(Locale.ENGLISH).startsWith("dummy");
    }

    /** Size in bytes of a file, or of all files below a folder. */
    public static long folderSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long length = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                length += folderSize(f);
            }
        }
        return length;
    }

    public static String bytes2String(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.ENGLISH, "%.2f %s", value, units[unit]);
    }

    public static String getDateNTimeString(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(date);
    }

    private static String formatMillis(String millis, String pattern) {
        try {
            long time = Long.parseLong(millis.replace("\"", "").trim());
            return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date(time));
        } catch (Exception e) {
            return millis;
        }
    }

    /** The time of a location fix (epoch ms, possibly quoted) as date and time. */
    public static String getLocDateNTime(String locTime) {
        return formatMillis(locTime, "dd MMM yyyy, hh:mm a");
    }

    public static String getMillisecToDate(String millis) {
        return formatMillis(millis, "dd MMM yyyy");
    }

    public static String millisecToDate(String millis) {
        return formatMillis(millis, "dd-MM-yyyy");
    }

    public static String millisecToDateAndTime(String millis) {
        return formatMillis(millis, "dd-MM-yyyy HH:mm");
    }

    public static double round(double value, int places) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        return new BigDecimal(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    /** Zips a file, or a folder with everything below it, into zipPath. */
    public static void zip(String srcPath, String zipPath) {
        try {
            File src = new File(srcPath);
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath));
            try {
                addToZip(out, src, src.isDirectory() ? "" : null);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Logger.e(TAG, e);
        }
    }

    private static void addToZip(ZipOutputStream out, File file, String prefix) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    addToZip(out, child, prefix + child.getName() + (child.isDirectory() ? "/" : ""));
                }
            }
            return;
        }
        out.putNextEntry(new ZipEntry(prefix == null ? file.getName() : prefix));
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            copy(in, out);
        } finally {
            in.close();
        }
        out.closeEntry();
    }

    /** Copies the rest of in to out; closes neither. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    /** A new file for a photo, in the app's folder. */
    public static File getOutputMediaFile() {
        File dir = new File(Constants.fldr, "photos");
        dir.mkdirs();
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        return new File(dir, "IMG_" + stamp + ".jpg");
    }

    /** Downsizes the image at path to fit width x height and writes it back in place. */
    public static Bitmap decodeFile(String path, int width, int height) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = calculateInSampleSize(options, width, height);
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap != null) {
                FileOutputStream out = new FileOutputStream(path);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
            }
            return bitmap;
        } catch (Exception e) {
            Logger.e(TAG, e);
            return null;
        }
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        while (options.outHeight / (inSampleSize * 2) >= reqHeight && options.outWidth / (inSampleSize * 2) >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /** Posts a server notification; tapping it opens NotificationFullScreenActivity. */
    public static void showNotification(Context context, String title, String content, String smallImgPath, String notiJson) {
        NotificationCompat.Builder builder = notificationBuilder(context, title, content, smallImgPath, notiJson);
        post(context, builder, notiJson);
    }

    /** As showNotification, with the big picture style. */
    public static void showNotificationBig(Context context, String title, String content, String bigImgPath, String smallImgPath, String notiJson) {
        NotificationCompat.Builder builder = notificationBuilder(context, title, content, smallImgPath, notiJson);
        Bitmap big = bigImgPath == null ? null : BitmapFactory.decodeFile(bigImgPath);
        if (big != null) {
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(big).setSummaryText(content));
        }
        post(context, builder, notiJson);
    }

    private static NotificationCompat.Builder notificationBuilder(Context context, String title, String content, String smallImgPath, String notiJson) {
        Intent intent = new Intent(context, NotificationFullScreenActivity.class);
        intent.putExtra("notification", notiJson);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pending = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ContextCommons.createNotificationChannel(context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ContextCommons.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_new)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setContentIntent(pending);
        Bitmap icon = smallImgPath == null ? null : BitmapFactory.decodeFile(smallImgPath);
        if (icon != null) {
            builder.setLargeIcon(icon);
        }
        return builder;
    }

    private static void post(Context context, NotificationCompat.Builder builder, String notiJson) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(notiJson == null ? 0 : notiJson.hashCode(), builder.build());
    }
}
