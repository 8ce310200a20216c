// Stand-in for Google Play services base (not served by Maven Central): the API client. The account
// is the one given to the Builder, else the one chosen for this app through AccountChoiceActivity.
// With an account, connect() succeeds (onConnected is posted to the main thread); without one it
// fails with SIGN_IN_REQUIRED and the account choice as its resolution.
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(com.google.android.gms.common.ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failed = new ArrayList<>();
        private String accountName;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failed.add(listener);
            return this;
        }

        public Builder setAccountName(String accountName) {
            this.accountName = accountName;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failed;
    private String accountName;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        callbacks = builder.callbacks;
        failed = builder.failed;
        accountName = builder.accountName;
    }

    public void connect() {
        if (connected) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    return;
                }
                if (getAccountName() == null) {
                    ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                            new Intent(context, AccountChoiceActivity.class));
                    for (OnConnectionFailedListener l : new ArrayList<>(failed)) {
                        l.onConnectionFailed(result);
                    }
                    return;
                }
                connected = true;
                for (ConnectionCallbacks c : new ArrayList<>(callbacks)) {
                    c.onConnected(null);
                }
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        connected = false;
    }

    /** Forgets the chosen account and connects again, so the user is asked for an account. */
    public PendingResult<Status> clearDefaultAccountAndReconnect() {
        accountName = null;
        AccountChoiceActivity.choose(context, null);
        connected = false;
        connect();
        return new PendingResult<>(new Status(Status.SUCCESS));
    }

    public Context getContext() {
        return context;
    }

    /** The Builder's account, else the account chosen for this app, else null. */
    public String getAccountName() {
        return accountName != null ? accountName : AccountChoiceActivity.chosen(context);
    }
}
