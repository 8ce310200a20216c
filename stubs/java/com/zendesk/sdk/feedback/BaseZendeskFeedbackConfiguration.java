// Stand-in for the Zendesk SDK (com.zendesk:sdk, not served by Maven Central): base class for the
// app's feedback configurations.
package com.zendesk.sdk.feedback;

public abstract class BaseZendeskFeedbackConfiguration implements ZendeskFeedbackConfiguration {
}
