// Stand-in for the Zendesk SDK (com.zendesk:sdk, not served by Maven Central): the rate-my-app
// prompt as a plain AlertDialog listing the buttons that were added: rate in the store (opens the
// app's store page), send feedback (opens ContactZendeskActivity) and don't remind me (closes).
package com.zendesk.sdk.rating.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.zendesk.sdk.feedback.ZendeskFeedbackConfiguration;
import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;

import java.util.ArrayList;
import java.util.List;

public class RateMyAppDialog {
    private static final String RATE = "Rate this app";
    private static final String FEEDBACK = "Send feedback";
    private static final String DONT_REMIND = "Don't remind me again";

    private final List<String> buttons;
    private final ZendeskFeedbackConfiguration feedbackConfiguration;

    private RateMyAppDialog(List<String> buttons, ZendeskFeedbackConfiguration feedbackConfiguration) {
        this.buttons = buttons;
        this.feedbackConfiguration = feedbackConfiguration;
    }

    public void showAlways(final FragmentActivity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Rate this app")
                .setItems(buttons.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String button = buttons.get(which);
                        if (RATE.equals(button)) {
                            openStorePage(activity);
                        } else if (FEEDBACK.equals(button)) {
                            ContactZendeskActivity.startActivity(activity, feedbackConfiguration);
                        }
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private static void openStorePage(FragmentActivity activity) {
        String pkg = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
        }
    }

    public static class Builder {
        private final List<String> buttons = new ArrayList<String>();
        private ZendeskFeedbackConfiguration feedbackConfiguration;

        public Builder(FragmentActivity activity) {
        }

        public Builder withAndroidStoreRatingButton() {
            buttons.add(RATE);
            return this;
        }

        public Builder withSendFeedbackButton(ZendeskFeedbackConfiguration configuration) {
            feedbackConfiguration = configuration;
            buttons.add(FEEDBACK);
            return this;
        }

        public Builder withDontRemindMeAgainButton() {
            buttons.add(DONT_REMIND);
            return this;
        }

        public RateMyAppDialog build() {
            return new RateMyAppDialog(new ArrayList<String>(buttons), feedbackConfiguration);
        }
    }
}
