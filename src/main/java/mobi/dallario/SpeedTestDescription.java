package mobi.dallario;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows activity_speed_test_description, with no logic beyond that layout.
 */
public class SpeedTestDescription extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_test_description);
    }
}
