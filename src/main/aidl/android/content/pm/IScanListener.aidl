package android.content.pm;

/** Progress of an antivirus scan, reported by the engine behind IAVLScanService. */
interface IScanListener {
    void ScanStart();
    void ScanCount(int count);
    void ScanSingleIng(String filename, String sampleName, String path);
    void ScanSingleEnd(int status, String filename, String sampleName, String path);
    void ScanStop();
    void ScanFinished();
    void onCrash();
}
