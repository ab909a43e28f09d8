/*
 * IllegalArgumentException subtype whose fixed message says minor must be 0 to 65535.
 */
package com.galsario.aluma.ibeacon.exceptions;

public class IllegalMinorException extends IllegalArgumentException {
    public IllegalMinorException() {
        super("Minor should be a number from 0 to 65535.");
    }
}
