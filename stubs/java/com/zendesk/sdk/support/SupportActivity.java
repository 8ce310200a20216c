// Stand-in for the Zendesk SDK (com.zendesk:sdk, not served by Maven Central): the help-centre
// screen, a plain Activity showing which article sections it was asked to list and the help-desk
// address from ZendeskConfig.
package com.zendesk.sdk.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.zendesk.sdk.network.impl.ZendeskConfig;

import java.util.Arrays;

public class SupportActivity extends Activity {
    public static final String EXTRA_SECTION_IDS = "section_ids";

    public static class Builder {
        private long[] sectionIds = new long[0];

        public Builder listArticles(long... sectionIds) {
            this.sectionIds = sectionIds;
            return this;
        }

        public void show(Context context) {
            Intent intent = new Intent(context, SupportActivity.class);
            intent.putExtra(EXTRA_SECTION_IDS, sectionIds);
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        text.setText("Help centre (" + ZendeskConfig.INSTANCE.getZendeskUrl() + ")"
                + "\nArticles in sections: " + Arrays.toString(getIntent().getLongArrayExtra(EXTRA_SECTION_IDS)));
        setContentView(text);
    }
}
