// Stand-in for the Zendesk SDK (com.zendesk:sdk, not served by Maven Central): who the help-desk
// requests are made for.
package com.zendesk.sdk.model.access;

public interface Identity {
}
