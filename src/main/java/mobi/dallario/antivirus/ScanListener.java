package mobi.dallario.antivirus;

import android.content.pm.IScanListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

/**
 * Binder callback that reposts each scan event as a message on mHandler, so the handler's owner
 * gets events on its own looper thread, not a binder thread.
 */
public class ScanListener extends IScanListener.Stub implements Handler.Callback
{
	private static final String TAG = "ScanListener";
	/**
	 * Message "what" codes that receivers switch on; keep them distinct.
	 */
	static final int SCANSTART = 0x00;
	static final int SCANCOUNT = 0x01;
	static final int SCANSINGLEING = 0x02;
	static final int SCANSINGLEEND = 0x03;
	static final int SCANSTOP = 0x04;
	static final int SCANFINISHED = 0x05;
	static final int SCANCRASH = 0x06;

	Handler mHandler;

	@Override
	public void ScanStart() throws RemoteException
	{
		mHandler.sendEmptyMessage(SCANSTART);
	}

	@Override
	public void ScanCount(int count) throws RemoteException
	{
		Message msg = mHandler.obtainMessage();
		msg.arg1 = count;
		msg.what = SCANCOUNT;
		mHandler.sendMessage(msg);
	}

	@Override
	public void ScanSingleIng(String filename, String sampleName, String path)
			throws RemoteException
	{
		Message msg = mHandler.obtainMessage();
		// The receiving side reads these keys: appname, pkgname, path.
		Bundle data = new Bundle();
		data.putString("appname", filename);
		data.putString("pkgname", sampleName);
		data.putString("path", path);
		msg.setData(data);
		msg.what = SCANSINGLEING;
		mHandler.sendMessage(msg);
	}

	@Override
	public void ScanSingleEnd(int status, String filename, String sampleName,
			String path) throws RemoteException
	{
		Message msg = mHandler.obtainMessage();
		Bundle data = new Bundle();
		// The keys differ from the parameter names: filename is stored under "virusname" and path
		// under "samplename".
		data.putInt("result", status);
		data.putString("virusname", filename);
		data.putString("pkgname", sampleName);
		data.putString("samplename", path);
		msg.setData(data);
		msg.what = SCANSINGLEEND;
		mHandler.sendMessage(msg);
	}

	@Override
	public void ScanStop() throws RemoteException
	{
		mHandler.sendEmptyMessage(SCANSTOP);
	}

	@Override
	public void ScanFinished() throws RemoteException
	{
		mHandler.sendEmptyMessage(SCANFINISHED);
	}

	@Override
	public void onCrash() throws RemoteException
	{
		mHandler.sendEmptyMessage(SCANCRASH);
	}

	/**
	 * Returning false lets the Handler go on to its own handleMessage.
	 */
	@Override
	public boolean handleMessage(Message msg)
	{
		return false;
	}
}
