package mobi.dallario.antivirus.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Looks up resources by name through GetItemId. Every method checks the context before the lookup.
 */
public class AVLR {

	public static final String AVLR_ERROR = "AVLR's context is Null!";

	public static int stringId(Context context, String name) {
		checkContext(context);
		return GetItemId.getStringResIDByName(context, name);
	}

	public static int itemId(Context context, String type, String name) {
		checkContext(context);
		return GetItemId.getItemId(context, type, name);
	}

	public static int drawableId(Context context, String name) {
		checkContext(context);
		return GetItemId.getDrawableResIDByName(context, name);
	}

	public static int layout(Context context, String name) {
		checkContext(context);
		return GetItemId.getLayoutResIDByName(context, name);
	}
	
	public static int id(Context context, String name) {
		checkContext(context);
		return GetItemId.getIdResIDByName(context, name);
	}
	
	/**
	 * Returns the resolved color value, not a resource id, unlike the other int methods.
	 */
	public static int color(Context context, String name) {
		checkContext(context);
		return context.getResources().getColor(GetItemId.getColorResIDByName(context, name));
	}
	
	
	/**
	 * Returns the loaded string, not its id, as drawable does with its image.
	 */
	public static String string(Context context, String name){
		checkContext(context);
		return context.getResources().getString(GetItemId.getStringResIDByName(context, name));
	}
	
	public static Drawable drawable(Context context, String name){
		checkContext(context);
		return context.getResources().getDrawable(GetItemId.getDrawableResIDByName(context, name));
	}
	
	
	public static int[] array(Context context, String type, String name) {
		checkContext(context);
		return GetItemId.getItemIdArray(context, type, name);
	}

	public static int style(Context context, String name) {
		checkContext(context);
		return GetItemId.getStyleResIDByName(context, name);
	}

	public static int attr(Context context, String name) {
		checkContext(context);
		return GetItemId.getAttrResIDByName(context, name);
	}
	
	
	/**
	 * Fails here with AVLR_ERROR as the message, so a null context is reported before any lookup.
	 */
	private static void checkContext(Context context) {
		if (context == null)
			throw new NullPointerException(AVLR_ERROR);
	}
}
