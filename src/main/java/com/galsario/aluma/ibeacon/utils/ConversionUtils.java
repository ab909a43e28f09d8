/*
 * Reads big-endian bytes as a UUID or as an unsigned 16-bit number.
 */
package com.galsario.aluma.ibeacon.utils;

import java.nio.ByteBuffer;
import java.util.UUID;

public final class ConversionUtils {

    private ConversionUtils() {
    }

    /**
     * 16 bytes, most significant first.
     */
    public static UUID bytesToUuid(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        return new UUID(buffer.getLong(), buffer.getLong());
    }

    /**
     * 2 bytes, big-endian and unsigned: 0 to 65535.
     */
    public static int byteArrayToInteger(byte[] bytes) {
        // Masking with 0xff stops sign extension: 0x12 0xAB give 0x12AB, 4779, not a negative
        // value.
        return ((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff);
    }
}
