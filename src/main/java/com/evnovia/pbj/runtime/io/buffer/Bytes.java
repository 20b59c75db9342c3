/*
 * Wraps a byte array so it can be passed around as a message. wrap keeps the array as it is, while
 * toByteArray hands out a fresh copy, so readers cannot change the wrapped bytes.
 */
package com.evnovia.pbj.runtime.io.buffer;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.Objects;

/**
 * An immutable sequence of bytes.
 */
public final class Bytes {
    private final byte[] bytes;

    private Bytes(final byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Wraps {@code bytes} without copying; the caller must not change them afterwards.
     */
    @NonNull
    public static Bytes wrap(@NonNull final byte[] bytes) {
        return new Bytes(Objects.requireNonNull(bytes));
    }

    public long length() {
        return bytes.length;
    }

    @NonNull
    public byte[] toByteArray() {
        return bytes.clone();
    }
}
