// Stand-in for Answers (com.crashlytics.sdk.android:answers, not served by Maven Central): a named
// custom event.
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent<CustomEvent> {
    public CustomEvent(String eventName) {
        super("CustomEvent");
        put("name", eventName);
    }
}
