/*
 * Walks the user through a fixed sequence of feature pages after registration. Each page pairs an
 * image from IMAGES with HTML text from txt at the same index. onCreate shows page 0, and the nxt
 * click handler, shared by three buttons, advances elementnum. The skip and finish buttons open
 * the thank-you screen. Back asks for confirmation before exiting.
 */
package mobi.dallario;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import mobi.dallario.login.ActivityThanku;

public class AfterRegistrationActivity extends AppCompatActivity {
	private static final String TAG = "AfterRegistrationAct";
	Context context;
	TextView dscr;
	Button finish,nxt,skip,end;
	LinearLayout btnll;
	String btnText;
	ImageView dscr_img;
	 /**
	  * Page images. Their count sets the number of pages, and txt is read with the same index, so
	  * txt needs at least as many entries.
	  */
	 private static final Integer[] IMAGES={R.drawable.walkthruthiefie,R.drawable.unlostable,R.drawable.walkthrusiren
			 ,R.drawable.walkthrumivac,R.drawable.walkthruxfit,R.drawable.walkthrusimx};
	int txt[]= {R.string.thifie_txt,R.string.locate_txt,R.string.siren_txt,R.string.mivac_txt,R.string.xfit_txt,R.string.siren_txt};
	/**
	 * Index of the next page to show. Page 0 is already shown in onCreate, so this starts at 1.
	 */
	int elementnum=1;
		@Override
		protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_after_registration);
		context = getBaseContext();
		btnll =(LinearLayout) findViewById (R.id.btnll);
        end = (Button) findViewById(R.id.finish);
		nxt = (Button) findViewById(R.id.nxt);
		skip = (Button) findViewById(R.id.skip);
		dscr_img = (ImageView)findViewById (R.id.dscr_img);
		dscr = (TextView)findViewById (R.id.dscr);
		dscr_img.setImageDrawable(getResources().getDrawable(IMAGES[0]));
		Spanned sp = Html.fromHtml(getString(txt[0]));
		dscr.setText(sp);
		}

		@Override
		protected void attachBaseContext(Context newBase)
		{
			super.attachBaseContext(MyContextWrapper.wrap(newBase, Commons.getLang(newBase)));

		}
		@Override
		protected void onResume() {
			super.onResume();
			Analytics.analyticsData(context,AfterRegistrationActivity.class.getSimpleName());
		}
		/**
		 * Shared click handler that dispatches on the view id; each branch records the tapped
		 * button's label as an analytics event.
		 */
		public void nxt(View v){
			switch(v.getId()){
				case R.id.nxt :
					btnText = nxt.getText().toString();
					Analytics.buttonEvent(AfterRegistrationActivity.class.getSimpleName(),btnText);
					// With six images, taps show pages 1 to 5. After the fifth tap elementnum is
					// 6, equal to IMAGES.length, so the next/skip row is hidden and the finish
					// button appears. Any further taps change nothing.
					if (elementnum<=IMAGES.length-1){
						Log.d(TAG, "elementnum :" + elementnum + " length :" + IMAGES.length);
						dscr_img.setImageDrawable(getResources().getDrawable(IMAGES[elementnum]));
						Spanned sp = Html.fromHtml(getString(txt[elementnum]));
						dscr.setText(sp);
						elementnum++;
						if (elementnum==IMAGES.length) {
							btnll.setVisibility(View.GONE);
							end.setVisibility(View.VISIBLE);
						}
					}

					break;
				case R.id.skip:
					btnText = skip.getText().toString();
					Analytics.buttonEvent(AfterRegistrationActivity.class.getSimpleName(),btnText);
					Intent intent = new Intent(this, ActivityThanku.class);
					startActivity(intent);
					finish();
					break;
				case R.id.finish :
					btnText = end.getText().toString();
					Analytics.buttonEvent(AfterRegistrationActivity.class.getSimpleName(),btnText);
					Intent intent1 = new Intent(this, ActivityThanku.class);
					startActivity(intent1);
					finish();
					break;
		}

	}
		@Override
		public void onBackPressed() {
			// Cancel's listener is empty, so choosing it only closes the dialog and keeps the
			// current page.
			new AlertDialog.Builder(this)
					.setTitle("dallaRio")
					.setMessage("Do you wish to exit dallaRio?")
					.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							finish();
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {

						}
					})
					.show();
		}


}
