/*
 * Wraps one of two fixed API failure kinds, each tied to a string resource id, in a BaseError;
 * instances come only from Create, since the constructor is private.
 */
package com.galsario.aluma.utils.errors;

import com.galsario.aluma.R;
import com.galsario.aluma.extendables.BaseError;

public class ApiError extends BaseError {
    public enum Error {
        SOMETHING_WENT_WRONG(R.string.something_went_wrong_clean),
        UPDATE_ERROR(R.string.update_device_info_failed);

        private int value;

        Error(int value) {
            this.value = value;
        }

        public int getValue() { return value; }
    }

    public static ApiError Create(Error error) {
        return new ApiError(error);
    }

    private ApiError(Error error) {
        super(error);
    }
}
