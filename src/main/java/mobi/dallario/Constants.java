package mobi.dallario;

import android.os.Environment;

import java.io.File;

/**
 * App-wide constants: the working folders on external storage, the log file, the slider images
 * and the vendor server's address.
 */
public class Constants {

    /** The app's working folder (no trailing separator): backups, log zips and reports. */
    public static final String fldr = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Dallario";

    /** Full path of the log file that Logger appends to. */
    public static final String logFileName = fldr + File.separator + "dallario_log.txt";

    /** Folder for the LB_*.txt report files. */
    public static final String IMG_PATH = fldr + File.separator + "reports";

    /** Folder for downloaded notification images, with a trailing separator. */
    public static final String FLDR_NOTIFICATIONS_IMAGES = fldr + File.separator + "notifications" + File.separator;

    /** Images of the sliders on the start and plan screens. */
    public static final int[] SLIDER_IMAGES = {R.drawable.slider1, R.drawable.slider2, R.drawable.slider3, R.drawable.slider4};

    /** Number of slider pages; the auto-scroll index wraps to 0 here. */
    public static final int NUM_PAGES = 4;

    static {
        new File(fldr).mkdirs();
    }

    /**
     * The vendor server's address (scheme, host and optional port, no trailing slash). Every
     * vendor URL in the app is this address plus its path. The system property dallario.server
     * points it elsewhere, e.g. at the local server stand-in.
     */
    public static String serverUrl() {
        return System.getProperty("dallario.server", "https://app.dallario.mobi");
    }
}
