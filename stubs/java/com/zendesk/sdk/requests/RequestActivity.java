// Stand-in for the Zendesk SDK (com.zendesk:sdk, not served by Maven Central): the "my tickets"
// screen, a plain Activity showing the help desk, identity and ticket form from ZendeskConfig.
package com.zendesk.sdk.requests;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.zendesk.sdk.network.impl.ZendeskConfig;

public class RequestActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        text.setText("My requests (" + ZendeskConfig.INSTANCE.getZendeskUrl() + ")"
                + "\nIdentity: " + ZendeskConfig.INSTANCE.getIdentity()
                + "\nTicket form: " + ZendeskConfig.INSTANCE.getTicketFormId());
        setContentView(text);
    }
}
