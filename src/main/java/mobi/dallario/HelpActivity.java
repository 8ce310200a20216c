/*
 * Shows a help screen whose buttons open the Zendesk help center, contact form, ticket list or
 * rating dialog, or the in-app tech support screen. Before any button can be tapped, onCreate
 * styles the action bar and then sets an anonymous identity and a ticket form id on the shared
 * ZendeskConfig singleton, so every Zendesk screen launched from here uses that configuration. The
 * base context is wrapped with the stored language, onResume reports the screen name to analytics,
 * and the action bar home button finishes the activity.
 */
package mobi.dallario;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import com.zendesk.sdk.feedback.ZendeskFeedbackConfiguration;
import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.sdk.rating.ui.RateMyAppDialog;
import com.zendesk.sdk.requests.RequestActivity;
import com.zendesk.sdk.support.SupportActivity;

import java.util.Arrays;
import java.util.List;

import mobi.dallario.login.ActivityTechSupport;

public class HelpActivity extends AppCompatActivity {

    /**
     * Given to ZendeskConfig in onCreate so that tickets created from the Zendesk screens carry
     * this form id.
     */
    private static final long TICKET_FORM_ID = 62599L;

    /**
     * Set in onCreate from getBaseContext(). onResume uses it for the analytics call, which works
     * because onCreate always runs before onResume.
     */
    Context context;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);

        context = getBaseContext();

        // The back arrow is tinted white with SRC_ATOP, which keeps the drawable's alpha shape and
        // replaces its colour, before it becomes the up indicator.
        Drawable upArrow = getResources().getDrawable(R.drawable.back_arrow);
        upArrow.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        Commons.setActionBar(getSupportActionBar());

        // An anonymous identity configures the Zendesk SDK without any user details. It must be
        // set before the click handlers below launch Zendesk activities.
        Identity identity = new AnonymousIdentity.Builder().build();
        ZendeskConfig.INSTANCE.setIdentity(identity);
        ZendeskConfig.INSTANCE.setTicketFormId(TICKET_FORM_ID);



        // Opens the Zendesk help center listing the articles for the given id, with this activity
        // as the launching context.
        findViewById(R.id.fragment_main_btn_knowledge_base).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SupportActivity.Builder builder = new SupportActivity.Builder();
                builder.listArticles(201861579L);
                builder.show(HelpActivity.this);
            }
        });


        findViewById(R.id.fragment_main_btn_contact_us).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentContact = new Intent(HelpActivity.this, ContactZendeskActivity.class);
                startActivity(intentContact);
            }
        });


        findViewById(R.id.fragment_main_btn_my_tickets).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intentContact = new Intent(HelpActivity.this, RequestActivity.class);
                startActivity(intentContact);
            }
        });

        findViewById(R.id.tech_support).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startActivity(new Intent(HelpActivity.this,ActivityTechSupport.class));
            }
        });


        // A new dialog is built on every tap with store-rating, send-feedback and don't-remind-me
        // buttons, and is then shown with showAlways.
        findViewById(R.id.fragment_main_btn_rate_the_app).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                new RateMyAppDialog.Builder(HelpActivity.this)
                        .withAndroidStoreRatingButton()
                        .withSendFeedbackButton(new ZendeskFeedbackConfiguration() {
                            @Override
                            public List<String> getTags() {
                                return Arrays.asList(
                                        "tag1",
                                        "tag2"
                                );
                            }

                            @Override
                            public String getAdditionalInfo() {
                                return "Additional info.";
                            }

                            @Override
                            public String getRequestSubject() {
                                return "Remember the date feedback";
                            }
                        })
                        .withDontRemindMeAgainButton()
                        .build()
                        .showAlways(HelpActivity.this);
            }
        });


    }

    /**
     * Runs before onCreate. It wraps the incoming context with the language from Commons.getLang,
     * so resources for this activity load through the wrapped context.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MyContextWrapper.wrap(newBase, Commons.getLang(newBase)));
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        Analytics.analyticsData(context,HelpActivity.class.getSimpleName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {

        // Only the home button is handled. finish() returns to whatever started this screen, and
        // the event is still passed on to super afterwards.
        switch (mi.getItemId()) {

            case android.R.id.home:

                finish();
                break;

        }

        return super.onOptionsItemSelected(mi);

    }





}
