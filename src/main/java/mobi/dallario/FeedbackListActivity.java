/*
 * Feedback screen that offers a contact form and an app-rating dialog through the Zendesk SDK.
 * onCreate sets an anonymous identity and a ticket form id on the shared ZendeskConfig instance,
 * so both actions started later from selectItem use them. selectItem picks the action from the
 * clicked view's id.
 */
package mobi.dallario;

import android.content.Context;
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

import java.util.Arrays;
import java.util.List;

public class FeedbackListActivity extends AppCompatActivity {

	Context context;
	/**
	 * Ticket form id given to ZendeskConfig in onCreate so that tickets sent from this screen use
	 * that form.
	 */
	private static final long TICKET_FORM_ID = 62599;
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedbacklist);

		context = getBaseContext();
		
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			Drawable icon = getResources().getDrawable(R.drawable.back_arrow);
			icon.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
			getSupportActionBar().setHomeAsUpIndicator(icon);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
			Commons.setActionBar(getSupportActionBar());
		}
		// The identity carries no user details, and it is set before any Zendesk screen can be
		// opened from selectItem.
		Identity identity = new AnonymousIdentity.Builder().build();
		ZendeskConfig.INSTANCE.setIdentity(identity);
		ZendeskConfig.INSTANCE.setTicketFormId(TICKET_FORM_ID);
	}


	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(MyContextWrapper.wrap(base, Commons.getLang(base)));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Analytics.analyticsData(context, FeedbackListActivity.class.getSimpleName());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public void selectItem(View v) {

		switch (v.getId()) {
			case R.id.ask:
				// Opens the SDK's contact screen with the feedback configuration supplied here.
				ContactZendeskActivity.startActivity(this, new SampleFeedbackConfiguration());
				break;
			case R.id.rate:
				// Builds a dialog with store-rating, send-feedback and don't-remind-me buttons.
				// Feedback sent from it uses the fixed tags, extra info and subject returned
				// below.
				RateMyAppDialog dialog =new RateMyAppDialog.Builder(this)
						.withAndroidStoreRatingButton()
						.withSendFeedbackButton(new ZendeskFeedbackConfiguration() {

							@Override
							public List<String> getTags() {

								return Arrays.asList("tag1", "tag2");
							}

							@Override
							public String getAdditionalInfo() {

								return "Additional info.";
							}

							@Override
							public String getRequestSubject() {

								return "Remember the date feedback";
							}
						}).withDontRemindMeAgainButton()
						.build();
				// showAlways displays the dialog on every tap of this item.
				dialog.showAlways(this);
				break;
		}
	}

}
