package mobi.dallario.test;

import android.util.Log;

import java.io.DataOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mobi.dallario.Logger;

/**
 * Upload test run as its own thread. Callers poll isFinished, then read getFinalUploadRate and the
 * min/max fields that HandlerUpload updates.
 */
public class HttpUploadTest extends Thread {
    public String fileURL = "";
    public int uploadedKByte = 0;
    public double dblMinimumUploadRate = 0.0;
    public double dblMaximumUploadRate = 0.0;
    double uploadElapsedTime = 0.0D;
    long startTime;
    volatile boolean finished = false;
    double elapsedTime = 0.0D;
    double finalUploadRate = 0.0D;
    private static final String TAG = HttpUploadTest.class.getSimpleName();

    public HttpUploadTest(String fileURL) {
        Log.d("upload-fileURL", fileURL);
        this.fileURL = fileURL;
    }

    /**
     * HALF_UP rounding, e.g. 0.125 to 2 places gives 0.13. BigDecimal rejects NaN and infinities,
     * which then come back as 0.0.
     */
    private double round(double value, int places) {
        if (places < 0) {
            throw new IllegalArgumentException();
        } else {
            BigDecimal bd;
            try {
                bd = new BigDecimal(value);
            } catch (Exception e) {
                return 0.0D;
            }
            bd = bd.setScale(places, RoundingMode.HALF_UP);
            return bd.doubleValue();
        }
    }

    public boolean isFinished() {
        return this.finished;
    }

    /**
     * Rate = KB / 1000 * 8 / seconds. For example, 300 KB after 2 s gives 300/1000*8/2 = 1.2. At
     * elapsed 0 the division yields NaN or infinity, which round turns into 0.0.
     */
    public double getInstantUploadRate() {
        try {
            new BigDecimal(this.uploadedKByte);
        } catch (Exception e) {
            return 0.0D;
        }
        if (this.uploadedKByte < 0) {
            return 0.0D;
        } else {
            Log.d("uploadedKByte", String.valueOf(this.uploadedKByte));
            double elapsedTime = (double) (System.currentTimeMillis() - this.startTime);
            this.elapsedTime = elapsedTime / 1000.0D;
            Log.d("elapsedTime", String.valueOf(this.elapsedTime));
            Log.d("round", String.valueOf(this.round(Double.valueOf((double) this.uploadedKByte / 1000.0D * 8.0D / this.elapsedTime).doubleValue(), 2)));
            return this.round(Double.valueOf((double) this.uploadedKByte / 1000.0D * 8.0D / this.elapsedTime), 2);
        }
    }

    public double getFinalUploadRate() {
        return this.round(this.finalUploadRate, 2);
    }

    public void run() {
        try {
            URL url = new URL(this.fileURL);

            // One worker only, so the loop below submits a single HandlerUpload.
            int simultaniousUpload = 1;

             this.uploadedKByte = 0;
                this.startTime = System.currentTimeMillis();
                ExecutorService pool = Executors.newFixedThreadPool(simultaniousUpload);

                for (int i = 0; i < simultaniousUpload; ++i) {
                    pool.execute(new HandlerUpload(url));
                    this.getInstantUploadRate();
                }


                // shutdown lets the submitted task finish, and the loop polls every 100 ms until
                // it exits. Interrupts are swallowed, so this waits out the worker.
                pool.shutdown();

                while (!pool.isTerminated()) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                    }
                }

                double uploadElapsedTime = (double) (System.currentTimeMillis() - this.startTime);
                this.uploadElapsedTime = uploadElapsedTime / 1000.0D;
                // Stored unrounded. getFinalUploadRate rounds it to 2 places on read.
                this.finalUploadRate = (double) this.uploadedKByte / 1000.0D * 8.0D / this.uploadElapsedTime;
                Logger.d(TAG, "uploadedKByte=" + this.uploadedKByte + ", uploadElapsedTime=" + this.uploadElapsedTime + ", finalUploadRate=" + String.valueOf(this.finalUploadRate));


        } catch (Exception e) {
            e.printStackTrace();
        }

        // Set even after an exception, so pollers of isFinished always see the thread end.
        this.finished = true;
    }

    /**
     * Run by the pool as a Runnable, so its own Thread is never started.
     */
    class HandlerUpload extends Thread {
        URL url;

        public HandlerUpload(URL url) {
            this.url = url;
        }

        public void run() {
            // 153600 bytes = 150 KiB of zeros, re-sent on every POST.
            byte[] buffer = new byte[153600];
            long startTime = System.currentTimeMillis();

            while (true) {
                HttpURLConnection connection = null;
                DataOutputStream writter = null;
                try {
                    connection = (HttpURLConnection) this.url.openConnection();
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Connection", "Keep-Alive");
                    writter = new DataOutputStream(connection.getOutputStream());
                    writter.write(buffer, 0, buffer.length);
                    writter.flush();
                    // HttpURLConnection sends the request lazily. Reading the response code waits
                    // for the server's reply before the bytes are counted.
                    connection.getResponseCode();
                    // Adds 150 per request. The int cast keeps the count whole.
                    HttpUploadTest.this.uploadedKByte = (int) ((double) HttpUploadTest.this.uploadedKByte + (double) buffer.length / 1024.0D);

                    try {
                        if (HttpUploadTest.this.uploadedKByte >= 0) {
                            Log.d("uploadedKByte", String.valueOf(HttpUploadTest.this.uploadedKByte));
                            long elapsedTime1 = System.currentTimeMillis();
                            double elapsedTime = (double) (elapsedTime1 - startTime);
                            elapsedTime /= 1000.0D;
                            Log.d("elapsedTime", String.valueOf(elapsedTime));
                            Log.d("round", String.valueOf(HttpUploadTest.this.round(Double.valueOf((double) HttpUploadTest.this.uploadedKByte / 1000.0D * 8.0D / elapsedTime).doubleValue(), 2)));
                            double dblInstantRate = HttpUploadTest.this.round(Double.valueOf((double) HttpUploadTest.this.uploadedKByte / 1000.0D * 8.0D / elapsedTime), 2);
                            // 0.0 doubles as "unset" for min and max. The first non-zero sample
                            // seeds both, and zero samples are ignored.
                            if (dblInstantRate != 0.0D) {
                                if (HttpUploadTest.this.dblMinimumUploadRate == 0.0D) {
                                    HttpUploadTest.this.dblMinimumUploadRate = dblInstantRate;
                                }

                                if (HttpUploadTest.this.dblMaximumUploadRate == 0.0D) {
                                    HttpUploadTest.this.dblMaximumUploadRate = dblInstantRate;
                                }

                                if (dblInstantRate > HttpUploadTest.this.dblMaximumUploadRate) {
                                    HttpUploadTest.this.dblMaximumUploadRate = dblInstantRate;
                                }

                                if (dblInstantRate < HttpUploadTest.this.dblMinimumUploadRate) {
                                    HttpUploadTest.this.dblMinimumUploadRate = dblInstantRate;
                                }

                                Log.e("uploadtester", " Maximum " + HttpUploadTest.this.dblMaximumUploadRate);
                                Log.e("uploadtester", " Minimum " + HttpUploadTest.this.dblMinimumUploadRate);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    long now = System.currentTimeMillis();
                    double elapsedSeconds = (double) (now - startTime) / 1000.0D;
                    // Measured from this worker's own start, not from the outer startTime.
                    if (elapsedSeconds >= 10) {
                        return;
                    }

                    // The char literal compares by its numeric code, so this stops once the KB
                    // count reaches that value.
                    if (HttpUploadTest.this.uploadedKByte >= '\u00c8') {
                        return;
                    }

                    // Neither limit has been hit: finally closes this connection, and the next
                    // request opens a new one.
                } catch (Exception e) {
                    e.printStackTrace();
                    if ((double) (System.currentTimeMillis() - startTime) / 1000.0D >= 10) {
                        return;
                    }
                } finally {
                    if (writter != null) {
                        try {
                            writter.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }
    }
}
