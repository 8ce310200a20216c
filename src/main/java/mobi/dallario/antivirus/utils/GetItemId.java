package mobi.dallario.antivirus.utils;

import android.content.Context;

/**
 * Resource ids looked up by name in the app's own package; 0 when there is no such resource.
 */
public class GetItemId {

    public static int getItemId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getStringResIDByName(Context context, String name) {
        return getItemId(context, "string", name);
    }

    public static int getDrawableResIDByName(Context context, String name) {
        return getItemId(context, "drawable", name);
    }

    public static int getLayoutResIDByName(Context context, String name) {
        return getItemId(context, "layout", name);
    }

    public static int getIdResIDByName(Context context, String name) {
        return getItemId(context, "id", name);
    }

    public static int getColorResIDByName(Context context, String name) {
        return getItemId(context, "color", name);
    }

    public static int getStyleResIDByName(Context context, String name) {
        return getItemId(context, "style", name);
    }

    public static int getAttrResIDByName(Context context, String name) {
        return getItemId(context, "attr", name);
    }

    /** An id array (e.g. a styleable) of the generated R class, found by name; null when absent. */
    public static int[] getItemIdArray(Context context, String type, String name) {
        try {
            return (int[]) Class.forName(context.getPackageName() + ".R$" + type).getField(name).get(null);
        } catch (Exception e) {
            return null;
        }
    }
}
