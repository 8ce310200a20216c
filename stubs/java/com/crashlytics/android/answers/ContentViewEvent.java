// Stand-in for Answers (com.crashlytics.sdk.android:answers, not served by Maven Central): a
// content-view event with fluent setters.
package com.crashlytics.android.answers;

public class ContentViewEvent extends AnswersEvent<ContentViewEvent> {
    public ContentViewEvent() {
        super("ContentViewEvent");
    }

    public ContentViewEvent putContentName(String contentName) {
        return put("contentName", contentName);
    }

    public ContentViewEvent putContentType(String contentType) {
        return put("contentType", contentType);
    }

    public ContentViewEvent putContentId(String contentId) {
        return put("contentId", contentId);
    }
}
