/*
 * Runs a three-slide onboarding screen on the AppIntro library and sends the user onward from its
 * buttons. The skip button, relabelled with the existing-user string, goes straight to
 * loadMainActivity, which picks the dashboard or the start screen depending on whether the stored
 * device id is a dummy. Next and Done both run callPaymentMethod. It fetches payment methods in
 * the background behind a blocking progress dialog and, on success, hands the JSON to
 * startPaymentActivity. Each button press and each slide change is reported to Analytics before
 * anything else happens.
 */
package mobi.dallario.appintro;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.github.paolorotolo.appintro.AppIntro;

import mobi.dallario.Analytics;
import mobi.dallario.Commons;
import mobi.dallario.DirectCustomDashboardActivity;
import mobi.dallario.Logger;
import mobi.dallario.MyContextWrapper;
import mobi.dallario.R;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;
import mobi.dallario.internetTask.GetPaymentMethodsTask;
import mobi.dallario.login.ActivityStartV2;

import org.json.JSONObject;

public class IntroductionActivity extends AppIntro {
    private static final String TAG = "IntroductionActivity";
    /**
     * Label sent to Analytics by the button handlers; each handler overwrites it before using it.
     */
    String buttonText;
    /**
     * Created in onPreExecute of each payment-method request and dismissed in afterExecution, so
     * it always refers to the latest request.
     */
    ProgressDialog progressdialog;




    @Override
    protected void attachBaseContext(Context newBase) {
        try {
            // Wraps the base context with the language from Commons.getLang so resources resolve
            // in the chosen language; a failure here is only printed.
            super.attachBaseContext(MyContextWrapper.wrap(newBase, Commons.getLang(newBase)));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void init(@Nullable Bundle savedInstanceState) {
        addSlide(SampleSlide.newInstance(R.layout.catch_thiefies));
        addSlide(SampleSlide.newInstance(R.layout.locate_layout));
        addSlide(SampleSlide.newInstance(R.layout.siren_layout));

        setIndicatorColor(Color.parseColor("#00ff18"), Color.DKGRAY);

        ((Button) skipButton).setText(R.string.existing_user);
        ((Button) nextButton).setText(R.string.sign_up);
        ((Button) doneButton).setText(R.string.sign_up);
        // This listener replaces the library's own next-button handling, so a click calls only
        // onNextPressed, which requests payment methods here instead of moving to the next slide.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNextPressed();
            }
        });
    }

    private void loadMainActivity() {
        // The dashboard is the default target and is kept if the settings lookup throws.
        Intent intent = new Intent(this, DirectCustomDashboardActivity.class);
        try {
            // without a real device id the user goes through ActivityStartV2 first
            String devID = SelectQueries.getSetting(IntroductionActivity.this, Settings.DEVICE_ID);
            if (Commons.isIdDummy(devID)) {
                intent = new Intent(this, ActivityStartV2.class);
                intent.putExtra("DirectCustomDashboardActivity", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        startActivity(intent);
        // Finishing removes the intro from the back stack, so Back from the next screen does not
        // return here.
        finish();
    }

    private void callPaymentMethod() {
        new GetPaymentMethodsTask(IntroductionActivity.this) {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressdialog = new ProgressDialog(IntroductionActivity.this);
                progressdialog.setMessage("Please Wait....");
                // The dialog cannot be cancelled, so the user waits until afterExecution dismisses
                // it.
                progressdialog.setCancelable(false);
                progressdialog.show();
            }

            @Override
            protected void afterExecution(boolean success, String msg, JSONObject jsonData) {
                try {
                    if (success && jsonData != null) {

                        progressdialog.dismiss();
                        Logger.d(TAG, "msg=" + msg + "; json=" + jsonData.toString());
                        // Passes this activity's own launching intent along with the
                        // payment-method JSON.
                        startPaymentActivity(IntroductionActivity.this, getIntent(), jsonData, false);
                    } else {
                        // On failure, or on success without JSON, the task's message is shown and
                        // the user stays on the intro.
                        Toast.makeText(IntroductionActivity.this, msg, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs after both branches and after any caught exception, so the dialog is closed
                // on every path through the try block.
                progressdialog.dismiss();
            }

        }.execute();

    }

    @Override
    public void onSkipPressed() {
        buttonText = "Sign Up";
        Analytics.buttonEvent(IntroductionActivity.class.getSimpleName(), buttonText);
        loadMainActivity();

    }

    @Override
    public void onNextPressed() {
        buttonText = "Sign Up";
        Analytics.buttonEvent(IntroductionActivity.class.getSimpleName(), buttonText);
        callPaymentMethod();
    }

    @Override
    public void onDonePressed() {
        buttonText = "Done";
        Analytics.buttonEvent(IntroductionActivity.class.getSimpleName(), buttonText);
        callPaymentMethod();

    }

    @Override
    public void onSlideChanged() {
        // Pager indices start at zero, so the third slide is reported as Slide_2.
        int currentSlide = pager.getCurrentItem();
        Analytics.buttonEvent(IntroductionActivity.class.getSimpleName(), "Slide_" + currentSlide);
        Logger.d(TAG, "Slid" + currentSlide);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.analyticsData(IntroductionActivity.this, IntroductionActivity.class.getSimpleName());
    }

    /**
     * Takes a View so it can be bound as a click handler, and leads to the same destination as
     * Skip.
     */
    public void getStarted(View v) {
        loadMainActivity();
    }
}
