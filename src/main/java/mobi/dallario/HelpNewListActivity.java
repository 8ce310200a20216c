/*
 * Shows the newer help menu. selectItem logs each tapped entry to analytics and then opens a
 * Zendesk contact, ticket or help-center screen, the tech support, features or intro screens, or
 * the app's store page. onCreate styles the action bar and sets an anonymous identity and ticket
 * form id on ZendeskConfig, so the later Zendesk screens use them. onResume compares the display
 * name of the current locale with a name derived from the stored USERLANGUAGE setting, and
 * restarts the activity when the two differ.
 */
package mobi.dallario;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.sdk.requests.RequestActivity;
import com.zendesk.sdk.support.SupportActivity;

import mobi.dallario.appintro.IntroductionActivity;
import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;
import mobi.dallario.login.ActivityTechSupport;

public class HelpNewListActivity extends AppCompatActivity{

    Context context;
    /**
     * Set on ZendeskConfig in onCreate together with the anonymous identity.
     */
    private static final long TICKET_FORM_ID = 62599L;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_helplist);

        context = getBaseContext();

        // The up arrow and colours are applied only on API 11 and above.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            Drawable upArrow = getResources().getDrawable(R.drawable.back_arrow);
            upArrow.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
            Commons.setActionBar(getSupportActionBar());
        }
        Identity identity = new AnonymousIdentity.Builder().build();
        ZendeskConfig.INSTANCE.setIdentity(identity);
        ZendeskConfig.INSTANCE.setTicketFormId(TICKET_FORM_ID);

    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        super.attachBaseContext(MyContextWrapper.wrap(newBase, Commons.getLang(newBase)));
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // context is the base context handed to attachBaseContext, so this is the display name of
        // the locale of the wrapped context. An empty name is treated as "English".
        String printlang = context.getResources().getConfiguration().locale.getDisplayName();
        Log.d("systemLaungage",printlang);

        if("".equalsIgnoreCase(printlang))
            printlang="English";

        Analytics.analyticsData(context,HelpNewListActivity.class.getSimpleName());

        Log.d("HelpNewListActivity"," inside onResume()");

        // Stored codes EN, BN and HI, in any case, are turned into display names so they can be
        // compared with printlang. An empty setting counts as English, and any other value is
        // compared unchanged.
        String laboutLang = SelectQueries.getSetting(context, Settings.USERLANGUAGE);


        if("".equalsIgnoreCase(laboutLang))
        {
            laboutLang = "English";
        }
        else if("EN".equalsIgnoreCase(laboutLang))
        {
            laboutLang = "English";
        }
        else if("BN".equalsIgnoreCase(laboutLang))
        {
            laboutLang = "বাংলা";
        }
        else if("HI".equalsIgnoreCase(laboutLang))
        {
            laboutLang = "हिन्दी";
        }



        // If the names differ, for example when the stored value is "HI" and gives "हिन्दी" but
        // the locale reads "English", the activity finishes and starts again with its own intent,
        // so the new instance passes through attachBaseContext again.
        if(!printlang.equals(laboutLang))
        {
            finish();
            startActivity(getIntent());
        }

    }



    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {

        switch (mi.getItemId()) {

            case android.R.id.home:


                // Returning true consumes the home event, so super is not called for it.
                finish();
                return true;

        }

        return super.onOptionsItemSelected(mi);

    }

    /**
     * Dispatches on the tapped view's id. Each case first logs a fixed label through
     * Analytics.buttonEvent and then starts its screen. Unlisted ids do nothing.
     */
    public void selectItem(View view) {
        switch (view.getId())
        {
            case R.id.ask:
                Analytics.buttonEvent(HelpNewListActivity.class.getSimpleName(), "Ask dallaRio");
                // Opens the Zendesk contact screen with a SampleFeedbackConfiguration supplying
                // the feedback details.
                SampleFeedbackConfiguration config = new SampleFeedbackConfiguration();
                ContactZendeskActivity.startActivity(this, config);
                break;
            case R.id.support:
                Analytics.buttonEvent(HelpNewListActivity.class.getSimpleName(), "Support Ticket");
                startActivity(new Intent(HelpNewListActivity.this, ActivityTechSupport.class));
                break;
            case R.id.my_tickets:
                Analytics.buttonEvent(HelpNewListActivity.class.getSimpleName(), "My tickets");
                startActivity(new Intent(HelpNewListActivity.this, RequestActivity.class));
                break;
            case R.id.knowledge:

                Analytics.buttonEvent(HelpNewListActivity.class.getSimpleName(), "Knowledge Base");

                SupportActivity.Builder builder = new SupportActivity.Builder();
                // Lists articles for the same id that HelpActivity uses for its knowledge base
                // button.
                builder.listArticles(201861579L);
                builder.show(HelpNewListActivity.this);
                break;
            case R.id.features_group:
                Analytics.buttonEvent(HelpNewListActivity.class.getSimpleName(), "Features");
                startActivity(new Intent(HelpNewListActivity.this, FeatureSettingsActivity.class));
                break;
            case R.id.howToUse:
                Analytics.buttonEvent(HelpNewListActivity.class.getSimpleName(), "User Guide");
                Intent walk_thru = new Intent(HelpNewListActivity.this,IntroductionActivity.class);
                startActivity(walk_thru);
                break;
            case R.id.rate:
                Analytics.buttonEvent(HelpNewListActivity.class.getSimpleName(), "Rate dallaRio");
                // The market: URI targets the store app's page for this package name.
                Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // Open the store in its own task and keep it out of the history.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                // If no installed app handles market:, startActivity throws
                // ActivityNotFoundException, and the web store page for the same package is opened
                // instead.
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
                }
                break;
        }
    }


}
