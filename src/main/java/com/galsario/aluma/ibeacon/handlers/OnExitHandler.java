/*
 * TimeoutHandler typed to Beacon that hands its callback and timeout in milliseconds to the
 * superclass unchanged.
 */
package com.galsario.aluma.ibeacon.handlers;

import com.galsario.aluma.ibeacon.Beacon;

public class OnExitHandler extends TimeoutHandler<Beacon> {
    public OnExitHandler(TimeoutHandler.TimeoutCallback<Beacon> callback, long timeoutInMillis) {
        super(callback, timeoutInMillis);
    }
}
