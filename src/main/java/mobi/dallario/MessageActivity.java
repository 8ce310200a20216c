/*
 * Shows the text passed in the "info" extra in a window that can appear over the lock screen and
 * turns the screen on.
 */
package mobi.dallario;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class MessageActivity extends Activity {
	private Context context;
	private String name = "MessageActivity";
	TextView txt;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);

		// Outside touches don't close it; only the back key finishes it.
		this.setFinishOnTouchOutside(false);

		context = getBaseContext();

		txt = (TextView) findViewById(R.id.textView1);
		Intent viewIntent = getIntent();
		String msg = viewIntent.getStringExtra("info");
		txt.setText(msg);
		Window window = getWindow();
		// These flags let the message show over the keyguard, dismiss the keyguard and wake the
		// screen.
		window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Analytics.analyticsData(context, name);
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
}
