package mobi.dallario;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.text.format.Time;
import android.util.Base64;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.entities.MessageEntity;
import mobi.dallario.enums.MsgType;
import mobi.dallario.enums.Settings;
import mobi.dallario.outgoing.OutgoingMsgProcessor;
import mobi.dallario.test.HttpDownloadTest;
import mobi.dallario.test.HttpUploadTest;
import mobi.dallario.test.PingTest;

/**
 * Background service that, when shouldCaptureSpeedData allows, runs ping, download and upload
 * tests one after another, reports the results through OutgoingMsgProcessor and a local JSON
 * record, then stops itself.
 */
public class SpeedService extends Service {

    private static final String TAG = SpeedService.class.getSimpleName();
    GetSpeedTestHostsHandler getSpeedTestHostsHandler = null;
    /**
     * Hosts whose value field 5 is in this set are skipped in the nearest-host search. This class
     * never adds to it.
     */
    HashSet<String> tempBlackList = new HashSet<>();
    ArrayList<String> outgoingMsg = new ArrayList<>();
    /**
     * Keyed by host index. mapKey gives the upload URL and mapValue the host fields: 0 latitude, 1
     * longitude, 5 blacklist key, 6 download URL. The search loop assumes keys run from 0 to
     * size-1.
     */
    HashMap<Integer, String> mapKey = new HashMap<Integer, String>();
    HashMap<Integer, List<String>> mapValue = new HashMap<Integer, List<String>>();
    double selfLat, selfLon;
    /**
     * tmp is the shortest distance found so far, in metres, and only shrinks. tmp, dist and
     * findServerIndex are not reset between runs of the same instance.
     */
    double tmp = 19349458, dist = 0;
    int findServerIndex = 0;
    double avgDwnld, minDwnld, maxDwnld;
    double avgUpload, minUpload, maxUpload;
    double InstantPingRtt;
    double avgPingRate, minPing, maxPing, pingJitter;
    double instant_uploadRate, finaluploadRate;
    double instant_downloadRate, finalDownloadRate;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * This is 7,200,000 ms. It is both the timer period and the minimum gap between runs in
     * shouldCaptureSpeedData.
     */
    public static final int notify = 1000 * 60 * 120;  //interval between two speed tests (120 minutes)
    private Handler mHandler = new Handler();   //posts the speed test start onto the main thread
    private Timer mTimer = null;    //timer handling
    /**
     * -1 means there is no stored or readable last run time.
     */
    private long lastRunningTime = -1;
    private String msg = "";

    @Override
	public void onCreate() {
		super.onCreate();
		Logger.d(TAG, "onCreate");
            try {
                // Foreground setup happens only on API 26 and above. An exception there is printed
                // and onCreate carries on.
                if (Build.VERSION.SDK_INT >= 26){
                    ContextCommons.startMyOwnForeground(SpeedService.this);
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            if(shouldCaptureSpeedData()) {
                String im_sTimeA = SelectQueries.getSetting(SpeedService.this, Settings.INSTALL_TIME);
                // A non-empty INSTALL_TIME must hold epoch milliseconds as decimal text, because
                // parseLong here is not guarded. An empty value starts the test without the
                // one-hour wait.
                if(!"".equalsIgnoreCase(im_sTimeA)) {
                    long im_sTimeL = Long.parseLong(im_sTimeA);
                    if (is1HourCompleted(im_sTimeL, System.currentTimeMillis())) {
                        try {
                            Log.d(TAG, "starting speed test");

                            Logger.d(TAG, "starting speed test");
                            getSpeedTestHostsHandler = new GetSpeedTestHostsHandler();
                            getSpeedTestHostsHandler.start();

                            this.mapKey = getSpeedTestHostsHandler.getMapKey();
                            Log.d(TAG, String.valueOf(this.mapKey.size()));
                            this.mapValue = getSpeedTestHostsHandler.getMapValue();
                            this.selfLat = getSpeedTestHostsHandler.getSelfLat();
                            this.selfLon = getSpeedTestHostsHandler.getSelfLon();
                            try {
                                // Blocks the main thread for 10 s, so the first test run starts no
                                // earlier than 10 s after the host handler thread was started.
                                SystemClock.sleep(10000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (mTimer != null) {
                                mTimer.cancel();
                            } else {
                                mTimer = new Timer();
                            }
                            // Delay 0 makes the first run fire as soon as it is scheduled, then
                            // again every notify ms.
                            Log.e(SpeedService.class.getSimpleName(), "inside SpeedService oncreate Method time set to " + String.valueOf(notify / (60 * 1000)) + " Minutes");
                            // recreate new
                            mTimer.scheduleAtFixedRate(new RunSpeedApplication(), 0, notify);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }else{
                    // Same start sequence as above, used when no install time is stored.
                    try {
                        Log.d(TAG, "starting speed test");

                        Logger.d(TAG, "starting speed test");
                        getSpeedTestHostsHandler = new GetSpeedTestHostsHandler();
                        getSpeedTestHostsHandler.start();

                        this.mapKey = getSpeedTestHostsHandler.getMapKey();
                        Log.d(TAG, String.valueOf(this.mapKey.size()));
                        this.mapValue = getSpeedTestHostsHandler.getMapValue();
                        this.selfLat = getSpeedTestHostsHandler.getSelfLat();
                        this.selfLon = getSpeedTestHostsHandler.getSelfLon();
                        try {
                            SystemClock.sleep(10000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (mTimer != null) {
                            mTimer.cancel();
                        } else {
                            mTimer = new Timer();
                        }
                        Log.e(SpeedService.class.getSimpleName(), "inside SpeedService oncreate Method time set to " + String.valueOf(notify / (60 * 1000)) + " Minutes");
                        // recreate new
                        mTimer.scheduleAtFixedRate(new RunSpeedApplication(), 0, notify);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }else{
                stopService();
            }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Logger.d(TAG, "onStartCommand");
		return START_STICKY;
	}

    /**
     * Only the time of day is compared, because parsing "HH:mm:ss" gives the same date for all
     * three values. Both ends are exclusive, so exactly 10:00:00 or 22:00:00 returns false.
     * Example: with the last run at 12:00, a check at 13:59 is 119 min later and returns false; at
     * 14:00 it returns true. When the result is true, the current time is saved as the last run
     * before any test runs.
     */
    private boolean shouldCaptureSpeedData() {
        Logger.d(TAG, "shouldCaptureSpeedData");
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        String currentTime = format.format(Calendar.getInstance().getTime());
        Date date;
        Calendar calendarCurrent = null;
        Calendar calendarMorning = null;
        Calendar calendarEvening = null;
        try {
            date = format.parse(currentTime);
            calendarCurrent = Calendar.getInstance();
            calendarCurrent.setTime(date);

            date = format.parse("10:00:00");
            calendarMorning = Calendar.getInstance();
            calendarMorning.setTime(date);

            date = format.parse("22:00:00");
            calendarEvening = Calendar.getInstance();
            calendarEvening.setTime(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // A missing, empty or non-numeric setting becomes -1 and counts as never run.
            lastRunningTime = Long.parseLong(SelectQueries.getSetting(this, Settings.SPEED_LAST_RUN_TIME));
        } catch (Exception e) {
            Logger.e(TAG, e);
            lastRunningTime = -1;
        }

        Logger.d(TAG, "calendarMorning=" + calendarMorning.getTime());
        Logger.d(TAG, "calendarEvening=" + calendarEvening.getTime());
        Logger.d(TAG, "calendarCurrent=" + calendarCurrent.getTime());
        Logger.d(TAG, "lastRunningTime=" + lastRunningTime);
        Logger.d(TAG, "difference=" + (((System.currentTimeMillis() - lastRunningTime) / 1000) / 60) + " min");
        boolean shouldCaptureSpeedData = false;

        if (calendarCurrent.getTime().after(calendarMorning.getTime()) && calendarCurrent.getTime().before(calendarEvening.getTime())) {
            if (lastRunningTime == -1) {
                lastRunningTime = System.currentTimeMillis();
                shouldCaptureSpeedData = true;
            } else if (Math.abs(System.currentTimeMillis() - lastRunningTime) >= notify) {
                lastRunningTime = System.currentTimeMillis();
                shouldCaptureSpeedData = true;
            } else {
                shouldCaptureSpeedData = false;
            }
        }

        // The value is written back on every call, including when it is unchanged or -1.
        try {
            InsertQueries.setSetting(this, Settings.SPEED_LAST_RUN_TIME, lastRunningTime);
        } catch (Exception e) {
            Logger.e(TAG, e);
        }

        Logger.d(TAG, "shouldCaptureSpeedData=" + shouldCaptureSpeedData);
        return shouldCaptureSpeedData;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Resources of this service follow the language from Commons.getLang.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, Commons.getLang(newBase)));
    }

    /**
     * stopSelf plus cancelling the timer ends future scheduled runs. A speedAsyn already running
     * is not interrupted here.
     */
    private void stopService() {
        try {
            Logger.d(TAG, "inside SpeedService onDestroy Method");
            stopSelf();
            if (mTimer != null) {
                mTimer.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true once at least 3,600,000 ms separate the two times. Example: install 1,000,000
     * and now 4,600,000 give 3,600,000, so true. A running time before the install time gives
     * false.
     */
    Boolean is1HourCompleted(long imServiceInstallTime, long imServiceRunningTime) {
        Boolean im_mFlag = false;
        if(imServiceRunningTime - imServiceInstallTime < 3600000){
            try {
                return false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            return true;
        }
        return im_mFlag;
    }

    /**
     * Runs on the Timer thread. The AsyncTask is posted to mHandler because execute must be called
     * on the main thread, where mHandler was created along with the service.
     */
    class RunSpeedApplication extends TimerTask {
        @Override
        public void run() {
            //start the test from the main thread; the AsyncTask runs it in the background
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    speedAsyn jsonAsync = new speedAsyn();
                    jsonAsync.execute();
                }
            });
        }
    }

    class speedAsyn extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Logger.d(TAG, "inside doInBackground");
                // The host list as it stands now: a reply that came after onCreate's wait counts too.
                mapKey = getSpeedTestHostsHandler.getMapKey();
                mapValue = getSpeedTestHostsHandler.getMapValue();
                selfLat = getSpeedTestHostsHandler.getSelfLat();
                selfLon = getSpeedTestHostsHandler.getSelfLon();

                // Nearest-host search using Location.distanceTo, in metres. A missing index or
                // non-numeric coordinates throw inside the per-host try, and that host is skipped.
                if (mapKey.size() > 0) {
                    for (int i = 0; i < mapKey.keySet().size(); i++) {
                        try {
                            // If either collection is null, the blacklist check is skipped and the
                            // host is measured.
                            if (tempBlackList == null || mapValue == null || !tempBlackList.contains(mapValue.get(i).get(5))) {
                                Location crd1 = new Location("Source");
                                crd1.setLatitude(selfLat);
                                crd1.setLongitude(selfLon);
                                List<String> hmap = mapValue.get(i);
                                Location crd2 = new Location("Dest");
                                crd2.setLatitude(Double.parseDouble(hmap.get(0)));
                                crd2.setLongitude(Double.parseDouble(hmap.get(1)));
                                double distanceLat = crd1.distanceTo(crd2);
                                if (tmp > distanceLat) {
                                    tmp = distanceLat;
                                    dist = distanceLat;
                                    findServerIndex = i;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // With no hosts, or none usable, index 0 is used. A null entry makes the read of
                // field 6 below fail, and the default addresses stay.
                List<String> hmapMain = mapValue.get(findServerIndex);

                // distance to the nearest server
                double found = dist;

                try {
                    List<Double> pingRates = new ArrayList<Double>();
                    List<Double> downloadRates = new ArrayList<Double>();
                    List<Double> uploadRates = new ArrayList<Double>();
                    boolean pingTestStarted = false;
                    boolean pingTestFinished = false;
                    boolean downloadTestStarted = false;
                    boolean downloadTestFinished = false;
                    boolean uploadTestStarted = false;
                    boolean uploadTestFinished = false;
                    String uploadAddr = "http://speedtest.oppinord.no:8080/speedtest/upload.php";
                    String dwnloadAdd = Constants.serverUrl() + "/speedtest";

                    try {
                        uploadAddr = mapKey.get(findServerIndex);
                        dwnloadAdd = hmapMain.get(6).replace(":8080", "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        uploadAddr = uploadAddr.replace(uploadAddr.split("/")[uploadAddr.split("/").length - 1], "");
                        uploadAddr = Constants.serverUrl() + "/speedtest/upload.php";
                        Log.d(TAG, "uploadAddr=" + uploadAddr);

                        dwnloadAdd = Constants.serverUrl() + "/speedtest/";
                        Log.d(TAG, "dwnldAddress=" + dwnloadAdd);

                        String pingAddr = android.net.Uri.parse(Constants.serverUrl()).getHost();
                        Log.d(TAG, "ping:" + pingAddr);
                        PingTest pingTest = new PingTest(pingAddr, 6);
                        HttpDownloadTest downloadTest = new HttpDownloadTest(dwnloadAdd);
                        HttpUploadTest uploadTest = new HttpUploadTest(uploadAddr);


                        // Ping runs first, then download, then upload, each starting only after
                        // the previous one reports finished. The finished flags are set at the end
                        // of each pass, so each test starts, and its results are read, one 100 ms
                        // pass later. The loop exits only when all three have finished or an
                        // exception leaves it.
                        while (true) {
                            if (!pingTestStarted) {
                                pingTest.start();
                                pingTestStarted = true;
                            }
                            if (pingTestFinished && !downloadTestStarted) {
                                downloadTest.start();
                                downloadTestStarted = true;
                            }
                            if (pingTestFinished && downloadTestFinished && !uploadTestStarted) {
                                uploadTest.start();
                                uploadTestStarted = true;
                            }
                            if (!pingTestFinished) {
                                pingRates.add(pingTest.getInstantRtt());
                                InstantPingRtt = pingTest.getInstantRtt();
                            } else {
                                // An average of 0 is treated as a failed ping. The result fields
                                // then keep their earlier values, which are 0.0 on a fresh
                                // instance.
                                if (pingTest.getAvgRtt() != 0.0) {
                                    avgPingRate = pingTest.getAvgRtt();
                                    minPing = pingTest.getDblMinimumPingRate();
                                    maxPing = pingTest.getDblMaximumPingRate();
                                    pingJitter = pingTest.getJitter();
                                } else {
                                    Logger.d(TAG, "Ping error. getAvgRtt()=0");
                                }
                            }
                            if (pingTestFinished) {
                                if (!downloadTestFinished) {
                                    downloadRates.add(downloadTest.getInstantDownloadRate());
                                    instant_downloadRate = downloadTest.getInstantDownloadRate();
                                } else {
                                    if (downloadTest.getFinalDownloadRate() != 0.0) {
                                        finalDownloadRate = downloadTest.getFinalDownloadRate();
                                        avgDwnld = downloadTest.getFinalDownloadRate();
                                        minDwnld = downloadTest.dblMinimumDownloadRate;
                                        maxDwnld = downloadTest.dblMaximumDownloadRate;
                                    } else {
                                        Logger.d(TAG, "Download error. getFinalDownloadRate()=0");
                                    }
                                }
                            }
                            if (downloadTestFinished) {
                                if (!uploadTestFinished) {
                                    uploadRates.add(uploadTest.getInstantUploadRate());
                                    instant_uploadRate = uploadTest.getInstantUploadRate();
                                } else {
                                    if (uploadTest.getFinalUploadRate() != 0.0) {
                                        finaluploadRate = uploadTest.getFinalUploadRate();
                                        Log.d(TAG, "getFinalUploadRate()" + String.valueOf(finaluploadRate));
                                        avgUpload = uploadTest.getFinalUploadRate();
                                        minUpload = uploadTest.dblMinimumUploadRate;
                                        maxUpload = uploadTest.dblMaximumUploadRate;
                                    } else {
                                        Logger.d(TAG, "Upload error. getFinalUploadRate()=0");
                                    }
                                }
                            }

                            // uploadTest.isFinished() is checked directly, so this can pass before
                            // uploadTestFinished is set. For that reason the upload figures below
                            // are read from uploadTest itself rather than from the fields.
                            if (pingTestFinished && downloadTestFinished && uploadTest.isFinished()) {
                                try {
                                    SelectQueries.getLatestLDRMsg(SpeedService.this);
                                    msg = SelectQueries.getLatestLDRMsg(SpeedService.this);
                                    // The ""+ turns a null message into the text "null". NO_WRAP
                                    // keeps the Base64 output on one line.
                                    msg = Base64.encodeToString(("" + msg).getBytes(), Base64.NO_WRAP);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                String emailID = SelectQueries.getSetting(SpeedService.this, Settings.EMAIL_ID);
                                // Field order is the message layout: latitude, longitude,
                                // distance, ping min, max, average, jitter, upload min, max,
                                // final, download min, max, average, host name, speed type,
                                // encoded message. outgoingMsg is never cleared, so a second run
                                // in the same instance appends after the first.
                                outgoingMsg.add(String.valueOf(selfLat));
                                outgoingMsg.add(String.valueOf(selfLon));
                                outgoingMsg.add(String.valueOf(found));

                                outgoingMsg.add(String.valueOf(minPing));
                                outgoingMsg.add(String.valueOf(maxPing));
                                outgoingMsg.add(String.valueOf(avgPingRate));
                                outgoingMsg.add(String.valueOf(pingJitter));

                                // Upload min and max are rounded to 2 decimals here. The final
                                // upload rate is rounded only in jsonDetails.
                                outgoingMsg.add(String.valueOf(Commons.round(uploadTest.dblMinimumUploadRate, 2)));
                                outgoingMsg.add(String.valueOf(Commons.round(uploadTest.dblMaximumUploadRate, 2)));
                                outgoingMsg.add(String.valueOf(uploadTest.getFinalUploadRate()));

                                outgoingMsg.add(String.valueOf(minDwnld));
                                outgoingMsg.add(String.valueOf(maxDwnld));
                                outgoingMsg.add(String.valueOf(avgDwnld));

                                String DWNLD_ADDRESS = android.net.Uri.parse(Constants.serverUrl()).getHost();
                                outgoingMsg.add(DWNLD_ADDRESS);
                                String speedType = "1";
                                outgoingMsg.add(speedType);
                                outgoingMsg.add(String.valueOf(msg));

                                Time today = new Time(Time.getCurrentTimezone());
                                today.setToNow();
                                int year = today.year;
                                int month = today.month;

                                Date cal = Calendar.getInstance().getTime();
                                Log.d(TAG, "Current time => " + cal);

                                SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
                                String formattedDate = df.format(cal);

                                Calendar time = Calendar.getInstance(TimeZone.getDefault());
                                int year1 = time.get(Calendar.YEAR);
                                // Calendar.MONTH is zero-based, so March gives 2 and is stored as
                                // "3".
                                int month1 = time.get(Calendar.MONTH) + 1;
                                int day = time.get(Calendar.DAY_OF_MONTH);
                                int minute = time.get(Calendar.MINUTE);
                                // Epoch milliseconds fit exactly in a double, which holds integers
                                // exactly up to 2^53.
                                double uniqueId = System.currentTimeMillis();
                                SpeedJsonDetails jsonDetails = new SpeedJsonDetails();
                                jsonDetails.strMonth = String.valueOf(month1);
                                jsonDetails.strDate = formattedDate;
                                jsonDetails.selfLat = selfLat;
                                jsonDetails.selfLon = selfLon;
                                jsonDetails.distance = found;
                                jsonDetails.avgPingRate = avgPingRate;
                                jsonDetails.InstantPingRtt = InstantPingRtt;
                                jsonDetails.instant_uploadRate = instant_uploadRate;
                                jsonDetails.finaluploadRate = Commons.round(uploadTest.getFinalUploadRate(), 2);
                                jsonDetails.instant_downloadRate = instant_downloadRate;
                                jsonDetails.finalDownloadRate = finalDownloadRate;
                                jsonDetails.time = uniqueId;

                                ContextCommons.CreateOrEditJsonForSpeed(SpeedService.this.getBaseContext(), jsonDetails);

                                MessageEntity messageEntity = new MessageEntity();
                                messageEntity.type = MsgType.NETWORK_SPEED;

                                messageEntity.content = outgoingMsg;
                                messageEntity.userId = emailID;

                                OutgoingMsgProcessor.processOutgoingMessage(SpeedService.this, messageEntity);
                                // One message is sent per run, and the loop ends here.
                                break;
                            }

                            if (pingTest.isFinished()) {
                                pingTestFinished = true;
                            }
                            if (downloadTest.isFinished()) {
                                downloadTestFinished = true;
                            }
                            if (uploadTest.isFinished()) {
                                uploadTestFinished = true;
                            }
                            // The poll interval is 100 ms in every state. An interrupt is ignored
                            // and polling continues.
                            if (pingTestStarted && !pingTestFinished) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                }
                            } else try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.e(TAG, e);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.e(TAG, e);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Logger.d(TAG, "exitting doInBg()");
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                stopService();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
