/*
 * Runs as a task that zips data with ContextCommons.generateZipFile and hands the archive to a
 * mail app through a send intent. onPreExecute shows a blocking progress dialog. doInBackground
 * removes older zips from Constants.fldr, builds the new archive, and starts the share intent with
 * the first SIM's IMSI in the subject and body. onPostExecute dismisses the dialog.
 */
package mobi.dallario;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import java.io.File;

public class SendLogs extends AsyncTask<Void, Void, String> {
    String zipFilePath;
    private Context context;
    private ProgressDialog mProgressDialog;

    public SendLogs(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        showProgressDialog();
    }

    @Override
    protected String doInBackground(Void... voids) {
        String IMSI = "";
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // If the IMSI lookup throws, IMSI stays empty and the subject reads just "Log Reports: ".
        try {
            IMSI = TelephonyInfo.getInstance(context).getImsiSIM1();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String usersEmailId = "Log Reports: " + IMSI;
        String logReportBody = "Log Reports for device: " + IMSI;
        File dir = new File(Constants.fldr);
        File[] files = dir.listFiles();
        // listFiles returns null when the folder is missing or unreadable, and the empty array
        // then makes the loop a no-op. Archives from earlier runs are deleted before the new one
        // is made.
        for (File f : files != null ? files : new File[0]) {
            if (f.getName().endsWith(".zip")) {
                f.delete();
            }
        }
        zipFilePath = ContextCommons.generateZipFile(context);
        Uri zipFile = Uri.fromFile(new File(zipFilePath));
        sharingIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@app.example"});
        sharingIntent.putExtra(Intent.EXTRA_STREAM, zipFile);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, usersEmailId);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, logReportBody);
        sharingIntent.setType("text/plain");
        context.startActivity(sharingIntent);
        return "success";
    }

    @Override
    protected void onPostExecute(String response) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(context);
            mProgressDialog.setMessage("Please Wait...");
            mProgressDialog.setCancelable(false);
            // Consuming every key, together with setCancelable(false), stops the back key from
            // closing the dialog, so only onPostExecute dismisses it.
            mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return true;
                }
            });
        }
        mProgressDialog.show();
    }
}
