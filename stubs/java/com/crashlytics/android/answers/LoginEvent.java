// Stand-in for Answers (com.crashlytics.sdk.android:answers, not served by Maven Central): a login
// event with fluent setters.
package com.crashlytics.android.answers;

public class LoginEvent extends AnswersEvent<LoginEvent> {
    public LoginEvent() {
        super("LoginEvent");
    }

    public LoginEvent putMethod(String method) {
        return put("method", method);
    }

    public LoginEvent putSuccess(boolean success) {
        return put("success", success);
    }
}
