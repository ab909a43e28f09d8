/*
 * Wraps the single generic failure kind, mapped to the something-went-wrong string resource, in a
 * BaseError that can only be built through the static Create factory.
 */
package com.galsario.aluma.utils.errors;

import com.galsario.aluma.R;
import com.galsario.aluma.extendables.BaseError;

public class GeneralBaseError extends BaseError {
    public enum Error {
        SOMETHING_WENT_WRONG(R.string.something_went_wrong_clean);

        private int value;

        Error(int value) {
            this.value = value;
        }

        public int getValue() { return value; }
    }

    public static GeneralBaseError Create(Error error) {
        return new GeneralBaseError(error);
    }

    private GeneralBaseError(Error error) {
        super(error);
    }
}
