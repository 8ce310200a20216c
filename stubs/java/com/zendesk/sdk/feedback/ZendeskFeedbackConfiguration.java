// Stand-in for the Zendesk SDK (com.zendesk:sdk, not served by Maven Central): what a feedback
// ticket is filed with.
package com.zendesk.sdk.feedback;

import java.util.List;

public interface ZendeskFeedbackConfiguration {
    List<String> getTags();

    String getAdditionalInfo();

    String getRequestSubject();
}
