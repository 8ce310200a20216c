// Stand-in for Google Tag Manager (play-services-tagmanager, not served by Maven Central): holds
// the loaded container.
package com.google.android.gms.tagmanager;

public interface ContainerHolder {
    Container getContainer();
}
