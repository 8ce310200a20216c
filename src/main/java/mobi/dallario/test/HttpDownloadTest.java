package mobi.dallario.test;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;

import mobi.dallario.Logger;

/**
 * Download test run as its own thread, the sibling of HttpUploadTest: it GETs the test images
 * below fileURL one after another (each counted only when the reply is 200), at most 15 s. Rates
 * are in Mbit/s from the bytes really read: the instant rate so far, the rate of each image
 * (dblMinimum/MaximumDownloadRate) and the final rate of the whole run.
 */
public class HttpDownloadTest extends Thread {
    private static final String TAG = HttpDownloadTest.class.getSimpleName();
    private static final String[] FILES = {"random4000x4000.jpg", "random3000x3000.jpg"};
    private static final long TIMEOUT_NS = 15000000000L;

    public String fileURL = "";
    public double dblMinimumDownloadRate = 0.0;
    public double dblMaximumDownloadRate = 0.0;
    private volatile long downloadedByte = 0;
    private volatile long startTime;
    private volatile boolean started = false;
    private double finalDownloadRate = 0.0;
    private volatile boolean finished = false;

    public HttpDownloadTest(String fileURL) {
        this.fileURL = fileURL;
    }

    public boolean isFinished() {
        return finished;
    }

    public double getInstantDownloadRate() {
        return !started ? 0.0 : rate(downloadedByte, System.nanoTime() - startTime);
    }

    public double getFinalDownloadRate() {
        return finalDownloadRate;
    }

    /** bytes*8/10^6 per second, 2 decimals. */
    private static double rate(long bytes, long nanos) {
        return new BigDecimal(bytes * 8.0 / 1000000.0 / (Math.max(nanos, 1) / 1e9)).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    @Override
    public void run() {
        startTime = System.nanoTime();
        started = true;
        byte[] buffer = new byte[10240];
        for (String file : FILES) {
            if (System.nanoTime() - startTime >= TIMEOUT_NS) {
                break;
            }
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(fileURL + file).openConnection();
                if (connection.getResponseCode() != 200) {
                    continue;
                }
                long fileStart = System.nanoTime();
                long fileBytes = 0;
                InputStream in = connection.getInputStream();
                int n;
                while ((n = in.read(buffer)) != -1 && System.nanoTime() - startTime < TIMEOUT_NS) {
                    fileBytes += n;
                    downloadedByte += n;
                }
                in.close();
                double fileRate = rate(fileBytes, System.nanoTime() - fileStart);
                if (fileRate > 0) {
                    dblMinimumDownloadRate = dblMinimumDownloadRate == 0 ? fileRate : Math.min(dblMinimumDownloadRate, fileRate);
                    dblMaximumDownloadRate = Math.max(dblMaximumDownloadRate, fileRate);
                }
            } catch (Exception e) {
                Logger.e(TAG, e);
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
        }
        finalDownloadRate = rate(downloadedByte, System.nanoTime() - startTime);
        Logger.d(TAG, "downloadedByte=" + downloadedByte + ", finalDownloadRate=" + finalDownloadRate);
        finished = true;
    }
}
