/*
 * Presents the cleaner intro screen, from which the user can run the cleaner or set an automatic
 * cleaning schedule. onCreate reads intent extras and stored settings to decide which views show,
 * whether to write a weekly schedule and whether to open CleanerActivity at once. The schedule
 * button sends users with no stored email to ActivityStartV2 and others to a radio dialog that
 * stores an interval in milliseconds as CLEANERSCHEDULE, then calls ContextCommons.scheduleAvClnr.
 * onResume repeats the weekly write and, for the "autoXsetup" entry, prompts a user with no email
 * to sign in.
 */
package mobi.dallario;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.frozendevs.cache.cleaner.activity.CleanerActivity;

import mobi.dallario.db.queries.InsertQueries;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;
import mobi.dallario.login.ActivityStartV2;

public class xFit_IntroActivity extends AppCompatActivity {

    Context context;
    Button l1;
    /**
     * Holds the "Enter" extra; the value "from settings" hides the analyse button and the scroll
     * view.
     */
    String receive="";
    ScrollView scroll;
    String user="";
    /**
     * CLEANERAUTOX value read once in onCreate; onResume reuses it without reading it again.
     */
    String autoXCheck;
    Button autoFit;
    String btnText;
    /**
     * Intent extras can be null when the caller did not set them, so they are checked for null or
     * compared with the literal on the left.
     */
    String xFit="";
    String autoXSetup="";
    String email="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_x_fit__intro);
        context=getBaseContext();
        l1 = (Button) findViewById(R.id.analyse);
        scroll = (ScrollView) findViewById(R.id.scroll);
        receive = getIntent().getStringExtra("Enter");
        if("from settings".equals(receive)){
            l1.setVisibility(View.INVISIBLE);
            scroll.setVisibility(View.GONE);
        }

        Drawable drawable = getResources().getDrawable(R.drawable.back_arrow);
        drawable.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(drawable);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        Commons.setActionBar(getSupportActionBar());

        TextView devText = (TextView) findViewById(R.id.xfit_dscr);
        devText.setText(Html.fromHtml(getString(R.string.xfit_intro)));

        autoXCheck = SelectQueries.getSetting(this,Settings.CLEANERAUTOX);
        email=SelectQueries.getSetting(this,Settings.EMAIL_ID);
        user=getIntent().getStringExtra("ActivityStartUpdated");
        xFit=getIntent().getStringExtra("miXfitDialog");
        autoXSetup=getIntent().getStringExtra("CleanerActivity");
        // With auto-cleaning marked "isChecked", the schedule is stored as "604800000Weekly".
        // 604800000 ms is 7 × 86,400,000, one week. The dialog matches its number only.
        if(autoXCheck!=null&&autoXCheck.equalsIgnoreCase("isChecked")){
            InsertQueries.setSetting(xFit_IntroActivity.this,Settings.CLEANERSCHEDULE,604800000+"Weekly");
        }
        // Starting CleanerActivity here does not finish this activity, so it stays on the stack
        // under the cleaner.
        if(xFit!=null&&xFit.equalsIgnoreCase("xfit")){
            Intent I = new Intent(this, CleanerActivity.class);
            startActivity(I); }

        autoFit = (Button) findViewById(R.id.sch_cln);
        autoFit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnText = autoFit.getText().toString();
                Analytics.buttonEvent(xFit_IntroActivity.class.getSimpleName(), btnText);
                // An empty stored email leads to ActivityStartV2 with extras naming this screen
                // and "cleaner"; only with an email does the schedule dialog open.
                if (SelectQueries.getSetting(xFit_IntroActivity.this, Settings.EMAIL_ID).equals("")) {
                    Intent I = new Intent(xFit_IntroActivity.this, ActivityStartV2.class);
                    I.putExtra("DirectCustomDashboardActivity", "newUser");
                    I.putExtra("xFit_IntroActivity", "cleaner");
                    startActivity(I);} else{
                    showAutoVaxXfitDialog();
                }
            }
        });

    }
    public void showAutoVaxXfitDialog(){
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.clr_custom_dialog);
        dialog.setTitle(R.string.set_schedule);
        dialog.setCancelable(true);
        final RadioGroup rGrp = (RadioGroup) dialog.findViewById(R.id.rad_grp);

        // To make previously checked one as checked
        String scheduleStr = ContextCommons.scheduleNumber(SelectQueries.getSetting(this, Settings.CLEANERSCHEDULE));
        if (!"".equals(scheduleStr)) {
            RadioButton rWeekly = (RadioButton) dialog.findViewById(R.id.rd_1);
            RadioButton rMonthly = (RadioButton) dialog.findViewById(R.id.rd_2);
            RadioButton rNever = (RadioButton) dialog.findViewById(R.id.rd_3);
            // Only an exact match of the number (text after it, as in "604800000Weekly", is
            // left out) preselects a radio button. Any other value leaves all three unchecked.
            if(scheduleStr.equals("604800000")){
                rWeekly.setChecked(true);}
            else if(scheduleStr.equals("2592000000")){
                rMonthly.setChecked(true);}
            else if(scheduleStr.equals("0")){
                rNever.setChecked(true);
            }
        }

        Button ok = (Button) dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With nothing checked, getCheckedRadioButtonId gives -1, findViewById finds no
                // view and the click is ignored, leaving the dialog open.
                int id =rGrp.getCheckedRadioButtonId();
                RadioButton rb =(RadioButton) dialog.findViewById(id);
                if (rb == null) {
                    return;
                }

                String idxMsg = rb.getText().toString();
                // The choice is matched by the displayed label against these literal words; a
                // label with other text stores nothing, yet the dialog still closes and
                // scheduleAvClnr still runs.
                if("Weekly".equals(idxMsg)){
                    InsertQueries.setSetting(xFit_IntroActivity.this,Settings.CLEANERSCHEDULE,604800000+"");
                }else if("Monthly".equals(idxMsg)){
                    // Thirty days is 30 × 86,400,000 = 2,592,000,000 ms, above int's maximum of
                    // 2,147,483,647, so a long literal is needed, while the weekly 604,800,000
                    // fits in an int.
                    InsertQueries.setSetting(xFit_IntroActivity.this,Settings.CLEANERSCHEDULE,2592000000L+"");
                }else if("Never".equals(idxMsg)){
                    InsertQueries.setSetting(xFit_IntroActivity.this,Settings.CLEANERSCHEDULE,0+"");
                }
                dialog.dismiss();

                // Runs after the new interval has been written, so it sees the value just chosen.
                ContextCommons.scheduleAvClnr(xFit_IntroActivity.this, false);
            }
        }

        );
        dialog.show();



    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MyContextWrapper.wrap(newBase, Commons.getLang(newBase)));
    }
    @Override
    protected void onResume() {
        super.onResume();

        // Logs that the user came to this activity
        Analytics.analyticsData(context, xFit_IntroActivity.class.getSimpleName());

        /**
         * updating mi-xFit in local database
         * */

        if(autoXCheck.equalsIgnoreCase("isChecked")){
            // Repeats the onCreate weekly write on every resume while the CLEANERAUTOX value read
            // at creation is "isChecked".
            InsertQueries.setSetting(xFit_IntroActivity.this,Settings.CLEANERSCHEDULE,604800000+"Weekly");
        }
        // Email is re-read on each resume, so once the user has signed in and returned, the prompt
        // below no longer appears.
        email=SelectQueries.getSetting(this,Settings.EMAIL_ID);
        if(autoXSetup!=null&&!autoXSetup.equalsIgnoreCase("")){
            // The sign-in prompt appears only for the "autoXsetup" entry and only while the stored
            // email is empty.
            if (autoXSetup.equalsIgnoreCase("autoXsetup")&&email!=null&&email.equalsIgnoreCase("")){
                showAutoXDialog();

            }
        }
        }

        public void nxt(View v) {
        switch (v.getId()) {

            case R.id.analyse:
                // Logs the button text, opens CleanerActivity and finishes this screen.
                btnText = l1.getText().toString();
                Analytics.buttonEvent(xFit_IntroActivity.class.getSimpleName(), btnText);
                Intent I = new Intent(this, CleanerActivity.class);
                startActivity(I);
                finish();
                break;
            default:
                break;

        }

    }
    @Override
    public void onBackPressed(){
        // Back only closes this screen, unlike the home arrow, which starts the dashboard first.
        finish();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id==android.R.id.home){
            Intent intent = new Intent(this,DirectCustomDashboardActivity.class);
            // CLEAR_TOP removes activities above an existing dashboard instead of stacking a new
            // one on top; this screen is finished either way.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        return super.onOptionsItemSelected(item);

    }
    public void showAutoXDialog(){
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        View mView = getLayoutInflater().inflate(R.layout.custom_autox_alertdialg,null);
        mBuilder.setView(mView);
        mBuilder.setTitle(R.string.app_name);
        mBuilder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog's one button tags the sign-in request "cleaner_autoX", which sets
                // this path apart from the schedule button's "cleaner".
                Intent I = new Intent(xFit_IntroActivity.this, ActivityStartV2.class);
                I.putExtra("DirectCustomDashboardActivity", "newUser");
                I.putExtra("xFit_IntroActivity", "cleaner_autoX");
                startActivity(I);

            }
        });
        AlertDialog mDialog=mBuilder.create();
        mDialog.show();

    }


}
