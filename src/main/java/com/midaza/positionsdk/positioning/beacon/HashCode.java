package com.midaza.positionsdk.positioning.beacon;

import java.io.Serializable;
import java.security.MessageDigest;

/**
 * BeaconParser 工具
 */
public abstract class HashCode {

    private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

    /**
     * Returns the number of bits in this hash code; a positive multiple of 8.
     */
    public abstract int bits();

    public abstract int asInt();

    public abstract byte[] asBytes();

    /**
     * Creates a {@code HashCode} from a copy of the given bytes.
     */
    public static HashCode of(byte[] bytes) {
        // An empty array is rejected here. Callers such as BeaconParser.parse fail at this point
        // on an empty scan record.
        Preconditions.checkArgument(bytes.length >= 1, "A HashCode must contain at least 1 byte.");
        // The copy keeps later changes to the caller's array out of this hash code.
        return wrap(bytes.clone());
    }

    static HashCode wrap(byte[] bytes) {
        return new BytesHashCode(bytes);
    }

    /**
     * Returns {@code true} if {@code object} is a hash code for which {@link
     * #asBytes()} is equal to that of {@code this}.
     */
    @Override public final boolean equals(Object object) {
        if (object instanceof HashCode) {
            HashCode that = (HashCode) object;
            // Compares the full byte contents, so arrays of different lengths are never equal.
            return MessageDigest.isEqual(this.asBytes(), that.asBytes());
        }
        return false;
    }

    /**
     * Returns {@link #asInt()} if there are at least 32 bits, otherwise the available bytes
     * combined little-endian into an int.
     */
    @Override public final int hashCode() {
        // If we have at least four bytes, use asInt(); in contrast, we'd have to mask the first
        // three bytes we access to ensure there's no overlap with adjacent bytes.
        if (bits() >= 32) {
            return asInt();
        }

        byte[] bytes = asBytes();
        // With fewer than four bytes, they are packed little-endian. For example, {0x01, 0x02}
        // gives 0x0201 = 513.
        int val = (bytes[0] & 0xFF);
        for (int i = 1; i < bytes.length; i++) {
            val |= ((bytes[i] & 0xFF) << (i * 8));
        }
        return val;
    }

    /**
     * Returns a string representation of this hash code. The returned string is a sequence of
     * hexadecimal digits, two per byte returned by {@link #asBytes()}.
     */
    @Override public final String toString() {
        byte[] bytes = asBytes();
        StringBuilder sb = new StringBuilder(2 * bytes.length);
        for (byte b : bytes) {
            // The shift sign-extends negative bytes, and the mask drops those bits. For example,
            // 0xAB becomes "ab".
            sb.append(HEX_CHARS[(b >> 4) & 0xf]).append(HEX_CHARS[b & 0xf]);
        }
        return sb.toString();
    }

    private static final class BytesHashCode extends HashCode implements Serializable {
        final byte[] bytes;

        @Override public int bits() {
            return bytes.length * 8;
        }

        BytesHashCode(byte[] bytes) {
            this.bytes = Preconditions.checkNotNull(bytes);
        }

        @Override public byte[] asBytes() {
            // Returns a copy on every call, so callers cannot change the stored bytes.
            return bytes.clone();
        }

        @Override public int asInt() {
            // This needs at least four bytes. hashCode only calls it when bits() is at least 32.
            return bytes[0] & 0xFF
                    | (bytes[1] & 0xFF) << 8
                    | (bytes[2] & 0xFF) << 16
                    | (bytes[3] & 0xFF) << 24;
        }
    }
}
