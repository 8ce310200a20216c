/*
 * Shows a voucher's details and a device list parsed from a JSON string passed in the launching
 * intent, and lets the user extend a device's validity by tapping it. A tap opens a confirmation
 * dialog. Confirming shows a progress dialog and, after a fixed delay, sends an add-device request
 * followed by a refetch of device data. The refetched JSON is fed back into populateListView to
 * refresh the same adapter. The voucher code that populateListView stores is sent with each add
 * request, so the list must be populated before any tap. A "403" from either request sends the
 * user back to login.
 */
package mobi.dallario;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import mobi.dallario.internetTask.AddDeviceTask;
import mobi.dallario.internetTask.FetchDeviceDataTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddDeviceActivity extends AppCompatActivity {
	Context context;
	/**
	 * Rebuilt from scratch on every populateListView call. CustomList reads this field directly,
	 * so replacing it and then notifying the adapter is how the list refreshes.
	 */
	private ArrayList<AddDeviceEntity> addDeviceEntities;
	CustomList adapter;
	ListView list;
	Button no;
	Button yes;
	TextView vouchertxt,vouchervaliditytxt,totaltxt,freetxt,extendText;
	/**
	 * Filled by populateListView from "voucher_details"; voucher is later sent with every
	 * add-device request.
	 */
	String voucher,voucherValidity,totalCount,freeCount;
	/**
	 * Progress dialog shown while a request is pending; every outcome of startDeviceFetchTask
	 * closes it through closeDialog.
	 */
	private ProgressDialog dialog1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_device_activity);
		context = getBaseContext();

		list = (ListView) findViewById(R.id.listView);
		vouchertxt = (TextView) findViewById(R.id.voucher);
		vouchervaliditytxt = (TextView) findViewById(R.id.license_count);
		totaltxt = (TextView) findViewById(R.id.totalLicense);
		freetxt = (TextView) findViewById(R.id.freeLicense);
		// The initial data arrives as a JSON string extra; passing true creates and attaches the
		// adapter.
		String json = getIntent().getStringExtra("Json");
		populateListView(json, true);
		list.setDividerHeight(2);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final Dialog dialog = new Dialog(AddDeviceActivity.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(false);
				dialog.setContentView(R.layout.add_device_custom_dialog);
				yes = (Button) dialog.findViewById(R.id.Yes);
				no = (Button) dialog.findViewById(R.id.No);
				extendText = (TextView) dialog.findViewById(R.id.extendTxt);
				// position indexes addDeviceEntities directly, matching CustomList.getItemId, so
				// the row order and the list order must stay the same.
				final AddDeviceEntity entity = addDeviceEntities.get(position);
				extendText.setText("Are you sure you wish to extend validity for "+entity.firstName+"'s "+entity.deviceName +" ?");
				yes.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog1 = new ProgressDialog(AddDeviceActivity.this);
						dialog1.setMessage("Downloading data....");
						dialog1.setCanceledOnTouchOutside(false);
						dialog1.setCancelable(false);
						dialog1.show();
						// The request starts only after 3000 ms, and the confirmation dialog stays
						// open under the progress dialog until then.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								startDeviceFetchTask(entity);
								dialog.dismiss();
								dialog.cancel();
							}
						}, 3000);

					}
				});
				no.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						dialog.cancel();

					}
				});
				dialog.show();
			}
		});
		Drawable upArrow = getResources().getDrawable(R.drawable.back_arrow);
		upArrow.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
		getSupportActionBar().setHomeAsUpIndicator(upArrow);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Commons.setActionBar(getSupportActionBar());

	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(MyContextWrapper.wrap(newBase, Commons.getLang(newBase)));

	}

	@Override
	protected void onResume() {
		super.onResume();
		Analytics.analyticsData(context,AddDeviceActivity.class.getSimpleName());

	}

	/**
	 * Runs two requests in sequence: the add request first and, only when it succeeds, a fetch of
	 * refreshed device data. Every branch closes the progress dialog. On "403" the only choice is
	 * OK, which restarts LoginActivity in a cleared task.
	 */
	private void startDeviceFetchTask(final AddDeviceEntity entity) {
		if (ContextCommons.isNetworkAvailable(this)) {
			AddDeviceTask addDeviceTask = new AddDeviceTask(AddDeviceActivity.this,voucher, entity.deviceId) {
				@Override
				protected void afterExecution(boolean isSuccessful, String requestDeviceId) {
					if ( isSuccessful ) {
						FetchDeviceDataTask deviceDataTask = new FetchDeviceDataTask(AddDeviceActivity.this) {
							@Override
							protected void afterExecution(boolean isSuccessful, String format, String msg) {
								if (isSuccessful) {
									closeDialog();
									// false makes populateListView reuse the existing adapter
									// instead of creating a new one.
									populateListView(msg, false);
									Toast.makeText(AddDeviceActivity.this, entity.firstName + "'s "+entity.deviceName+" added successfully", Toast.LENGTH_LONG).show();
									}
								else if("403".equals(format)) {
									closeDialog();
									AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AddDeviceActivity.this);
									alertDialogBuilder.setMessage("Session expired. Please login again.").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											Intent i = new Intent(AddDeviceActivity.this, LoginActivity.class);
											// NEW_TASK with CLEAR_TASK removes this and all other
											// activities, so back cannot return to the expired
											// session.
											i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
											startActivity(i);
											finish();
										}
									});
									AlertDialog alert = alertDialogBuilder.create();
									alert.show();
								}
									else {
									closeDialog();
									Toast.makeText(AddDeviceActivity.this, format, Toast.LENGTH_LONG).show();
								}
							}
						};
						deviceDataTask.execute();
					}
					else if ("403".equals(requestDeviceId))	{
						closeDialog();
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AddDeviceActivity.this);
						alertDialogBuilder.setMessage("Session expired. Please login again.").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent i = new Intent(AddDeviceActivity.this, LoginActivity.class);
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(i);
								finish();
							}
						});
						AlertDialog alert = alertDialogBuilder.create();
						alert.show();
					}
					else {
						closeDialog();
						Toast.makeText(AddDeviceActivity.this,requestDeviceId, Toast.LENGTH_LONG).show();
					}
				}
			};
			addDeviceTask.execute();
		} else {
			// The progress dialog was opened before this method ran, so it must be closed on the
			// offline path too.
			closeDialog();
			Toast.makeText(this, "Internet is unavailable. Please turn ON mobile data", Toast.LENGTH_LONG).show();
		}
	}
	private void closeDialog()
	{
		// Guards against being called before any progress dialog has been created.
		if (dialog1!= null) {
			dialog1.dismiss();
			dialog1.cancel();
		}
	}

	/**
	 * Parses voucher details and the device list from json. A missing or malformed
	 * "voucher_details" object is not fatal: the inner catch hides the voucher panel, shows the
	 * no-voucher message and gives the list weight 4 to fill the space. Any other JSON error,
	 * including a missing "device_details" array, reaches the outer handler, which only logs it
	 * and skips the adapter step below.
	 */
	public void populateListView(String json, boolean firstTime) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			TextView noVoucher = (TextView) findViewById(R.id.noVoucher);
			try{
				JSONObject vdJson = jsonObj.getJSONObject("voucher_details");
				 voucher = vdJson.getString("voucher");
				 totalCount = vdJson.getString("user_count");
				 voucherValidity = vdJson.getString("duration");
				 freeCount = vdJson.getString("free_count");
				vouchertxt.setText(voucher);
				// duration is shown with a " days" suffix, so "30" becomes "30 days".
				vouchervaliditytxt.setText(voucherValidity+" days");
				totaltxt.setText(totalCount);
				freetxt.setText(freeCount);
				noVoucher.setVisibility(View.GONE);
			}catch (JSONException e){
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 0);
				lp.weight=4.0f;
				list.setLayoutParams(lp);
				noVoucher.setVisibility(View.VISIBLE);
				ScrollView scroll = (ScrollView) findViewById(R.id.scrollView);
				scroll.setVisibility(View.GONE);
			}


			JSONArray listDeviceString = jsonObj.getJSONArray("device_details");
			addDeviceEntities = new ArrayList<>();
			for (int i = 0; i < listDeviceString.length(); i++) {
				JSONObject state_obj = listDeviceString.getJSONObject(i);
				AddDeviceEntity addDeviceEntity = new AddDeviceEntity();
				addDeviceEntity.firstName = state_obj.getString("first_name");
				addDeviceEntity.deviceName = state_obj.getString("device_name");
				String expiryDate=state_obj.getString("expiry_date");
				// expiry_date arrives as a millisecond string and is turned into display text by
				// Commons.millisecToDate.
				addDeviceEntity.expiryDate = Commons.millisecToDate(expiryDate);
				addDeviceEntity.deviceId = state_obj.getString("device_id");
				addDeviceEntities.add(addDeviceEntity);

			}
			// The first call must pass true, because the false branch relies on adapter already
			// existing.
			if (firstTime) {
				adapter = new CustomList();
				list.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
				list.invalidateViews();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		switch (id)
		{
			// The action-bar up arrow simply closes this screen.
			case android.R.id.home:
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Adapter over addDeviceEntities. It holds no copy of its own, so it always shows whatever
	 * list the field currently references.
	 */
	public class CustomList extends BaseAdapter {

		@Override
		public int getCount() {
			return addDeviceEntities.size();
		}

		@Override
		public Object getItem(int position) {
			return addDeviceEntities.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Holder for the list items.
		 */
		private class ViewHolder {
			TextView firstName;
			TextView expiryDate;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// Recycled rows reuse the ViewHolder stored in their tag, which avoids repeated
			// findViewById calls.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.add_device_listitem, null);
				holder = new ViewHolder();
				holder.firstName = (TextView) convertView.findViewById(R.id.firstName);
				holder.expiryDate = (TextView) convertView.findViewById(R.id.expiryDate);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			AddDeviceEntity addDeviceEntity = addDeviceEntities.get(position);
			// The row label joins owner and device, so first name "A" and device "Phone" give "A's
			// Phone".
			holder.firstName.setText(addDeviceEntity.firstName+"'s "+addDeviceEntity.deviceName);
			holder.expiryDate.setText(addDeviceEntity.expiryDate);
			return convertView;
		}
	}
}
