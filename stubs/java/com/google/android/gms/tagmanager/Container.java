// Stand-in for Google Tag Manager (play-services-tagmanager, not served by Maven Central): the
// container's string values; a missing key gives "".
package com.google.android.gms.tagmanager;

import java.util.HashMap;
import java.util.Map;

public class Container {
    private final Map<String, String> values;

    public Container(Map<String, String> values) {
        this.values = new HashMap<>(values);
    }

    public String getString(String key) {
        String value = values.get(key);
        return value != null ? value : "";
    }
}
