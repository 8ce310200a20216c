/*
 * Runs the main dashboard screen. It fills the location, cleanup, scan and backup rows from stored
 * settings, draws the last captured position on a map, and wires a slide-in menu, a radial
 * sub-button menu and an SoS button to other screens and services. onCreate binds views, builds
 * both menus and runs one-time setup steps guarded by settings flags. onResume refreshes the
 * status rows and compares the installed version with stored minimum and latest codes. A broadcast
 * receiver, registered in onResume and unregistered in onPause, repaints the location rows when a
 * capture is announced, and getMap and drawCircle share the marker and circle fields so each
 * redraw replaces the last.
 */
package mobi.dallario;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.boommenu.BoomMenuButton;
import com.boommenu.Types.BoomType;
import com.boommenu.Types.ButtonType;
import com.boommenu.Types.PlaceType;
import com.boommenu.Util;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.LoginEvent;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.notifications.NotificationsManager;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.network.impl.ZendeskConfig;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.db.queries.UpdateQueries;
import mobi.dallario.entities.MessageEntity;
import mobi.dallario.enums.Deeplinks;
import mobi.dallario.enums.MsgType;
import mobi.dallario.enums.Settings;
import mobi.dallario.enums.Status;
import mobi.dallario.incoming.IIncomingMsgAction;
import mobi.dallario.incoming.IncomingMsgActionFactory;
import mobi.dallario.incoming.IncomingMsgProcessor;
import mobi.dallario.library.animation.GuillotineAnimation;
import mobi.dallario.library.interfaces.GuillotineListener;
import mobi.dallario.login.ActivityForgot;
import mobi.dallario.login.DeviceAdminPermissionActivity;
import mobi.dallario.login.DeviceInfoTask;

import org.json.JSONObject;

/**
 * View references are kept as fields so onCreate, onResume, the broadcast receiver and the map
 * helpers all update the same widgets. The lat, lon, acc and locDt strings start as a single space
 * and are overwritten from the stored capture before any map call uses them.
 */
public class CustomDashboardActivity extends AppCompatActivity {

    /**
     * Log tag used by every Log.d call in the class, including the inner task and anonymous
     * listeners.
     */
    private static final String TAG = "CustomDashboardActivity";
    /**
     * Passed to the guillotine menu builder as its start delay.
     */
    private static final long RIPPLE_DURATION = 200;

    /**
     * The form id new tickets are bound to.
     */
    private static final long TICKET_FORM_ID = 62599;
    /**
     * Icons for the six radial sub-buttons, paired by index with subButtonTexts in
     * onWindowFocusChanged. Both arrays must keep the same length and order, because index 0 to 5
     * also selects the branch in the sub-button click listener.
     */
    private static int[] drawablesResource = new int[]{
            R.drawable.shield_small,
            R.drawable.xfit_small,
            R.drawable.backup_small,
            R.drawable.group,
            R.drawable.reset_password,
            R.drawable.migroup_small
    };
    /**
     * Container that the inflated guillotine menu is added to in onCreate, so the menu overlays
     * the dashboard content.
     */
    @BindView(R.id.root)
    FrameLayout root;
    /**
     * Bound by ButterKnife; onCreate also declares a local toolbar of the same name, and that
     * local one is what the action bar and menu animation receive.
     */
    @BindView(R.id.tool)
    Toolbar toolbar;

    View view;
    /**
     * Hamburger view that the guillotine builder uses as the opening trigger for the slide-in
     * menu.
     */
    @BindView(R.id.content_hamburger)
    View contentHamburger;
    /**
     * Set on the first window-focus change, so the radial menu is initialised only once per
     * activity instance even though focus changes many times.
     */
    private boolean init;
    /**
     * Map handle read by getMap, drawCircle and moveToCurrentLocation; the first two do nothing
     * while it is null.
     */
    GoogleMap miMap;
    /**
     * Kept so getMap can remove the previous marker before adding a new one, leaving at most one
     * position marker on the map.
     */
    private Marker marker;
    /**
     * Kept so drawCircle can remove the previous accuracy circle before drawing the next.
     */
    private Circle previousCircle;
    private Tracker mTracker;
    private UsageStatsManager mUsageStatsManager;
    /**
     * Status rows filled in onResume and by the receiver; several also get click listeners that
     * open the related feature screen.
     */
    TextView loc_dt, details, reg_name, miBkupdate, miAlerts, time_diff, device_name, xfit_dt, xfit_cache, xFitStatus, miBkupStatus, mivac_dt,
            mivac_scan, range, device_status_safe, device_status_risk;
    ImageView indicating_img;
    NestedScrollView scv;
    /**
     * Parsed from the stored location capture and the dashboard header; the single-space defaults
     * are replaced before they are displayed or parsed.
     */
    String lat = " ", lon = " ", acc = " ", locDt = " ", xfit_end = " ", cache_cleaned = " ", mivac_end = " ", scanned_count = " ";
    /**
     * Number of risks from the last miVac run; any value above zero shows the "risk" label instead
     * of the "safe" one.
     */
    int riskCount = 0;
    IIncomingMsgAction action = null;
    boolean isOpen = false;
    /**
     * Base context captured in onCreate and later passed to Analytics.analyticsData and
     * Commons.getWSErrors.
     */
    Context context;
    /**
     * Installed version code; it stays 0 if the package lookup fails, in which case any stored
     * minimum code above 0 triggers the forced-update dialog in onResume.
     */
    int versionCode;
    View customMenu;
    /**
     * Created in onCreate but registered only in onResume and unregistered in onPause, so location
     * updates are received only while the screen is in the foreground.
     */
    private BroadcastReceiver receiver;
    IntentFilter filter;
    String possibleEmail;
    /**
     * Button and sub-text labels copied from the server response in NewStartTask.doInBackground.
     */
    String btn1, btn2, btn3, subtxt1, subtxt2, subtxt3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_dashboard);

        // Stored for helpers that take a plain Context rather than the activity.
        context = getBaseContext();
        // Must run after setContentView so the @BindView fields can be found in the inflated
        // layout.
        ButterKnife.bind(this);
        // Lets the notifications library show its card when the activity was opened from one of
        // its notifications; onNewIntent repeats this for later launches.
        NotificationsManager.presentCardFromNotification(CustomDashboardActivity.this);
        Intent fIntent = getIntent();
        // A "push" bundle in the launch intent marks an open from a push notification, which is
        // then logged together with the intent's action.
        Bundle pumpDataBundle = fIntent.getBundleExtra("push");
        if (pumpDataBundle != null) {
            AppEventsLogger.newLogger(this).logPushNotificationOpen(pumpDataBundle,
                    fIntent.getAction());
        }
        // Records the screen view, using the stored device id as the content id.
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName(CustomDashboardActivity.class.getSimpleName())
                .putContentType("First Screen")
                .putContentId(SelectQueries.getSetting(CustomDashboardActivity.this, Settings.DEVICE_ID)));

        // Re-reads the stored location capture whenever the TEST action is broadcast and repaints
        // the whereabouts rows and the map. Any parsing or view failure is caught and printed, so
        // a malformed capture leaves the previous display in place.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String loc_captured = SelectQueries.getSetting(CustomDashboardActivity.this, Settings.LDR_CAPTURED);
                    // The capture is one comma-separated record; fields 11, 12, 13 and 17 hold
                    // latitude, longitude, accuracy and capture time, so the record needs at least
                    // 18 fields or the index lookup throws into the outer catch.
                    ArrayList<String> locDetails = new ArrayList<String>(Arrays.asList(loc_captured.split(",")));
                    Log.d(TAG, "locDetails :" + locDetails);
                    // A latitude of "NA" means the capture has no fix, and the rows are left
                    // unchanged.
                    if (!"NA".equals(locDetails.get(11)) && !"".equals(locDetails)) {
                        lat = locDetails.get(11);
                        lon = locDetails.get(12);
                        acc = locDetails.get(13);
                        locDt = locDetails.get(17);
                        Log.d(TAG, "lat :" + lat + " lon: " + lon + " acc :" + acc + " locdt :" + locDt);
                        findViewById(R.id.accu).setVisibility(View.VISIBLE);
                        loc_dt.setVisibility(View.VISIBLE);
                        // Accuracy is rounded to whole metres for display; for example "12.6"
                        // becomes "13 mtr". An "NA" accuracy leaves the previous text.
                        if (!acc.equals("NA"))
                            range.setText(Math.round(Double.parseDouble(acc)) + " mtr");
                        try {
                            details.setText(R.string.dash_whereabouts);
                            loc_dt.setText(Commons.getLocDateNTime(locDt));
                            getLocationTimeDiff(locDt);
                            // Redraws the marker and accuracy circle; this only has an effect once
                            // miMap has been set.
                            getMap(lat, lon, acc, locDt);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d(TAG, "error" + e);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Only broadcasts with exactly this action reach the receiver once onResume registers it.
        filter = new IntentFilter("mobi.dallario.intent.action.TEST");

        final Toolbar toolbar = (Toolbar) findViewById(R.id.tool);
        // The local toolbar becomes the action bar and is later passed to the guillotine
        // animation.
        setSupportActionBar(toolbar);

        scv = (NestedScrollView) findViewById(R.id.nst);
        try {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.fragment_map);
            // Any failure finding the map fragment or registering the callback is caught and
            // printed, and the screen continues without it.
            mapFragment.getMapAsync((OnMapReadyCallback) this);
        } catch (Exception e) {
            e.printStackTrace();

        }

        device_status_safe = (TextView) findViewById(R.id.device_status_safe);
        device_status_risk = (TextView) findViewById(R.id.device_status_risk);
        xfit_dt = (TextView) findViewById(R.id.xfit_dt);
        xfit_cache = (TextView) findViewById(R.id.cleaned_data);
        mivac_dt = (TextView) findViewById(R.id.mivac_dt);
        xFitStatus = (TextView) findViewById(R.id.xfit_status);
        miBkupStatus = (TextView) findViewById(R.id.mibkup_status);
        miBkupdate = (TextView) findViewById(R.id.mibkup_dt);
        miAlerts = (TextView) findViewById(R.id.mialert_status);
        loc_dt = (TextView) findViewById(R.id.loc_dat);
        device_name = (TextView) findViewById(R.id.device_name);
        reg_name = (TextView) findViewById(R.id.reg_name);

        range = (TextView) findViewById(R.id.range);
        time_diff = (TextView) findViewById(R.id.time_diff);
        indicating_img = (ImageView) findViewById(R.id.indicating_img);
        details = (TextView) findViewById(R.id.details);

        Map<String, String> mmap = new HashMap<String, String>();
        // Cached in a field because the Subscription menu item later starts NewStartTask with this
        // value.
        emailString = SelectQueries.getSetting(CustomDashboardActivity.this, Settings.EMAIL_ID);
        mmap.put("Device Id", SelectQueries.getSetting(CustomDashboardActivity.this, Settings.DEVICE_ID));
        mmap.put("Email", SelectQueries.getSetting(CustomDashboardActivity.this, Settings.EMAIL_ID));

        view = findViewById(R.id.main_content);
        // The map height depends on other views' measured heights, which are only known after
        // layout, so a one-shot global layout listener does the final sizing.
        ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed first so the sizing runs once and setting the height does not
                    // trigger the listener again in a loop.
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int actionBarHt = view.findViewById(R.id.collapsing_toolbar).getHeight();
                    int whereAboutsHt = view.findViewById(R.id.loc_dat).getHeight();
                    int bottomHeaderHt = view.findViewById(R.id.di).getHeight();
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    int height = displayMetrics.heightPixels;//resolution height
                    float dp = getResources().getDisplayMetrics().density;
                    // The map takes the screen height left after the collapsing toolbar, the
                    // location date row and the bottom header. For example, 1920 - 400 - 60 - 200
                    // gives 1260 px.
                    int mapHt = height - actionBarHt - whereAboutsHt - bottomHeaderHt;
                    Log.d(TAG, "height=" + height + "; actionBarHt=" + actionBarHt + "; bottomHeaderHt=" + bottomHeaderHt + "; whereAboutsHt=" + whereAboutsHt + "; mapHt=" + mapHt);
                    LinearLayout custom_map = (LinearLayout) findViewById(R.id.mapg);
                    custom_map.getLayoutParams().height = mapHt;
                }
            });
        }

        // Provisional sizing before layout: the screen height minus 300 dp, converted to pixels
        // with +0.5 rounding. At density 3.0 that is 1920 - 900 = 1020 px.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;//resolution height
        float dp = getResources().getDisplayMetrics().density;
        int mapHt = height - (int)(dp * 300.0f + 0.5f);
        LinearLayout custom_map = (LinearLayout) findViewById(R.id.mapg);
        custom_map.getLayoutParams().height = mapHt;
        // This fixed 700 px is the height the map keeps until the global layout listener replaces
        // it.
        custom_map.getLayoutParams().height = 700;


        // SoS button. It acts only when the "SS" feature is available and the user has not
        // switched SoS off; otherwise a tap does nothing.
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab1);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String sosSettings = SelectQueries.getSetting(CustomDashboardActivity.this, Settings.SOS_SETTINGS);
                // Any SOS_USER_ENABLE value other than the exact string "false", including empty,
                // counts as enabled.
                if(Feature.isFeatureAvailable("SS", CustomDashboardActivity.this) && !"false".equals(SelectQueries.getSetting(CustomDashboardActivity.this, Settings.SOS_USER_ENABLE))){
                    // A non-empty SoS setting that lacks "2" blocks triggering and asks the user
                    // to change it. An empty setting, or one containing "2", goes on to the
                    // confirmation dialog.
                    if(!sosSettings.contains("2") && !sosSettings.equals("")){
                        Toast.makeText(CustomDashboardActivity.this,"Please change the SoS settings to proceed", Toast.LENGTH_LONG).show();

                    }
                    else{
                        new AlertDialog.Builder(CustomDashboardActivity.this)
                                .setMessage("Do you wish to trigger SoS?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, int which) {
                                        // Vibrates for 2000 ms as tactile confirmation that SoS
                                        // was triggered.
                                        final Vibrator vv = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                        vv.vibrate(2000);
                                        // NEW_TASK together with CLEAR_TASK starts this activity
                                        // as the only one in a fresh task.
                                        Intent intent1 = new Intent(CustomDashboardActivity.this, CameraDummyActivity.class);
                                        intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent1);

                                        //fetch location saved in captured list
                                        Intent intent2 = new Intent(CustomDashboardActivity.this, LDRService.class);
                                        // These extras tell the location service to run a distress
                                        // capture and record that it came from the dashboard
                                        // button.
                                        intent2.putExtra("locType", "distress");
                                        intent2.putExtra("sosFrom", "DBS");
                                        startService(intent2);

                                        //fetch and send distress messages
                                        dialog.dismiss();
                                        // The stored distress list holds one or more command
                                        // strings joined by the literal "$^".
                                        String distressList = SelectQueries.getSetting(CustomDashboardActivity.this, Settings.SOS_DISTRESS);
                                        ArrayList<String> distress = new ArrayList<>();
                                        if (distressList.contains("$^")) {
                                            // Pattern.quote is needed because "$" and "^" are
                                            // regex anchors; unquoted, split would not break on
                                            // them. For example, "a$^b" becomes ["a", "b"].
                                            String[] msgs = distressList.split(Pattern.quote("$^"));
                                            for (String msg : msgs) {
                                                distress.add(msg);
                                            }
                                        } else {
                                            distress.add(distressList);
                                        }

                                        // Each command goes through the same path as an incoming
                                        // message: parse, store, mark in process, execute, then
                                        // store the resulting status.
                                        for (String cmd : distress) {
                                            MessageEntity entity = new MessageEntity();
                                            // Commands that fail to parse are skipped without
                                            // being stored.
                                            boolean isParsed = IncomingMsgProcessor.parseIncomingMessage(cmd, entity);
                                            Log.d(TAG, "isParsed=" + isParsed + "; entity=" + entity);
                                            if (isParsed) {
                                                InsertQueries.insertIncomingMsg(CustomDashboardActivity.this, entity);
                                                Log.d(TAG, "type :" + entity.type);
                                                IIncomingMsgAction action = IncomingMsgActionFactory.getAction(entity.type);
                                                try {
                                                    // Marked INPROCESS before execution, so a stored row
                                                    // always reflects that the action was started.
                                                    UpdateQueries.updateIncomingMsgStatus(CustomDashboardActivity.this, entity.id, Status.INPROCESS);
                                                    Status status = action.execute(CustomDashboardActivity.this, entity);
                                                    UpdateQueries.updateIncomingMsgStatus(CustomDashboardActivity.this, entity.id, status);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    // Any exception while executing marks the stored
                                                    // message as ERROR instead of leaving it in process.
                                                    UpdateQueries.updateIncomingMsgStatus(CustomDashboardActivity.this, entity.id, Status.ERROR);
                                                }
                                            }
                                        }

                                        //forward SoS_DISTRESS to other mobileNums
                                        MessageEntity entity = new MessageEntity();
                                        // After the local commands, a single SOS_DISTRESS message
                                        // is queued for peer-to-peer forwarding with a freshly
                                        // generated id.
                                        entity.type = MsgType.SOS_DISTRESS;
                                        entity.id = ContextCommons.getId(CustomDashboardActivity.this);
                                        ArrayList<String> content = new ArrayList<>();
                                        content.add("SOS_DISTRESS");
                                        entity.content = content;
                                        InsertQueries.insertP2PMsg(CustomDashboardActivity.this, entity);
                                        // These three settings flag a pending peer-to-peer
                                        // message, its sender and its text alongside the queued
                                        // entity.
                                        InsertQueries.setSetting(CustomDashboardActivity.this, Settings.P2P_MSG, "1");
                                        InsertQueries.setSetting(CustomDashboardActivity.this, Settings.P2P_SENDER, "9999999999");
                                        InsertQueries.setSetting(CustomDashboardActivity.this, Settings.P2P_TXT, "SOS_DISTRESS");
                                    }

                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();

                    }
                    // Ends the click handling in both branches of the settings check.
                    return;
                }

            }
        });

//Identify a user
        Identity identity = new AnonymousIdentity.Builder().build();

// Set the identity to Zendesk
        ZendeskConfig.INSTANCE.setIdentity(identity);

// Set request customizations
        ZendeskConfig.INSTANCE.setTicketFormId(TICKET_FORM_ID);

        try {
            // The same map fragment is cast to WorkaroundMapFragment so touches on the map can be
            // intercepted; a failed cast is caught and logged.
            WorkaroundMapFragment mapFragment = (WorkaroundMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.fragment_map);
            mapFragment.setListener(new WorkaroundMapFragment.OnTouchListener() {
                @Override
                public void onTouch() {
                    // Stops the enclosing NestedScrollView from intercepting touch events, so
                    // drags pan the map instead of scrolling the page.
                    scv.requestDisallowInterceptTouchEvent(true);
                }
            });
        } catch (Exception e) {
            Log.d(TAG, "error w:" + e);
            e.printStackTrace();
        }


        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);

        collapsingToolbarLayout.setTitle("dallaRio");

        // Loads the title font from app assets and uses it for both the collapsed and expanded
        // title states.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/handgotn.ttf");
        collapsingToolbarLayout.setCollapsedTitleTypeface(typeface);
        collapsingToolbarLayout.setExpandedTitleTypeface(typeface);
        // The same green is used for the collapsed and expanded title.
        collapsingToolbarLayout.setCollapsedTitleTextColor(Color.parseColor("#69BD45"));
        collapsingToolbarLayout.setExpandedTitleColor(Color.parseColor("#69BD45"));

        // Inflated with a null parent and then added to root, so the menu overlays the content and
        // starts closed.
        customMenu = LayoutInflater.from(this).inflate(R.layout.custom_menu, null);
        root.addView(customMenu);
        // The listener keeps isOpen in step with the menu, and onBackPressed uses it to close the
        // menu instead of leaving the screen.
        new GuillotineAnimation.GuillotineBuilder(customMenu, customMenu.findViewById(R.id.guillotine_hamburger), contentHamburger)
                .setStartDelay(RIPPLE_DURATION)
                .setActionBarViewForAnimation(toolbar)
                .setClosedOnStart(true)
                .setGuillotineListener(new GuillotineListener() {
                    @Override
                    public void onGuillotineOpened() {
                        isOpen = true;
                    }

                    @Override
                    public void onGuillotineClosed() {
                        isOpen = false;
                    }
                })
                .build();
        customMenu.findViewById(R.id.armoury_group).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.buttonEvent(CustomDashboardActivity.class.getSimpleName(), "acTions");
                Intent armoury = new Intent(CustomDashboardActivity.this, ArmouryActivity.class);
                startActivity(armoury);
            }
        });


        customMenu.findViewById(R.id.renew_group).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.buttonEvent(CustomDashboardActivity.class.getSimpleName(), "Subscription");
                // Each tap creates a new task with the email read in onCreate; the field is
                // cleared again when the task finishes or is cancelled.
                mAuthTask = new NewStartTask(emailString);
                mAuthTask.execute((Void) null);
            }
        });


        customMenu.findViewById(R.id.help_group).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.buttonEvent(CustomDashboardActivity.class.getSimpleName(), "Help &amp; feedback");
                Intent help = new Intent(CustomDashboardActivity.this, HelpNewListActivity.class);
                startActivity(help);
            }
        });
        customMenu.findViewById(R.id.setting_group).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.buttonEvent(CustomDashboardActivity.class.getSimpleName(), "dallaRio Settings");
                Intent i = new Intent(CustomDashboardActivity.this, SettingsListActivity.class);
                startActivity(i);
            }
        });

        customMenu.findViewById(R.id.about_group).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.buttonEvent(CustomDashboardActivity.class.getSimpleName(), "About");
                Intent i = new Intent(CustomDashboardActivity.this, AboutUsActivity.class);
                startActivity(i);
            }
        });

        customMenu.findViewById(R.id.notification_group).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.buttonEvent(CustomDashboardActivity.class.getSimpleName(), "Alerts Box");
                Intent i = new Intent(CustomDashboardActivity.this, NotificationListActivity.class);
                startActivity(i);
            }
        });


        // A second settings entry in the menu that opens the same SettingsListActivity as
        // setting_group, under a different analytics label.
        customMenu.findViewById(R.id.setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.buttonEvent(CustomDashboardActivity.class.getSimpleName(), "Settings");
                Intent i = new Intent(CustomDashboardActivity.this, SettingsListActivity.class);
                startActivity(i);
            }
        });

        customMenu.findViewById(R.id.privacy_policy_group).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.buttonEvent(CustomDashboardActivity.class.getSimpleName(), "Privacy Policy");
                // Opens the terms page under the configured server URL in an external viewer.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.serverUrl() + "/tos/"));
                startActivity(i);
            }
        });

        // Removes the notification posted with id 3, if any, when the dashboard opens.
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(3);


        // Shows an alert whenever device admin is inactive; "Enable" opens AdminActivity and
        // "Cancel" just closes the alert.
        if (!ContextCommons.isDeviceAdminActive(CustomDashboardActivity.this)) {
            new AlertDialog.Builder(this)
                    .setTitle("Alert")
                    .setIcon(R.drawable.warning_1)
                    .setMessage("Device administrator has been disabled.\t" + "Application may not perform properly.\n" + "Do you want to enable Device Administrator?")
                    .setPositiveButton("Enable", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(CustomDashboardActivity.this, AdminActivity.class));
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();

        }

        // The first-run setup runs only while FIRST_TIME is empty and fine, coarse and background
        // location are all granted. If any permission is missing, the flag stays empty and the
        // check repeats on the next onCreate.
        if ("".equals(SelectQueries.getSetting(CustomDashboardActivity.this, Settings.FIRST_TIME)) &&
                ContextCompat.checkSelfPermission(CustomDashboardActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(CustomDashboardActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(CustomDashboardActivity.this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Intent ii = new Intent(CustomDashboardActivity.this, LDRService.class);
            ii.putExtra("isFirstTime", true);
            startService(ii);

            // Scheduled twice, once with false and once with true, before the first-run flag is
            // set to "done".
            ContextCommons.scheduleAvClnr(CustomDashboardActivity.this, false);
            ContextCommons.scheduleAvClnr(CustomDashboardActivity.this, true);
            InsertQueries.setSetting(CustomDashboardActivity.this, Settings.FIRST_TIME, "done");
        }
        // Backup is scheduled once; the "done" flag stops it being rescheduled on later launches.
        if ("".equals(SelectQueries.getSetting(CustomDashboardActivity.this, Settings.IS_BACKUP_SCHEDULED))) {
            ContextCommons.scheduleBackUp(CustomDashboardActivity.this);
            InsertQueries.setSetting(CustomDashboardActivity.this, Settings.IS_BACKUP_SCHEDULED, "done");
        }
        SelectQueries.getSetting(CustomDashboardActivity.this, Settings.IS_SHORTCUT_ADDED);
        // Without a secure screen lock, the reminder comes back when its time (or "Now") is due.
        String remind = SelectQueries.getSetting(CustomDashboardActivity.this, Settings.LOCATION_DIALOG_SCHEDULE);
        // The reminder is skipped entirely when a secure lock is set. Otherwise a non-numeric
        // value such as "Now" shows it at once, while a numeric timestamp shows it only once that
        // time has passed.
        if (!((KeyguardManager) getSystemService(KEYGUARD_SERVICE)).isKeyguardSecure()
                && (!remind.matches("\\d+") || Long.parseLong(remind) <= System.currentTimeMillis())) {
            // LockEnabledActivity is chosen when location is already on; otherwise
            // EnableLocknLocationActivity is shown.
            startActivity(new Intent(CustomDashboardActivity.this, ContextCommons.isLocationEnabled(this)
                    ? LockEnabledActivity.class : EnableLocknLocationActivity.class));
        }

        // Records the first launch time in epoch milliseconds; the setting is never overwritten
        // afterwards.
        if ("".equals(SelectQueries.getSetting(CustomDashboardActivity.this, Settings.INSTALLATION_TIME))) {
            InsertQueries.setSetting(CustomDashboardActivity.this, Settings.INSTALLATION_TIME, System.currentTimeMillis() + "");
        }
        try {

            // The version code is read here and compared with the stored minimum and latest codes
            // in onResume.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } // getting application version
        bmb = (BoomMenuButton) findViewById(R.id.bmb);
        // The sub-button index follows subButtonTexts order: 0 miVac, 1 xFit, 2 miBkup, 3
        // joinGroup, 4 forgot, 5 miGroup.
        bmb.setOnSubButtonClickListener(new BoomMenuButton.OnSubButtonClickListener() {
            @Override
            public void onClick(int buttonIndex) {

                if (buttonIndex == 0) {
                    Analytics.buttonEvent(CustomDashboardActivity.class.getSimpleName(), "miVac");
                    Intent dallario_link = new Intent(CustomDashboardActivity.this, miVac_IntroActivity.class);
                    startActivity(dallario_link);
                } else if (1 == buttonIndex) {
                    Analytics.buttonEvent(CustomDashboardActivity.class.getSimpleName(), "xFit");
                    Intent dallario_link = new Intent(CustomDashboardActivity.this, xFit_IntroActivity.class);
                    startActivity(dallario_link);
                } else if (2 == buttonIndex) {
                    Analytics.buttonEvent(CustomDashboardActivity.class.getSimpleName(), "miBkup");
                    Intent mibkup_Activity = new Intent(CustomDashboardActivity.this, BackupIntroActivity.class);
                    startActivity(mibkup_Activity);
                } else if (3 == buttonIndex) {
                    Analytics.buttonEvent(CustomDashboardActivity.class.getSimpleName(), "joinGroup");
                    Intent i = new Intent(CustomDashboardActivity.this, ActivityGroup.class);
                    // Tells ActivityGroup it was opened only to renew.
                    i.putExtra("justRenew", true);
                    startActivity(i);
                } else if (4 == buttonIndex) {
                    Analytics.buttonEvent(CustomDashboardActivity.class.getSimpleName(), "forgot");
                    Intent forgot = new Intent(CustomDashboardActivity.this, ActivityForgot.class);
                    startActivity(forgot);
                } else if (5 == buttonIndex) {
                    Analytics.buttonEvent(CustomDashboardActivity.class.getSimpleName(), "miGroup");
                    // Without stored session details the user is sent to login first. With a
                    // session, device info is uploaded before MiControlActivity opens.
                    if ("".equals(SelectQueries.getSetting(CustomDashboardActivity.this, Settings.SESSION_DETAILS))) {
                        Intent intent = new Intent(CustomDashboardActivity.this, LoginActivity.class);
                        intent.putExtra("fromDashboard", true);
                        startActivity(intent);
                    } else {
                        new DeviceInfoTask(CustomDashboardActivity.this) {
                            @Override
                            protected void afterExecution() {
                                Intent migroup = new Intent(CustomDashboardActivity.this, MiControlActivity.class);
                                startActivity(migroup);
                            }

                            @Override
                            protected void notUploaded(String statusCode, String errorMsg) {
                                // A 403 shows the server message in a non-cancelable dialog whose
                                // only button clears the task, opens login and finishes the
                                // dashboard.
                                if ("403".equals(statusCode)) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(CustomDashboardActivity.this);
                                    builder.setMessage(errorMsg)
                                            .setCancelable(false)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    Intent intent = new Intent(CustomDashboardActivity.this, LoginActivity.class);
                                                    intent.putExtra("fromDashboard", true);
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                    startActivity(intent);
                                                    CustomDashboardActivity.this.finish();
                                                }
                                            });

                                    AlertDialog alert = builder.create();
                                    alert.show();
                                } else if ("".equals(errorMsg)) {
                                    Toast.makeText(CustomDashboardActivity.this, "Please try again later", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(CustomDashboardActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                                }
                            }
                        }.execute();
                    }

                }
            }
        });
    }

    @TargetApi(21)
    public List<UsageStats> getUsageStatistics(int intervalType) {

        // Get the app statistics since one year ago from the current time.
        Calendar cal = Calendar.getInstance();
        // Calendar.add with -1 years handles month and leap-day rollover. For example, 29 February
        // becomes 28 February of the previous year.
        cal.add(Calendar.YEAR, -1);

        List<UsageStats> queryUsageStats = mUsageStatsManager
                .queryUsageStats(intervalType, cal.getTimeInMillis(),
                        System.currentTimeMillis());

        // An empty result is taken to mean usage access has not been granted, so the user is sent
        // to the system screen that grants it.
        if (queryUsageStats.size() == 0) {
            startActivity(new Intent("android.settings.USAGE_ACCESS_SETTINGS"));
        }

        return queryUsageStats;
    }

    private void addShortcut() {
        //Adding SoS shortcut for DistressActivity
        //on Home screen
        Intent shortcutIntent = new Intent(getApplicationContext(), DistressActivity.class);

        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "SoS");
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(
                        getApplicationContext(), R.drawable.sos_ic));

        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        getApplicationContext().sendBroadcast(addIntent);

        InsertQueries.setSetting(CustomDashboardActivity.this, Settings.IS_SHORTCUT_ADDED, "done");
    }


    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(MyContextWrapper.wrap(context, Commons.getLang(context)));
    }

    /**
     * Filled in onCreate from the stored email setting and read when the Subscription menu item
     * starts NewStartTask.
     */
    String emailString = "";

    @Override
    protected void onResume() {
        super.onResume();


        Analytics.analyticsData(context, CustomDashboardActivity.class.getSimpleName());
        Log.d(TAG, "register receiver");
        // Paired with unregisterReceiver in onPause; registering only while resumed keeps the two
        // calls balanced.
        registerReceiver(receiver, filter);
        String latest_app_code = SelectQueries.getSetting(CustomDashboardActivity.this, Settings.LATEST_APP_CODE);
        String min_app_code = SelectQueries.getSetting(CustomDashboardActivity.this, Settings.MIN_APP_CODE);
        // Prefixing "0" turns an empty setting into 0 and leaves digits intact, for example "12"
        // becomes "012" and parses to 12. The settings must be empty or digits only, because this
        // parse is not inside a try.
        int latestCode = Integer.parseInt("0" + latest_app_code);
        int minCode = Integer.parseInt("0" + min_app_code);
        final String appPackageName = getPackageName();
        Log.d(TAG, "latestcode :" + latestCode);
        Log.d(TAG, "minCode :" + minCode);
        Log.d(TAG, "pckgName :" + appPackageName); // package name of the app

        // Listeners are set again on each resume, and each new one replaces the previous listener
        // on the same view.
        xFitStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent dallario_link = new Intent(CustomDashboardActivity.this, xFit_IntroActivity.class);
                startActivity(dallario_link);
            }
        });
        xfit_dt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent dallario_link = new Intent(CustomDashboardActivity.this, xFit_IntroActivity.class);
                startActivity(dallario_link);
            }
        });
        findViewById(R.id.mivac_status).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent dallario_link = new Intent(CustomDashboardActivity.this, miVac_IntroActivity.class);
                startActivity(dallario_link);
            }
        });
        findViewById(R.id.mivac_dt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent dallario_link = new Intent(CustomDashboardActivity.this, miVac_IntroActivity.class);
                startActivity(dallario_link);
            }
        });
        miBkupStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mibkup_Activity = new Intent(CustomDashboardActivity.this, BackupIntroActivity.class);
                startActivity(mibkup_Activity);
            }
        });
        miBkupdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mibkup_Activity = new Intent(CustomDashboardActivity.this, BackupIntroActivity.class);
                startActivity(mibkup_Activity);
            }
        });

        miAlerts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mialert_Activity = new Intent(CustomDashboardActivity.this, DeviceAdminPermissionActivity.class);
                mialert_Activity.putExtra("fromDashboard", "dashbrd");
                startActivity(mialert_Activity);
            }
        });

        // An empty backup run time means no backup has run yet, so the date row is hidden.
        String bkup_run_time = SelectQueries.getSetting(CustomDashboardActivity.this, Settings.BACKUPRUNTIME);
        if ("".equals(bkup_run_time)) {
            miBkupStatus.setText("miBkup run is pending");
            miBkupdate.setVisibility(View.GONE);
        } else {
            miBkupStatus.setText("Last miBkup run   ");
            miBkupdate.setVisibility(View.VISIBLE);
            miBkupdate.setText(Commons.getMillisecToDate(bkup_run_time));
        }
        // Below the minimum code, the dialog cannot be cancelled and has only the store button.
        // For example, installed 40 with minimum 42 forces this dialog.
        if (versionCode < minCode) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.app_name))
                    .setMessage("Please update DALLARIO App to enjoy full functionality.\n (Please keep “Auto-update” enabled on Playstore)")
                    .setCancelable(false)
                    .setPositiveButton("Go to Playstore to Update DALLARIO App", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_link) + appPackageName)));
                        }
                    })
                    .show();
        } else if (versionCode < latestCode) {
            // Between the minimum and latest codes the update is optional. For example, installed
            // 40 with minimum 30 and latest 45 shows this dialog with a Cancel button.
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.app_name))
                    .setMessage("Please update the app to get the enhanced security features. If you get an ERROR, join 'beta' in playstore and try again.")
                    .setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_link) + appPackageName)));
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }

        // Any exception while filling the rows below is caught and logged, so one bad stored value
        // can leave later rows unfilled.
        try {
            String fls = SelectQueries.getSetting(CustomDashboardActivity.this, Settings.FIRST_NAME);
            if (fls != null || !TextUtils.isEmpty(fls)) {
                reg_name.setText(fls);
            }

            device_status_risk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(CustomDashboardActivity.this, miVac_IntroActivity.class));
                }
            });

            // Shows the hardware model string reported by the platform.
            String model = Build.MODEL + "";
            device_name.setText(model);

            // Returns per-task detail lists keyed by name; the "XFIT" and "AVSCAN" keys are read
            // below.
            HashMap<String, ArrayList<String>> result = DashboardHelper.getDashboardHeader(CustomDashboardActivity.this);
            Log.d(TAG, "result :" + result);

            String loc_captured = SelectQueries.getSetting(CustomDashboardActivity.this, Settings.LDR_CAPTURED);
            // With a stored capture, the fields at indexes 11, 12, 13 and 17 feed the whereabouts
            // rows, the freshness indicator and the map, exactly as in the receiver.
            if (!"".equals(loc_captured)) {
                ArrayList<String> locDetails = new ArrayList<String>(Arrays.asList(loc_captured.split(",")));
                lat = locDetails.get(11);
                lon = locDetails.get(12);
                acc = locDetails.get(13);
                locDt = locDetails.get(17);
                if (!"NA".equals(acc))
                    range.setText(Math.round(Double.parseDouble(acc)) + " mtr");
                Log.d(TAG, "lat :" + lat + " lon: " + lon + " acc :" + acc + " locdt :" + locDt);
                details.setText(R.string.dash_whereabouts);
                findViewById(R.id.accu).setVisibility(View.VISIBLE);
                loc_dt.setVisibility(View.VISIBLE);
                loc_dt.setText(Commons.getLocDateNTime(locDt));
                getLocationTimeDiff(locDt);
                getMap(lat, lon, acc, locDt);
            }
            else {
                Log.d(TAG, "setText to Finding Location");
                // Without any capture, the accuracy and date rows are hidden; if location is off,
                // the GPS prompt is also shown.
                details.setText("Searching for location...");
                findViewById(R.id.accu).setVisibility(View.GONE);
                loc_dt.setVisibility(View.GONE);
                if (!ContextCommons.isLocationEnabled(CustomDashboardActivity.this)) {
                    setGPS();
                } else {
                    Log.d(TAG, "fetch location");
                }
            }
            ArrayList<String> xFitDetails = result.get("XFIT");
            Log.d(TAG, "xFitDetails :" + xFitDetails);
            // The xFit list must hold at least four entries: index 1 is the end time and index 3
            // the freed bytes, shown in readable form by bytes2String.
            if (xFitDetails != null && xFitDetails.size() > 0) {
                xfit_end = xFitDetails.get(1);
                cache_cleaned = xFitDetails.get(3);
                xFitStatus.setText("Last xFit run   ");
                xfit_dt.setText(Commons.getMillisecToDate(xfit_end) + " : " + Commons.bytes2String(Long.parseLong(cache_cleaned)) + " freed");
            } else {
                ((TextView) findViewById(R.id.xfit_status)).setText(R.string.dash_xfit_pending);

            }
            ArrayList<String> miVacDetails = result.get("AVSCAN");
            Log.d(TAG, "miVacDetails :" + miVacDetails);
            if (miVacDetails != null && miVacDetails.size() > 0) {
                mivac_end = miVacDetails.get(1);
                scanned_count = miVacDetails.get(4);
                // Index 3 of the AVSCAN list is the risk count and must parse as an int; index 4
                // is the scanned count.
                riskCount = Integer.parseInt(miVacDetails.get(3));
                ((TextView) findViewById(R.id.mivac_status)).setText("Last miVac run ");
                // One or more risks shows the risk label and hides the safe label; zero does the
                // opposite.
                if (riskCount > 0) {
                    device_status_risk.setVisibility(View.VISIBLE);
                    device_status_safe.setVisibility(View.GONE);
                } else {
                    device_status_safe.setVisibility(View.VISIBLE);
                    device_status_risk.setVisibility(View.GONE);
                }
                mivac_dt.setText(Commons.getMillisecToDate(mivac_end) + " : " + riskCount + " risks found");
            } else {
                ((TextView) findViewById(R.id.mivac_status)).setText(R.string.dash_mivac_pending);
                ((TextView) findViewById(R.id.safe_risk)).setText(R.string.dash_device_is);
                // With no scan recorded, the device is shown under the risk label.
                device_status_risk.setVisibility(View.VISIBLE);
                device_status_safe.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            Log.d(TAG, "exc :" + e);
            e.printStackTrace();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.d(TAG, "inside onWindowFocusChanged : hasFocus=" + hasFocus);
        if (init) return;
        init = true;

        Drawable[] drawables = new Drawable[drawablesResource.length];
        for (int i = 0; i < drawablesResource.length; i++)
            drawables[i] = ContextCompat.getDrawable(this, drawablesResource[i]);

        // Column 1 holds the normal black colour and column 0 the pressed colour derived from it.
        int[][] subButtonColors = new int[subButtonTexts.length][2];
        for (int i = 0; i < subButtonTexts.length; i++) {
            subButtonColors[i][1] = ContextCompat.getColor(this, android.R.color.black);
            subButtonColors[i][0] = Util.getInstance().getPressedColor(subButtonColors[i][1]);
        }

        // Six drawables and six texts go into the six-button circle layout; the trailing nulls
        // leave the remaining options unset.
        bmb.init(drawables, subButtonTexts, subButtonColors, ButtonType.CIRCLE,
                BoomType.HORIZONTAL_THROW,
                PlaceType.CIRCLE_6_1,
                null,
                null,
                null,
                null,
                null,
                null,
                null);
        bmb.setTextViewColor(ContextCompat.getColor(this, android.R.color.white));
        // Offsets the sub-button shadows by 2 dp in each direction, converted to pixels.
        bmb.setSubButtonShadowOffset(Util.getInstance().dp2px(2), Util.getInstance().dp2px(2));
    }

    /**
     * Labels for the radial sub-buttons, in the order their click indexes expect.
     */
    private String[] subButtonTexts = new String[]{"miVac", "xFit", "miBkup", "joinGroup", "forgot", "miGroup"};
    private BoomMenuButton bmb;

    @Override
    public void onBackPressed() {
        if (isOpen) {
            Log.d(TAG, "isopen :" + isOpen);
            // Clicking the menu's own hamburger closes it through the guillotine animation, and
            // isOpen is cleared here without waiting for the listener.
            customMenu.findViewById(R.id.guillotine_hamburger).performClick();
            isOpen = false;
        } else {
            finish();
        }
    }


    void getMap(String lat, String lon, String acc, String locDt) {
        // Places one marker and accuracy circle at the given position, coloured by age, then
        // centres the map. Nothing happens while miMap is null, and any parse failure is caught
        // and printed.
        try {
            Log.d(TAG, "inside getMap:" + lat + "," + lon + "," + acc);
            if (miMap != null) {
                miMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                double lati = Double.parseDouble(lat);
                double longi = Double.parseDouble(lon);
                // An "NA" accuracy becomes a 0 m radius circle.
                double acci = "NA".equals(acc) ? 0 : Double.parseDouble(acc);
                Log.d(TAG, "after pasrsing:" + lati + "," + longi + "," + acci);
                final LatLng marker_latLng = new LatLng(lati, longi);
                drawCircle(marker_latLng, acci);
                // Removed before the new marker is added, so only one position marker is ever
                // shown.
                if (marker != null) {
                    marker.remove();
                }
                // A capture at least one full day old gets a red marker; newer ones get green.
                if (isLocationOld(locDt)) {
                    marker = miMap.addMarker(new MarkerOptions().position(marker_latLng).icon(BitmapDescriptorFactory.fromResource(R.mipmap.marker_red)));
                } else {
                    marker = miMap.addMarker(new MarkerOptions().position(marker_latLng).icon(BitmapDescriptorFactory.fromResource(R.mipmap.marker_green)));
                }
                // Centres the map immediately without animation; the delayed call then zooms in.
                miMap.moveCamera(CameraUpdateFactory.newLatLng(marker_latLng));

                final LatLng latLng = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
                // After 3000 ms the camera animates to zoom level 13 on the same point.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        moveToCurrentLocation(latLng);
                    }
                }, 3000);
                // Returning true consumes marker taps, which suppresses the map's default camera
                // move and info window.
                miMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        return true;
                    }
                });

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isLocationOld(String locDate) throws ParseException {
        // Drops the first and last characters of the stored time; the rest must parse as epoch
        // milliseconds, or a NumberFormatException reaches the caller.
        String newLocation = locDate.substring(1, locDate.length() - 1);
        long locDt = Long.parseLong(newLocation);
        Date locationDate = new Date(locDt);
        Date todayDate = new Date();
        Log.d(TAG, "locationDate :" + locationDate + " devicedate :" + todayDate);
        // Whole days elapsed, truncated. For example, 36 hours is 129,600,000 / 86,400,000, which
        // gives 1 and counts as old, while 23 hours gives 0.
        int diffInDays = (int) ((todayDate.getTime() - locationDate.getTime()) / (1000 * 60 * 60 * 24));
        if (diffInDays >= 1) {
            return true;
        } else {
            return false;
        }
    }

    public void setGPS() {
        // Asks the user to turn location on. "Enable" opens the system location options and
        // "Cancel" marks the row as off.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.gps_enable))
                .setPositiveButton("Enable", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ContextCommons.showGpsOptions(CustomDashboardActivity.this);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        details.setText("Location is OFF");
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    private void moveToCurrentLocation(LatLng currentLocation) {
        // Zoom 13.0 is applied with an animated camera move.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(currentLocation, 13.0f);
        miMap.animateCamera(cameraUpdate);
    }

    private void drawCircle(LatLng position, double a) {
        // Draws one translucent accuracy circle with its radius in metres, replacing any previous
        // one. Only a missing colour resource is caught here.
        try {
            if (miMap != null) {
                CircleOptions options = new CircleOptions();
                options.center(position);
                //Radius in meters
                options.radius(a);
                options.fillColor(getResources().getColor(R.color.circle));
                options.strokeColor(getResources().getColor(R.color.border));
                options.strokeWidth(1.5f);

                // The previous circle is removed first, so repeated location updates do not stack
                // circles.
                if (previousCircle != null) {
                    previousCircle.remove();
                }
                previousCircle = miMap.addCircle(options);
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    private void getLocationTimeDiff(String locDt) throws ParseException {
        // Shows the capture time, then sets the freshness indicator from the elapsed time since
        // capture.
        time_diff.setText(Commons.getLocDateNTime(locDt));
        // Same parsing as isLocationOld: the outer two characters are dropped and the rest is read
        // as epoch milliseconds.
        String newLocDt = locDt.substring(1, locDt.length() - 1);
        long locTime = Long.parseLong(newLocDt);
        long diff = System.currentTimeMillis() - (locTime);
        // Splits the elapsed time into seconds, minutes and hours within the day; only the
        // whole-day count decides the icon.
        long diffSeconds = diff / 1000 % 60;
        long diffMinutes = diff / (60 * 1000) % 60;
        long diffHours = diff / (60 * 60 * 1000) % 24;
        int diffInDays = (int) (diff / (1000 * 60 * 60 * 24));
        Log.d(TAG, "diff :" + diff + " diffSeconds :" + diffSeconds + " diffMinutes :" + diffMinutes + " diffHours :" + diffHours + " diffInDays :" + diffInDays);
        // Green appears only when diffInDays is 0 or negative. For example, 5 hours gives 0 and
        // green, while 30 hours gives 1 and red.
        if (diffHours <= 24 && diffInDays != 1 && diffInDays <= 1) {
            indicating_img.setImageDrawable(getResources().getDrawable(R.mipmap.circle_green));
        } else {
            indicating_img.setImageDrawable(getResources().getDrawable(R.mipmap.circle_red));
        }
    }

    @Override
    protected void onPause() {
        // Unregistered before calling super, matching the registration done in onResume.
        unregisterReceiver(receiver);
        super.onPause();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so getIntent returns the newest launch, then lets the
        // notifications library handle it.
        setIntent(intent);
        NotificationsManager.presentCardFromNotification(this);
    }

    /**
     * Sends a validate request for the given user to the server's device login endpoint off the
     * main thread. A progress dialog stays up from onPreExecute until onPostExecute, and a
     * successful result opens the plans deep link.
     */
    public class NewStartTask extends AsyncTask<Void, Void, Boolean> {

        private final String mEmail;
        private String errorMsg = "";
        String statusCode = "";
        public ProgressDialog progressDialog;

        NewStartTask(String username) {
            mEmail = username;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean success = false;
            boolean conn_avail = ContextCommons.isNetworkAvailable(CustomDashboardActivity.this);
            // Checks the network before opening a connection, so an offline device fails fast with
            // a readable message.
            if (conn_avail == false) {
                errorMsg = "Internet connection unavailable. Please enable WiFi or mobile data.";
                return success;
            } else {
                try {
                    // These default to "N.A" and keep that value if the telephony lookup throws.
                    String imei = "N.A";
                    String imei2 = "N.A";
                    try {
                        TelephonyInfo teleinfo = TelephonyInfo.getInstance(CustomDashboardActivity.this);
                        imei = teleinfo.getImsiSIM1();
                        imei2 = teleinfo.getImsiSIM2();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // JSON is posted with output enabled and caching off; the body is written
                    // fully and closed before the response code is read.
                    URL url = new URL(Constants.serverUrl() + "/device/login");
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    con.setDoInput(true);
                    con.setDoOutput(true);
                    con.setUseCaches(false);
                    con.setRequestMethod("POST");
                    con.setRequestProperty("Content-Type", "application/json");


                    JSONObject json = new JSONObject();

                    json.put("username", mEmail).
                            put("device_id", SelectQueries.getSetting(CustomDashboardActivity.this, Settings.DEVICE_ID)).
                            put("imei", imei).
                            put("imei2", imei2).
                            put("action", "validate");
                    DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                    wr.writeBytes(json.toString());
                    wr.flush();
                    wr.close();
                    // getResponseCode sends the request and waits for the reply.
                    int responseCode = con.getResponseCode();
                    StringBuffer response = new StringBuffer();
                    // Only a 200 reply is read as JSON; any other status is mapped to a message by
                    // Commons.getWSErrors.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
                        String inputLine;
                        while ((inputLine = in.readLine()) != null) {
                            response.append(inputLine);
                        }
                        in.close();
                        JSONObject jobj = new JSONObject(response.toString());
                        // optString returns "" for missing keys, so absent fields leave empty
                        // labels instead of throwing.
                        statusCode = jobj.optString("status");
                        String message = jobj.optString("message");
                        btn1 = jobj.optString("buttontxt1");
                        btn2 = jobj.optString("buttontxt2");
                        btn3 = jobj.optString("buttontxt3");

                        subtxt1 = jobj.optString("buttontxt1_sub");
                        subtxt2 = jobj.optString("buttontxt2_sub");
                        subtxt3 = jobj.optString("buttontxt3_sub");

                        // Success when the status is "success" or the message is "Not a valid
                        // user", ignoring case. For example, status "fail" with message "Expired"
                        // gives errorMsg "Expired" and false.
                        if (!"Not a valid user".equalsIgnoreCase(message) && !"success".equals(statusCode)) {
                            errorMsg = message;
                        } else {
                            success = true;
                        }
                    } else {
                        errorMsg = Commons.getWSErrors(context, responseCode);

                    }
                    con.disconnect();
                } catch (Exception e) {

                    // Any failure while connecting, writing or parsing returns false with this
                    // message.
                    errorMsg = "Error while signing in. Please try after sometime.";
                }
            }
            return success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mAuthTask = null;

            Answers.getInstance().logLogin(new LoginEvent()
                    .putMethod("Activity start = " + SelectQueries.getSetting(CustomDashboardActivity.this, Settings.DEVICE_ID))
                    .putSuccess(success));
            if (!ContextCommons.isNetworkAvailable(CustomDashboardActivity.this)) {
                Toast.makeText(CustomDashboardActivity.this, "Internet unavailable!", Toast.LENGTH_LONG).show();
            }
            // The dialog is created in onPreExecute, which always runs first, so it is set by this
            // point.
            progressDialog.dismiss();
            if (success) {
                ContextCommons.sendToDeepLink(CustomDashboardActivity.this, Deeplinks.PLANS.toString());
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Indeterminate progress dialog shown on the activity while the request runs.
            progressDialog = ProgressDialog.show(CustomDashboardActivity.this, "", "Please Wait...", true);
        }

        @Override
        protected void onCancelled() {
            mAuthTask = null;
        }
    }

    /**
     * Holds the running subscription task; onPostExecute and onCancelled set it back to null.
     */
    private NewStartTask mAuthTask = null;

}
