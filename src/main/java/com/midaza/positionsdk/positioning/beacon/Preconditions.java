/*
 * Argument and null checks that throw at once. checkArgument builds its message with
 * String.valueOf, so a null message reads "null", and checkNotNull returns its argument for inline
 * use.
 */
package com.midaza.positionsdk.positioning.beacon;

/**
 * 参数检查
 */
public final class Preconditions {

    private Preconditions() {
    }

    public static void checkArgument(boolean expression, Object errorMessage) {
        if (!expression) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
