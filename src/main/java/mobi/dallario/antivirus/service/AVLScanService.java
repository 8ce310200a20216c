package mobi.dallario.antivirus.service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.IAVLScanService;
import android.content.pm.IScanListener;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import java.util.List;

import com.avl.engine.AVLEngine;

import mobi.dallario.antivirus.utils.AVLLog;

/**
 * Bound service behind IAVLScanService. Each call becomes a message on mHandler, so the work runs
 * on that handler's thread rather than the binder thread.
 */
public class AVLScanService extends Service
{
	Handler mHandler = null;
	IScanListener mIScanListener = null;

	/**
	 * These "what" codes must match what mHandler's handler switches on.
	 */
	private static final int AVL_FASTSCAN = 0x00;
	private static final int AVL_DEEPSCAN = 0x01;
	private static final int AVL_SDSCAN = 0x02;
	private static final int AVL_STOPSCAN = 0x03;

	/**
	 * The scan calls return 0 right after posting, before any scan has run.
	 */
	IAVLScanService.Stub mIBinder = new IAVLScanService.Stub()
	{

		@Override
		public void stopScan(boolean exited) throws RemoteException
		{
			AVLstopScan(exited);
		}

		@Override
		public void setScanListener(IScanListener scanlistener)
				throws RemoteException
		{
			// Only one listener is kept; a later call replaces the earlier one.
			mIScanListener = scanlistener;
		}

		@Override
		public int sdScan(List<String> path) throws RemoteException
		{
			AVLsdScan(path);
			return 0;
		}

		@Override
		public int fsatScan() throws RemoteException
		{
			AVLfastScan();
			return 0;
		}

		@Override
		public int deepScan() throws RemoteException
		{
			AVLdeepScan();
			return 0;
		}
	};

	@Override
	public IBinder onBind(Intent intent)
	{
		return mIBinder;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The engine runs each scan on its own thread and reports to the listener set last.
		final AVLEngine engine = new AVLEngine(this);
		mHandler = new Handler(new Handler.Callback()
		{
			@Override
			public boolean handleMessage(Message msg)
			{
				switch (msg.what) {
					case AVL_FASTSCAN: engine.scanApps(mIScanListener, false); break;
					case AVL_DEEPSCAN: engine.scanApps(mIScanListener, true); break;
					case AVL_SDSCAN: engine.scanPaths(mIScanListener, (List<String>) msg.obj); break;
					case AVL_STOPSCAN: engine.stop(); break;
				}
				return true;
			}
		});
	}

	private void AVLfastScan()
	{
		mHandler.sendEmptyMessage(AVL_FASTSCAN);
	}
	
	private void AVLdeepScan() {
		mHandler.sendEmptyMessage(AVL_DEEPSCAN);
	}
	
	private void AVLsdScan(List<String> path)
	{
		Message msg = mHandler.obtainMessage();
		msg.obj = path;
		msg.what = AVL_SDSCAN;
		mHandler.sendMessage(msg);
	}

	private void AVLstopScan(boolean exited)
	{
		Message msg = mHandler.obtainMessage();
		// exited is boxed to a Boolean to fit in msg.obj.
		msg.obj = exited;
		msg.what = AVL_STOPSCAN;
		mHandler.sendMessage(msg);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		AVLLog.LOGD("onStartCommand");
		return super.onStartCommand(intent,Service.START_STICKY, startId);
	}
}
