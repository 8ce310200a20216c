// Stand-in for Answers (com.crashlytics.sdk.android:answers, not served by Maven Central): the
// common part of the events, an ordered map of the attributes put on it.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

abstract class AnswersEvent<T extends AnswersEvent<T>> {
    private final String type;
    private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();

    AnswersEvent(String type) {
        this.type = type;
    }

    @SuppressWarnings("unchecked")
    T put(String key, Object value) {
        attributes.put(key, value);
        return (T) this;
    }

    @Override
    public String toString() {
        return type + attributes;
    }
}
