/*
 * Supplies a ViewPager with one page per image resource id in the list, each page inflated from
 * the sliding-images layout and holding an ImageView. The constructor captures the screen size
 * once, and instantiateItem uses it as the target size when decoding each bitmap. destroyItem
 * removes the same view that instantiateItem returned as the page key.
 */
package mobi.dallario.login;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

import mobi.dallario.Commons;
import mobi.dallario.R;

public class SlidingImage_Adapter extends PagerAdapter {

	private ArrayList<Integer> IMAGES;
	private LayoutInflater inflater;
	private Context context;
	private int reqWidth, reqHeight;

	public SlidingImage_Adapter(Context context, ArrayList<Integer> IMAGES) {
		this.context = context;
		this.IMAGES = IMAGES;
		inflater = LayoutInflater.from(context);

		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		reqWidth = displayMetrics.widthPixels;
		// Target decode size is the full screen width by a third of its height, e.g. a 1080x1920
		// screen gives 1080x640; it is computed only here, so a later rotation is not reflected.
		reqHeight = displayMetrics.heightPixels / 3;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		return IMAGES.size();
	}

	@Override
	public Object instantiateItem(ViewGroup view, int position) {
		View imageLayout = inflater.inflate(R.layout.slidingimages_layout, view, false);

		ImageView imageView = (ImageView) imageLayout
				.findViewById(R.id.image);
		imageView.setImageBitmap(Commons.decodeSampledBitmapFromResource(context.getResources(), IMAGES.get(position), reqWidth, reqHeight));

		// The inflated layout is both added to the container and returned as the page key, which
		// is why isViewFromObject can compare with equals and destroyItem can cast the key back to
		// a View.
		view.addView(imageLayout, 0);

		return imageLayout;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view.equals(object);
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

}
