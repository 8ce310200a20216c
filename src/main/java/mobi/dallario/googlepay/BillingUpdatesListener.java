/*
 * Callbacks for when billing setup finishes and for the result of consuming a purchase token.
 */
package mobi.dallario.googlepay;

import com.android.billingclient.api.BillingClient;

public interface BillingUpdatesListener {

    void onBillingClientSetupFinished();

    void onConsumeFinished(String token, @BillingClient.BillingResponse int result);

}
