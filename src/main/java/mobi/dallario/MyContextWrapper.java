/*
 * Builds a context wrapper whose configuration uses the requested language, then overrides the
 * SERIF typeface on it based on a stored setting. The locale step takes one of three paths by API
 * level: API 17 and above get a new configuration context, while older versions change the
 * existing resources in place. Failures in either step are printed and swallowed, so a wrapper is
 * always returned.
 */
package mobi.dallario;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

import mobi.dallario.db.queries.SelectQueries;
import mobi.dallario.enums.Settings;

public class MyContextWrapper extends ContextWrapper {
    private static String mcc ="";
    private static String mnc ="";
    private String changes_laungage="";

    public MyContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context context, String language) {
        Configuration config;
        // This default wraps the unchanged context. It is what gets returned below API 17, or if
        // anything throws before a new context is made.
        MyContextWrapper wrapper=new MyContextWrapper(context);
        try{
            Resources res = context.getResources();
             config = res.getConfiguration();
            Locale loc = new Locale(language);
            if (Build.VERSION.SDK_INT >= 24) {
                config.setLocale(loc);
                LocaleList localeList = new LocaleList(loc);
                LocaleList.setDefault(localeList);
                config.setLocales(localeList);
                context = context.createConfigurationContext(config);
                wrapper = new MyContextWrapper(context);
            } else if (Build.VERSION.SDK_INT >= 17) {
                config.setLocale(loc);
                context = context.createConfigurationContext(config);
                wrapper = new MyContextWrapper(context);

            } else {
                config.locale = loc;
                res.updateConfiguration(config,res.getDisplayMetrics());
            }

            try {

                mcc = SelectQueries.getSetting(context, Settings.DEVICE_MODEL);
                if (mcc != null && !"".equalsIgnoreCase(mcc)) {
                    // Only the exact value 470, ignoring case, selects the first font asset. Any
                    // other value, including an empty or null one, gets the second asset.
                    if ("470".equalsIgnoreCase(mcc)) {
                        TypefaceUtil.overrideFont(wrapper, "SERIF", "fonts/ROBIUNICODEMAIN_0.ttf");
                    } else {
                        TypefaceUtil.overrideFont(wrapper, "SERIF", "fonts/DALLARIO Normal 2 HelveticaNeue Medium.ttf");
                    }
                } else {
                    TypefaceUtil.overrideFont(wrapper, "SERIF", "fonts/DALLARIO Normal 2 HelveticaNeue Medium.ttf");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }



        }
        catch(Exception e)
        {
            e.printStackTrace();
        }


        return wrapper;
    }
}
