/*
 * Wraps one of three local-database failure kinds, each carrying a string resource id, in a
 * BaseError; Create is the only way to build one, as the constructor is private.
 */
package com.galsario.aluma.utils.errors;

import com.galsario.aluma.R;
import com.galsario.aluma.extendables.BaseError;

public class DbErrors extends BaseError {
    public enum Error {
        READINg_FROM_LOCAL_DB_ERROR(R.string.reading_from_local_db_error),

        WRITING_TO_LOCAL_DB_ERROR(R.string.writing_to_local_db_error),

        /**
         * Uses the same message resource as the generic failure constants in the sibling error
         * classes.
         */
        SOMETHING_WENT_WRONG(R.string.something_went_wrong_clean);

        private int value;

        Error(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static DbErrors Create(Error error) {
        return new DbErrors(error);
    }

    private DbErrors(Error error) {
        super(error);
    }
}
