package com.galsario.aluma.extendables;

/**
 * An error built from one of the utils/errors enums (each value holds the string resource id of
 * its message), with optional extra info such as an exception message or an HTTP status.
 */
public class BaseError {
    private final Enum<?> error;
    private String extraInfo;

    protected BaseError(Enum<?> error) {
        this.error = error;
    }

    public Enum<?> getError() {
        return error;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }
}
