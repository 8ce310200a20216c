// Stand-in for Google Play services base (not served by Maven Central): the sign-in resolution that a
// connection without an account offers. It opens the system's choice of Google accounts; the account
// picked becomes this app's Play services account, which GoogleApiClient then connects with.
package com.google.android.gms.common.api;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class AccountChoiceActivity extends Activity {
    private static final String PREFS = "play-services-standin", ACCOUNT = "account";

    /** The account chosen for this app, or null. */
    static String chosen(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(ACCOUNT, null);
    }

    static void choose(Context context, String account) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(ACCOUNT, account).apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            startActivityForResult(AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
                    null, null, null, null), 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String account = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (resultCode == RESULT_OK && account != null) {
            choose(this, account);
        }
        setResult(resultCode == RESULT_OK && account != null ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
