/*
 * Shows the screen reached after sign-up or renewal and decides where the user goes next. onCreate
 * turns on seven feature settings, renders a description and a tappable label as styled HTML in
 * two WebViews (the label depends on the "renewal" extra), and starts an auto-advancing image
 * slider. A touch released on the label runs onNext. onNext sends the user to the permission
 * screen, the details form or the dashboard, forwarding the passphrase and referral code read
 * here. The slider's timer and page listener share the static currentPage, and onDestroy cancels
 * the timer.
 */
package mobi.dallario.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import mobi.dallario.Analytics;
import mobi.dallario.Commons;
import mobi.dallario.Constants;
import mobi.dallario.ContextCommons;
import mobi.dallario.DirectCustomDashboardActivity;
import mobi.dallario.MyContextWrapper;
import mobi.dallario.R;
import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;

public class ActivityThankuUpdated extends AppCompatActivity {

    private static final String TAG = ActivityThankuUpdated.class.getSimpleName();
    /**
     * Holds the base context rather than the activity; it is used for analytics and for starting
     * the dashboard in startNextActivity.
     */
    Context context;
    WebView next, dscr;
    Intent intent;
    private boolean renewal;
    String passphrase,password,email;
    private boolean emailVerify = false;
    /**
     * Replaced in onCreate by getStringExtra, which yields null when the caller sent no
     * "RefrelCode"; it is forwarded unchanged either way.
     */
    private String string_ref_code = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thanks_v2);
        context = this.getBaseContext();
        dscr = (WebView) findViewById(R.id.dscr);
        next = (WebView) findViewById(R.id.next);

        dscr.setWebViewClient(client);
        next.setWebViewClient(client);
        // The touch listener rather than a click listener triggers navigation, since the WebView
        // draws the label itself.
        next.setOnTouchListener(onTouchListener);

        // Read once here; onNext forwards it under the "password" extra key.
        passphrase = SelectQueries.getSetting(ActivityThankuUpdated.this, Settings.PASSPHRASE);
        password = SelectQueries.getSetting(this, Settings.PASSWORD);
        email = SelectQueries.getSetting(ActivityThankuUpdated.this, Settings.EMAIL_ID);
        String basic_duration = SelectQueries.getSetting(this, Settings.BASIC_DURATION);
        String premium_duration = SelectQueries.getSetting(this, Settings.PREMIUM_DURATION);
        String group_share_details = SelectQueries.getSetting(this, Settings.GROUP_SHARE_DETAILS);

        intent = getIntent();
        renewal = getIntent().getBooleanExtra("renewal", false);
        string_ref_code = getIntent().getStringExtra("RefrelCode");

        // Runs on every creation, so each of these seven settings is reset to "true" even if it
        // was turned off earlier.
        InsertQueries.setSetting(this, Settings.THIEFIE_USER_ENABLE, "true");
        InsertQueries.setSetting(this, Settings.MIVAC_USER_ENABLE, "true");
        InsertQueries.setSetting(this, Settings.XFIT_USER_ENABLE, "true");
        InsertQueries.setSetting(this, Settings.MIBKUP_USER_ENABLE, "true");
        InsertQueries.setSetting(this, Settings.SMX_USER_ENABLE, "true");
        InsertQueries.setSetting(this, Settings.MIALERTS_USER_ENABLE, "true");
        InsertQueries.setSetting(this, Settings.SOS_USER_ENABLE, "true");

        dscr.getSettings().setJavaScriptEnabled(false);
        // The asset base URL lets the font URL inside the style block from getStyledFont load from
        // the app's assets.
        dscr.loadDataWithBaseURL("file:///android_asset/",getStyledFont( getString(R.string.thanku_text)), "text/html", "UTF-8", "");


        // Both branches enable JavaScript; only the label string differs between renewal and first
        // purchase.
        if (renewal) {
            next.getSettings().setJavaScriptEnabled(true);
            next.loadDataWithBaseURL("file:///android_asset/", getStyledFont(getString(R.string.thanku_btn_renew)), "text/html", "UTF-8", "");

        } else {
            next.getSettings().setJavaScriptEnabled(true);
            next.loadDataWithBaseURL("file:///android_asset/", getStyledFont(getString(R.string.thanku_btn)), "text/html", "UTF-8", "");

        }
        initSlider();


    }


    /**
     * Prepends a style block that loads a font from assets, then wraps the text in body tags only
     * where they are missing, checked case-insensitively. Example: "Hi" becomes style +
     * "<body>Hi</body>", while "<BODY>Hi</BODY>" gets only the style prefix. A null txt throws
     * NullPointerException.
     */
    public static String getStyledFont(String txt) {
        String data = "<style type=\"text/css\">@font-face {font-family: CustomFont;src: url(\"file:///android_asset/fonts/ROBIUNICODEMAIN_0.ttf\")}body {font-family: CustomFont;font-size: medium;text-align: justify;}</style>"
                + ((!txt.toLowerCase().contains("<body>")) ? "<body>" : "") + txt + ((!txt.toLowerCase().contains("</body")) ? "</body>" : "");
        return data;
    }

    /**
     * Shared by both WebViews; once a page finishes loading, its background is made transparent so
     * the layout behind shows through.
     */
    WebViewClient client = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            view.setBackgroundColor(Color.TRANSPARENT);
        }
    };



    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only ACTION_UP navigates, so any gesture ending on the view triggers onNext,
            // including one that began as a drag. Returning false leaves the event to the WebView.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_UP:
                    Log.d(TAG, "onTouch, ACTION_UP");
                    onNext(v);
                    break;
            }
            return false;
        }
    };


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the incoming context with the language from Commons.getLang before attaching, so
        // resources for this activity are looked up through that wrapper.
        super.attachBaseContext(MyContextWrapper.wrap(newBase,Commons.getLang(newBase)));

    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.analyticsData(context, ActivityThankuUpdated.class.getSimpleName());
    }

    @Override
    protected void onDestroy() {
        // swipeTimer is only assigned in initSlider; cancelling stops its thread from posting
        // slide changes after the activity is gone.
        if (swipeTimer != null) {
            swipeTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * For R.id.next, API levels above 22 check permissions first and go to PermissionActivity if
     * any remain; lower levels skip straight to the profile check. Every branch finishes this
     * activity.
     */
    public void onNext(View v) {


        switch (v.getId()) {
            case R.id.home:
                Analytics.buttonEvent(ActivityThankuUpdated.class.getSimpleName(), "home");
                startNextActivity();
                break;
            case R.id.next:
                Analytics.buttonEvent(ActivityThankuUpdated.class.getSimpleName(), "next");
                if (Build.VERSION.SDK_INT > 22) {
                    if (checkAndRequestPermissions()) {

                        String name = SelectQueries.getSetting(this, Settings.FIRST_NAME);
                        String email = SelectQueries.getSetting(this, Settings.EMAIL_ID);
                        String phone = SelectQueries.getSetting(this, Settings.CONTACT);

                        if (name == null || email == null || phone == null || "".equalsIgnoreCase(phone) || "".equalsIgnoreCase(name) || "".equalsIgnoreCase(email) || email.matches("[0-9]+")) {
                            Intent intent = new Intent(this, ActivityMyDetails.class);
                            intent.putExtra("password", passphrase);
                            intent.putExtra("NavigationKey", "fromThanku");
                            intent.putExtra("renewal", getIntent().getBooleanExtra("renewal", false));
                            intent.putExtra("RefrelCode", string_ref_code);
                            Log.d("renewal", Boolean.toString(renewal));
                            startActivity(intent);
                            finish();
                        } else {
                            Intent intent = new Intent(this, DirectCustomDashboardActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("RefrelCode", string_ref_code);
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        Intent intent = new Intent(this, PermissionActivity.class);
                        intent.putExtra("password", passphrase);
                        intent.putExtra("RefrelCode", string_ref_code);
                        intent.putExtra("NavigationKey", "fromThanku");
                        intent.putExtra("renewal", getIntent().getBooleanExtra("renewal", false));
                        startActivity(intent);
                        finish();
                    }
                } else {

                    String name = SelectQueries.getSetting(this, Settings.FIRST_NAME);
                    String email = SelectQueries.getSetting(this, Settings.EMAIL_ID);
                    String phone = SelectQueries.getSetting(this, Settings.CONTACT);

                    if (name == null || email == null || phone == null || "".equalsIgnoreCase(phone) || "".equalsIgnoreCase(name) || "".equalsIgnoreCase(email) || email.matches("[0-9]+")) {
                        Intent intent = new Intent(this, ActivityMyDetails.class);
                        intent.putExtra("password", passphrase);
                        intent.putExtra("NavigationKey", "fromThanku");
                        intent.putExtra("renewal", getIntent().getBooleanExtra("renewal", false));
                        intent.putExtra("RefrelCode", string_ref_code);
                        Log.d("renewal", Boolean.toString(renewal));
                        startActivity(intent);
                        finish();
                    } else {
                        Intent intent = new Intent(this, DirectCustomDashboardActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("RefrelCode", string_ref_code);
                        startActivity(intent);
                        finish();
                    }


                }
                break;
        }
    }


    /**
     * Only checks: it returns true when ContextCommons.checkPermissions returns an empty
     * collection and asks for nothing itself.
     */
    boolean checkAndRequestPermissions() {

        if (ContextCommons.checkPermissions(this).isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // Back never returns to the previous screen; it always opens the dashboard.
        startNextActivity();
    }

    private void startNextActivity() {
        Intent nextIntent;
        nextIntent = new Intent(context, DirectCustomDashboardActivity.class);
        // CLEAR_TASK with NEW_TASK makes the dashboard the only activity in its task; NEW_TASK is
        // also needed because the start goes through the base context, not an activity.
        nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(nextIntent);
        finish();
    }


    private ViewPager mPager;
    private Timer swipeTimer;
    /**
     * Static, so the index is shared by all instances and survives recreation of the activity;
     * only the timer runnable wraps it back to 0.
     */
    private static int currentPage = 0;
    private ArrayList<Integer> ImagesArray = new ArrayList<Integer>();

    private void initSlider() {

        for (int i = 0; i < Constants.SLIDER_IMAGES.length; i++)
            ImagesArray.add(Constants.SLIDER_IMAGES[i]);

        mPager = (ViewPager) findViewById(R.id.pager);

        mPager.setAdapter(new SlidingImage_Adapter(ActivityThankuUpdated.this, ImagesArray));

        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);

        indicator.setViewPager(mPager);

        // Converts the 5 dp radius to pixels; at density 2.0 the radius is 10 px.
        final float density = getResources().getDisplayMetrics().density;

//Set circle indicator radius
        indicator.setRadius(5 * density);

        // Auto start of viewpager
        final Handler handler = new Handler();
        // Shows currentPage, then advances it, wrapping at Constants.NUM_PAGES. With NUM_PAGES 3,
        // successive ticks show pages 0, 1, 2, 0.
        final Runnable update = new Runnable() {
            public void run() {
                if (currentPage == Constants.NUM_PAGES) {
                    currentPage = 0;
                }
                mPager.setCurrentItem(currentPage++, true);
            }
        };
        // Timer runs on its own thread, first after 3000 ms and then every 3000 ms. Each tick
        // posts to the handler created on the main thread, so the ViewPager is changed only there.
        swipeTimer = new Timer();
        swipeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(update);
            }
        }, 3000, 3000);

        // Pager listener over indicator
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Points the auto-advance index at the page after the one currently selected.
                currentPage = position + 1;

            }

            @Override
            public void onPageScrolled(int pos, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int pos) {

            }
        });

    }

}
