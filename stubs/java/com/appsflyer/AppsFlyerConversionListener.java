// Stand-in for the AppsFlyer SDK (com.appsflyer:af-android-sdk, not served by Maven Central): the
// attribution callbacks. No attribution service is reachable here, so the stand-in never calls them.
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {
    void onInstallConversionDataLoaded(Map<String, String> conversionData);

    void onInstallConversionFailure(String errorMessage);

    void onAppOpenAttribution(Map<String, String> conversionData);

    void onAttributionFailure(String errorMessage);
}
