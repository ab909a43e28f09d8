/*
 * A Timber tree that drops debug, info and verbose messages and sends the rest to the Android log.
 * Short messages go out in one call; longer ones are cut at newlines and then into chunks of at
 * most 4000 characters.
 */
package com.galsario.aluma.utils.helpers;

import android.util.Log;

import timber.log.Timber;

public class ReleaseTree extends Timber.Tree {
    private static final int MAX_LOG_LENGTH = 4000;

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        if (isLoggable(tag, priority)) {
            // Message is short enough, no need to split it
            if (message.length() < MAX_LOG_LENGTH) {
                if (priority == Log.ASSERT) {
                    // ASSERT is routed through Log.wtf instead of println.
                    Log.wtf(tag, message);
                } else {
                    Log.println(priority, tag, message);
                }
                return;
            }

            // Split by line, then ensure each line can fit into Log's maximum length
            for (int i = 0, length = message.length(); i < length; i++) {
                int newline = message.indexOf('\n', i);
                newline = newline != -1 ? newline : length;

                do {
                    int end = Math.min(newline, i + MAX_LOG_LENGTH);
                    String part = message.substring(i, end);

                    if (priority == Log.ASSERT) {
                        Log.wtf(tag, part);
                    } else {
                        Log.println(priority, tag, part);
                    }

                    i = end;
                } while (i < newline);
            }
        }
    }

    @Override
    protected boolean isLoggable(String tag, int priority) {
        return priority != Log.DEBUG && priority != Log.INFO && priority != Log.VERBOSE;
    }
}
