package mobi.dallario;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

/**
 * The dashboard the app opens. The screen itself is CustomDashboardActivity; this class is the
 * map callback its onCreate casts itself to, and the type login.DeviceInfoTask checks for.
 */
public class DirectCustomDashboardActivity extends CustomDashboardActivity implements OnMapReadyCallback {

    @Override
    public void onMapReady(GoogleMap googleMap) {
        miMap = googleMap;
        // onResume has usually read the last location before the map arrives: draw it now.
        if (!lat.trim().isEmpty()) {
            getMap(lat, lon, acc, locDt);
        }
    }
}
