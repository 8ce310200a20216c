// Stand-in for the Zendesk SDK (com.zendesk:sdk, not served by Maven Central): the "contact us"
// screen, a plain Activity showing the ticket subject, tags and additional info it was opened
// with, and the help-desk address from ZendeskConfig.
package com.zendesk.sdk.feedback.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.zendesk.sdk.feedback.ZendeskFeedbackConfiguration;
import com.zendesk.sdk.network.impl.ZendeskConfig;

import java.util.ArrayList;

public class ContactZendeskActivity extends Activity {
    public static final String EXTRA_SUBJECT = "subject";
    public static final String EXTRA_TAGS = "tags";
    public static final String EXTRA_ADDITIONAL_INFO = "additional_info";

    public static void startActivity(Context context, ZendeskFeedbackConfiguration configuration) {
        Intent intent = new Intent(context, ContactZendeskActivity.class);
        if (configuration != null) {
            intent.putExtra(EXTRA_ADDITIONAL_INFO, configuration.getAdditionalInfo());
            intent.putExtra(EXTRA_SUBJECT, configuration.getRequestSubject());
            if (configuration.getTags() != null) {
                intent.putStringArrayListExtra(EXTRA_TAGS, new ArrayList<String>(configuration.getTags()));
            }
        }
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        text.setText("Contact us (" + ZendeskConfig.INSTANCE.getZendeskUrl() + ")"
                + "\nSubject: " + intent.getStringExtra(EXTRA_SUBJECT)
                + "\nTags: " + intent.getStringArrayListExtra(EXTRA_TAGS)
                + "\nInfo: " + intent.getStringExtra(EXTRA_ADDITIONAL_INFO));
        setContentView(text);
    }
}
