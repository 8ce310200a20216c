package mobi.dallario;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

/**
 * Replaces one of the system default typefaces (for example "SERIF") with a font from assets, so
 * every view that uses that family shows the app's font.
 */
public class TypefaceUtil {
    private static final String TAG = "TypefaceUtil";

    public static void overrideFont(Context context, String defaultFontNameToOverride, String customFontFileNameInAssets) {
        try {
            final Typeface customFontTypeface = Typeface.createFromAsset(context.getAssets(), customFontFileNameInAssets);
            final Field defaultFontTypefaceField = Typeface.class.getDeclaredField(defaultFontNameToOverride);
            defaultFontTypefaceField.setAccessible(true);
            defaultFontTypefaceField.set(null, customFontTypeface);
        } catch (Exception e) {
            Logger.d(TAG, "Can not set custom font " + customFontFileNameInAssets + " instead of " + defaultFontNameToOverride + ": " + e);
        }
    }
}
