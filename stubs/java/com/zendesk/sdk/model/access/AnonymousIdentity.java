// Stand-in for the Zendesk SDK (com.zendesk:sdk, not served by Maven Central): an identity with no
// name or e-mail.
package com.zendesk.sdk.model.access;

public class AnonymousIdentity implements Identity {
    private AnonymousIdentity() {
    }

    @Override
    public String toString() {
        return "anonymous";
    }

    public static class Builder {
        public Identity build() {
            return new AnonymousIdentity();
        }
    }
}
