// Stand-in for the Cache Cleaner app's screen (com.frozendevs.cache.cleaner, not served by Maven
// Central): deletes the files in the app's own cache folders (getCacheDir(), getExternalCacheDir()),
// which are the caches it can reach, then shows and logs the bytes freed. The module was part of
// the app (the app's AlarmLogFileReceiver extends its receiver base), so a run is recorded as the
// app's xFit report, which the dashboard reads.
package com.frozendevs.cache.cleaner.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.TextView;

import java.io.File;

import mobi.dallario.AvClrService;

public class CleanerActivity extends Activity {
    private static final String TAG = "CleanerActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long startTime = System.currentTimeMillis();
        long freed = clean(getCacheDir()) + clean(getExternalCacheDir());
        long endTime = System.currentTimeMillis();
        AvClrService.recordCleaning(this, startTime, freed);
        Log.i(TAG, "cache cleaned: " + freed + " bytes freed, end time " + endTime);
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        text.setText("Cache cleaned: " + Formatter.formatFileSize(this, freed) + " freed");
        setContentView(text);
    }

    /** Deletes everything inside dir (dir itself stays) and returns the bytes of deleted files. */
    private static long clean(File dir) {
        long freed = 0;
        File[] children = dir != null ? dir.listFiles() : null;
        if (children == null) return 0;
        for (File child : children) {
            if (child.isDirectory()) {
                freed += clean(child);
                child.delete();
            } else {
                long length = child.length();
                if (child.delete()) freed += length;
            }
        }
        return freed;
    }
}
