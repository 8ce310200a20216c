/*
 * Static helpers that send debug text to logcat and append timestamped lines to the file at
 * Constants.logFileName. Each write opens the file in append mode and closes it again, so no
 * handle is kept between calls. removeLines trims that same file with a shell command. Each method
 * catches its own exceptions instead of passing them to callers.
 */
package mobi.dallario;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes debug messages to logcat and appends them to the log file.
 */
public class Logger {
    private static final String TAG = "Logger";

    public static void d(String TAG, String msg) {
        try {
            Log.d(TAG, msg);

            writeLog(TAG, msg);

        } catch (Exception e) {
        }
    }

    /**
     * Keeps only the last lines of the log file.
     */
    public static void removeLines(int lineToRemove) {
        Log.d(TAG, "inside removeLines");
        try {
            // The argument is the number of lines kept, not removed; with 10000 the command is
            // echo "$(tail -10000 file)" > file. The shell expands the substitution before it
            // performs the redirection, so tail reads the file before it is truncated.
            String command = "echo \"$(tail -" + lineToRemove + " " + Constants.logFileName + ")\" > " + Constants.logFileName;
            // Command substitution and redirection need a shell
            Process process = Runtime.getRuntime().exec(new String[]{"sh", "-c", command});
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            try {
                String resultString = bufferedReader.readLine();
                process.waitFor();
                Log.d(TAG, "after removeLines, " + resultString);
            } finally {
                // Runs whether or not reading succeeds, so the process and the reader are always
                // released.
                process.destroy();
                bufferedReader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void writeLog(String TAG, String msg) {
        try {
            FileWriter fw = new FileWriter(new File(Constants.logFileName), true);

            PrintWriter pw = new PrintWriter(fw);

            // Day-month-year, then 24-hour time to the second.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            // Each line has the timestamp, five spaces, the tag, two spaces and the message.
            pw.println(sdf.format(new Date()) + "     " + TAG + "  " + msg);

            pw.flush();
            pw.close();
            fw.close();

            Log.d(TAG, msg);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public static void e(String TAG, Throwable ex) {
        try {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            FileWriter fw = new FileWriter(new File(Constants.logFileName), true);

            PrintWriter pw = new PrintWriter(fw);

            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

            // Only this throwable's own frames are written, one line each after the message line;
            // causes are not followed.
            StackTraceElement[] elements = ex.getStackTrace();

            pw.println(sdf.format(new Date()) + "     " + TAG + "  " + ex.getMessage());

            for (int i = 0; i < elements.length; i++) {
                pw.println(elements[i].toString());
            }
            pw.flush();
            pw.close();
            fw.close();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }
}
