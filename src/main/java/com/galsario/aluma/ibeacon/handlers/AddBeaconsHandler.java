/*
 * TimeoutHandler over Object that hands its callback and timeout in milliseconds to the superclass
 * unchanged.
 */
package com.galsario.aluma.ibeacon.handlers;

public class AddBeaconsHandler extends TimeoutHandler<Object> {
    public AddBeaconsHandler(TimeoutHandler.TimeoutCallback<Object> callback, long timeoutInMillis) {
        super(callback, timeoutInMillis);
    }
}
