/*
 * Client side of the scan service: it starts and binds AVLScanService, then forwards fast, deep,
 * SD and stop requests through the IAVLScanService binder. A request made before the binder is
 * connected is stored in mTask, with its argument in sdList or mPendingClear. A bind is then
 * started, and onServiceConnected replays the request. The listener from setIScanListener is
 * handed to the service before each scan. A stop request ends the scan and also unbinds and stops
 * the service.
 */
package mobi.dallario.antivirus;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.IAVLScanService;
import android.content.pm.IScanListener;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import java.util.List;

import mobi.dallario.antivirus.service.AVLScanService;
import mobi.dallario.antivirus.utils.AVLLog;

public class AVLScanner {
    Context mContext = null;

    Intent mIntent;
    /**
     * Static, so a pending task is shared by every AVLScanner in the process. Holds one of the
     * TASK_ values, or -1 when nothing has been requested.
     */
    static int mTask = -1;
    final static int TASK_FASTSCAN = 1;
    final static int TASK_DEEPSCAN = 2;
    final static int TASK_SDSCAN = 3;
    final static int TASK_STOPSCAN = 4;
    IAVLScanService iScanService = null;
    AVLScannerServiceConnection asServiceConnection;
    private boolean mIsBind = false;
    List<String> sdList;
    IScanListener mIScanListener;
    private boolean mIsConnected = false;
    /**
     * The isClear argument of a stop requested before connection, kept for onServiceConnected to
     * replay.
     */
    private boolean mPendingClear = true;

    public AVLScanner(Context context) {
        mContext = context;
        mIntent = new Intent(mContext, AVLScanService.class);
        asServiceConnection = new AVLScannerServiceConnection();
    }

    /**
     * startService before bindService keeps the service running on its own. mIsBind takes
     * bindService's result, so a failed bind leaves it false and the next request tries again.
     * Binding goes through the application context, so the connection is not tied to the caller's
     * context.
     */
    private void doBindService() {
        AVLLog.LOGD("doBindService mContext " + mContext + " doBindService mIsBind " + mIsBind);
        if (mContext == null)
            return;
        if (mIsBind == false) {
            mContext.startService(mIntent);
            mIsBind = mContext.getApplicationContext().bindService(mIntent, asServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Unbinds before stopping the service and clears both flags, so the next request goes through
     * doBindService again.
     */
    private void doUnbindService() {
        if (mIsBind && mContext != null) {
            mContext.getApplicationContext().unbindService(asServiceConnection);
            mContext.stopService(mIntent);
            mIsBind = false;
            mIsConnected = false;
        }
    }

    public void setIScanListener(IScanListener iScanListener) {
        mIScanListener = iScanListener;
    }

    /**
     * When connected, passes the listener and starts the scan directly. Otherwise records the task
     * and binds, and the scan starts later from onServiceConnected. Returns 0 in every case,
     * including a RemoteException, which is only printed.
     */
    public int fastScan() {
        if (mIsConnected) {
            if (iScanService != null) {
                try {
                    iScanService.setScanListener(mIScanListener);
                    AVLLog.LOGD("iScanService.fsatScan::" + iScanService.fsatScan());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } else {
            mTask = TASK_FASTSCAN;
            doBindService();
        }
        return 0;
    }

    public int deepScan() {
        if (mIsConnected) {
            if (iScanService != null) {
                try {
                    iScanService.setScanListener(mIScanListener);
                    AVLLog.LOGD("iScanService.deepScan::" + iScanService.deepScan());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } else {
            mTask = TASK_DEEPSCAN;
            doBindService();
        }
        return 0;

    }

    public int sdScan(List<String> list) {
        AVLLog.LOGD("sdScan mIsConnected " + mIsConnected);
        if (mIsConnected) {
            if (iScanService != null) {
                try {
                    iScanService.setScanListener(mIScanListener);
                    AVLLog.LOGD("iScanService.sdScan::" + iScanService.sdScan(list));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Kept so onServiceConnected can pass the same list when it replays the SD scan.
            sdList = list;
            mTask = TASK_SDSCAN;
            doBindService();
        }
        return 0;
    }

    public int stopScan() {
        return stopScan(true);
    }

    /**
     * isClear is passed through to the service's stopScan. When connected, the service is unbound
     * and stopped right after that call.
     */
    public int stopScan(boolean isClear) {
        AVLLog.LOGD("stopScan mIsConnected " + mIsConnected);
        if (mIsConnected) {
            if (iScanService != null) {
                try {
                    iScanService.stopScan(isClear);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            doUnbindService();
        } else {
            mPendingClear = isClear;
            mTask = TASK_STOPSCAN;
            doBindService();
        }
        return 0;
    }

    class AVLScannerServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AVLLog.LOGD("onServiceDisconnected mTask " + mTask);
            // The flag is set before the switch so the replayed call takes its connected branch
            // and calls the binder instead of binding again.
            mIsConnected = true;
            iScanService = IAVLScanService.Stub.asInterface(service);
            // Run the task that was requested before the service was bound
            switch (mTask) {
                case TASK_FASTSCAN:
                    fastScan();
                    break;
                case TASK_DEEPSCAN:
                    deepScan();
                    break;
                case TASK_SDSCAN:
                    sdScan(sdList);
                    break;
                case TASK_STOPSCAN:
                    // Replays with the isClear value that was requested.
                    stopScan(mPendingClear);
                    break;
                default:
                    break;

            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AVLLog.LOGD("onServiceDisconnected mTask " + mTask);
            // doUnbindService resets mIsBind and mIsConnected. Dropping the binder means later
            // calls take the not-connected path and bind anew.
            doUnbindService();
            mIsConnected = false;
            iScanService = null;
            Toast.makeText(mContext, "ScanService Disconnected!", Toast.LENGTH_LONG).show();
        }


    }

}
