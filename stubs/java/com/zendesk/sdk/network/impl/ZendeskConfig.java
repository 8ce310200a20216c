// Stand-in for the Zendesk SDK (com.zendesk:sdk, not served by Maven Central): holds the help-desk
// settings the app gives it; the stand-in screens show them.
package com.zendesk.sdk.network.impl;

import android.content.Context;
import android.util.Log;

import com.zendesk.sdk.model.access.Identity;

public enum ZendeskConfig {
    INSTANCE;

    private String zendeskUrl;
    private String applicationId;
    private String oauthClientId;
    private Identity identity;
    private Long ticketFormId;

    public void init(Context context, String zendeskUrl, String applicationId, String oauthClientId) {
        this.zendeskUrl = zendeskUrl;
        this.applicationId = applicationId;
        this.oauthClientId = oauthClientId;
        Log.d("ZendeskConfig", "init " + zendeskUrl + " app " + applicationId);
    }

    public void setIdentity(Identity identity) {
        this.identity = identity;
    }

    public void setTicketFormId(long ticketFormId) {
        this.ticketFormId = ticketFormId;
    }

    public String getZendeskUrl() {
        return zendeskUrl;
    }

    public Identity getIdentity() {
        return identity;
    }

    public Long getTicketFormId() {
        return ticketFormId;
    }
}
