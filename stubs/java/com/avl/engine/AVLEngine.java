// Stand-in for the AVL antivirus engine (the vendor's scan SDK behind AVLScanService, which cannot be
// had): it walks the installed packages, or the files below the paths it is given, and reports each
// item through IScanListener (start, count, each item, end, finished or stopped). Its only signature
// is the EICAR anti-virus test string: a file (an app's APK included) that carries it is flagged,
// every other item comes back clean.
package com.avl.engine;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IScanListener;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AVLEngine {
    /** ScanSingleEnd status of an item with no threat found. */
    public static final int RESULT_CLEAN = 0;
    /** ScanSingleEnd status of an item that carries a known threat. */
    private static final int RESULT_VIRUS = 1;
    /** The EICAR test string, in two parts so that this source file does not carry it. */
    private static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$" + "EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

    private final Context context;
    private volatile boolean stopped;

    public AVLEngine(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Installed apps: user-installed ones only (fast), or every package (deep). */
    public void scanApps(final IScanListener listener, final boolean deep) {
        final PackageManager pm = context.getPackageManager();
        final List<String[]> items = new ArrayList<>();
        for (ApplicationInfo app : pm.getInstalledApplications(0)) {
            if (deep || (app.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                items.add(new String[]{String.valueOf(pm.getApplicationLabel(app)), app.packageName, app.sourceDir});
            }
        }
        scan(listener, items);
    }

    /** Every file below the given paths. */
    public void scanPaths(final IScanListener listener, List<String> paths) {
        List<String[]> items = new ArrayList<>();
        for (String path : paths) {
            if (path != null) {
                collect(new File(path), items);
            }
        }
        scan(listener, items);
    }

    public void stop() {
        stopped = true;
    }

    private static void collect(File file, List<String[]> items) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                collect(child, items);
            }
        } else if (file.isFile()) {
            items.add(new String[]{file.getName(), file.getName(), file.getAbsolutePath()});
        }
    }

    /** Whether the file at path holds the EICAR test string anywhere; an unreadable file does not. */
    private static boolean carriesEicar(String path) {
        byte[] buf = new byte[65536];
        String tail = "";
        try (InputStream in = new FileInputStream(path)) {
            for (int n; (n = in.read(buf)) > 0; ) {
                String text = tail + new String(buf, 0, n, StandardCharsets.ISO_8859_1);
                if (text.contains(EICAR)) {
                    return true;
                }
                tail = text.substring(Math.max(0, text.length() - EICAR.length() + 1));
            }
        } catch (IOException e) {
            return false;
        }
        return false;
    }

    /** Reports the items one by one on a worker thread, as the engine does. */
    private void scan(final IScanListener listener, final List<String[]> items) {
        stopped = false;
        new Thread("AVLEngine") {
            @Override
            public void run() {
                try {
                    listener.ScanStart();
                    listener.ScanCount(items.size());
                    for (String[] item : items) {
                        if (stopped) {
                            listener.ScanStop();
                            return;
                        }
                        listener.ScanSingleIng(item[0], item[1], item[2]);
                        boolean eicar = item[2] != null && carriesEicar(item[2]);
                        listener.ScanSingleEnd(eicar ? RESULT_VIRUS : RESULT_CLEAN, eicar ? "EICAR-Test-File" : null, item[1], item[2]);
                    }
                    listener.ScanFinished();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
