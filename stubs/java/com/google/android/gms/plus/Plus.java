// Stand-in for Google+ (play-services-plus, not served by Maven Central): the API handle and the
// signed-in account's name, which is the stand-in GoogleApiClient's account.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Plus {
    public static final Api API = new Api("Plus.API");
    public static final Account AccountApi = new Account();

    private Plus() {
    }

    public static final class Account {
        private Account() {
        }

        public String getAccountName(GoogleApiClient client) {
            return client.getAccountName();
        }
    }
}
