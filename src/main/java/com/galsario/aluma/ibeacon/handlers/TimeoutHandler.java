package com.galsario.aluma.ibeacon.handlers;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Calls back with an item once it has not been passed again for the timeout. Each item has its
 * own timer, restarted by every pass. Runs on the main looper.
 */
public class TimeoutHandler<T> {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<T, Runnable> pending = new HashMap<>();
    private final TimeoutCallback<T> callback;
    private final long timeoutInMillis;

    public TimeoutHandler(TimeoutCallback<T> callback, long timeoutInMillis) {
        this.callback = callback;
        this.timeoutInMillis = timeoutInMillis;
    }

    public synchronized void passItem(final T item) {
        Runnable runnable = pending.remove(item);
        if (runnable != null) handler.removeCallbacks(runnable);
        runnable = () -> {
            synchronized (TimeoutHandler.this) {
                pending.remove(item);
            }
            callback.timedOut(item);
        };
        pending.put(item, runnable);
        handler.postDelayed(runnable, timeoutInMillis);
    }

    public interface TimeoutCallback<T> {
        void timedOut(T item);
    }
}
