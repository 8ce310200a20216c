package mobi.dallario.test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobi.dallario.Logger;

/**
 * Ping test run as its own thread: the system "ping -c count host". Each reply line gives the
 * instant round-trip time; minimum, maximum and jitter (mean change between successive replies)
 * come from the replies, the average from ping's "rtt min/avg/max/mdev" summary. All in ms; an
 * average of 0 means no reply.
 */
public class PingTest extends Thread {
    private static final String TAG = PingTest.class.getSimpleName();
    private static final Pattern REPLY = Pattern.compile("icmp_seq=\\d+.*time=([0-9.]+)");
    private static final Pattern SUMMARY = Pattern.compile("= ([0-9.]+)/([0-9.]+)/([0-9.]+)");

    private final String host;
    private final int count;
    private double instantRtt = 0;
    private double avgRtt = 0;
    private double minimumRtt = 0;
    private double maximumRtt = 0;
    private double jitter = 0;
    private volatile boolean finished = false;

    public PingTest(String host, int count) {
        this.host = host;
        this.count = count;
    }

    public double getInstantRtt() {
        return instantRtt;
    }

    public double getAvgRtt() {
        return avgRtt;
    }

    public double getDblMinimumPingRate() {
        return minimumRtt;
    }

    public double getDblMaximumPingRate() {
        return maximumRtt;
    }

    public double getJitter() {
        return jitter;
    }

    public boolean isFinished() {
        return finished;
    }

    @Override
    public void run() {
        try {
            Process process = new ProcessBuilder("ping", "-c", String.valueOf(count), host).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            int replies = 0;
            double changes = 0;
            while ((line = reader.readLine()) != null) {
                Matcher reply = REPLY.matcher(line);
                if (reply.find()) {
                    double rtt = Double.parseDouble(reply.group(1));
                    if (replies > 0) {
                        changes += Math.abs(rtt - instantRtt);
                        jitter = changes / replies;
                    }
                    minimumRtt = replies == 0 ? rtt : Math.min(minimumRtt, rtt);
                    maximumRtt = Math.max(maximumRtt, rtt);
                    instantRtt = rtt;
                    replies++;
                } else if (line.startsWith("rtt") || line.startsWith("round-trip")) {
                    Matcher summary = SUMMARY.matcher(line);
                    if (summary.find()) {
                        avgRtt = Double.parseDouble(summary.group(2));
                    }
                }
            }
            process.waitFor();
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
        finished = true;
    }
}
