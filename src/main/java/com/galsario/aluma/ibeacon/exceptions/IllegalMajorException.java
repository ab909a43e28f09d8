/*
 * IllegalArgumentException subtype whose fixed message says major must be 0 to 65535.
 */
package com.galsario.aluma.ibeacon.exceptions;

public class IllegalMajorException extends IllegalArgumentException {

    public IllegalMajorException() {
        super("Major should be a number from 0 to 65535.");
    }
}
