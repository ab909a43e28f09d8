/*
 * A MutableLiveData whose observeEvent wrapper forwards each set value at most once. setValue
 * raises a pending flag and the wrapper clears it atomically before forwarding, so a consumed
 * value is not replayed to an observer that subscribes again.
 */
package com.galsario.aluma.utils.helpers;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

public class SingleLiveEvent<T> extends MutableLiveData<T> {
    private final AtomicBoolean mPending = new AtomicBoolean(false);

    public SingleLiveEvent() {
        super();
    }

    public void observeEvent(LifecycleOwner owner, final Observer<T> observer) {
        // With several observers, the first wrapper to clear the flag gets the value and the
        // others see false and skip it.
        if (hasActiveObservers()) {
            Timber.w("Multiple observers registered but only one will be notified of changes.");
        }

        // Observe the internal MutableLiveData
        super.observe(owner, v -> {
            if (mPending.compareAndSet(true, false)) {
                observer.onChanged(v);
            }
        });
    }

    @Override
    public void setValue(T t) {
        mPending.set(true);
        super.setValue(t);
    }

    /**
     * Fires an event with no payload; observers receive null.
     */
    public void call() {
        setValue(null);
    }
}
