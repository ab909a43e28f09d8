/*
 * Wraps a BaseError as a Throwable so that BaseViewModel.handleError can recover it from error
 * callbacks.
 */
package com.galsario.aluma.extendables;

public class BaseThrowable extends Throwable {
    private BaseError error;

    public BaseThrowable(BaseError baseError) {
        error = baseError;
    }

    public BaseError getErrorDescription() {
        return error;
    }
}
