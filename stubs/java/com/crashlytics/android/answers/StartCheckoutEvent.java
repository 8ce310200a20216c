// Stand-in for Answers (com.crashlytics.sdk.android:answers, not served by Maven Central): a
// start-checkout event with fluent setters.
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;

public class StartCheckoutEvent extends AnswersEvent<StartCheckoutEvent> {
    public StartCheckoutEvent() {
        super("StartCheckoutEvent");
    }

    public StartCheckoutEvent putTotalPrice(BigDecimal totalPrice) {
        return put("totalPrice", totalPrice);
    }

    public StartCheckoutEvent putCurrency(Currency currency) {
        return put("currency", currency);
    }

    public StartCheckoutEvent putItemCount(int itemCount) {
        return put("itemCount", itemCount);
    }
}
