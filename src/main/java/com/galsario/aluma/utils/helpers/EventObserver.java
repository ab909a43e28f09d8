/*
 * Observes LiveData carrying one-shot Events and passes content to onEventUnhandledContent only on
 * first retrieval, skipping handled or null content.
 */
package com.galsario.aluma.utils.helpers;

import androidx.lifecycle.Observer;

public class EventObserver<T> implements Observer<Event<T>> {
    public void onEventUnhandledContent(T content) {
    }

    @Override
    public void onChanged(Event<T> event) {
        T content = event.getContentIfNotHandled();
        if (content != null) {
            onEventUnhandledContent(content);
        }
    }
}
