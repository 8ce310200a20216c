package android.content.pm;

import android.content.pm.IScanListener;

/** The antivirus scan service (AVLScanService). */
interface IAVLScanService {
    void stopScan(boolean exited);
    void setScanListener(IScanListener scanlistener);
    int sdScan(in List<String> path);
    int fsatScan();
    int deepScan();
}
