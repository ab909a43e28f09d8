/*
 * IllegalArgumentException subtype with a fixed message saying the UUID is not set.
 */
package com.galsario.aluma.ibeacon.exceptions;

public class IllegalUUIDException extends IllegalArgumentException {
    public IllegalUUIDException() {
        super("Uuid is not set");
    }
}
