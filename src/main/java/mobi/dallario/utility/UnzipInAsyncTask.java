package mobi.dallario.utility;

import android.os.AsyncTask;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import mobi.dallario.Commons;

/**
 * Unzips a backup zip (one file, e.g. the contacts vCard) into the file unzipPath off the main
 * thread; the caller gets afterExecution(success) on the main thread.
 */
public abstract class UnzipInAsyncTask extends AsyncTask<Void, Void, Boolean> {

    private final String zipPath;
    private final String unzipPath;

    public UnzipInAsyncTask(String zipPath, String unzipPath) {
        this.zipPath = zipPath;
        this.unzipPath = unzipPath;
    }

    protected abstract void afterExecution(boolean success);

    @Override
    protected Boolean doInBackground(Void... voids) {
        boolean found = false;
        try {
            ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath));
            OutputStream out;
            try {
                out = new FileOutputStream(unzipPath);
            } catch (IOException e) {
                in.close();
                throw e;
            }
            try {
                ZipEntry entry;
                while ((entry = in.getNextEntry()) != null) {
                    if (entry.isDirectory()) {
                        continue;
                    }
                    found = true;
                    Commons.copy(in, out);
                }
            } finally {
                in.close();
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return found;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        afterExecution(success);
    }
}
