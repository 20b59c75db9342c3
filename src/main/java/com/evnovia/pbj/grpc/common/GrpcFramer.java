/*
 * Builds the frames this transport writes. frame lays out a flags byte, a big-endian length and
 * the payload in one array. frameMessage first runs the message through the named registered
 * compressor and then sets flag 1. For "hello" the frame is 10 bytes: 0, then 0 0 0 5, then the
 * five letters.
 */
package com.evnovia.pbj.grpc.common;

import com.evnovia.pbj.runtime.grpc.GrpcCompression;
import com.evnovia.pbj.runtime.io.buffer.Bytes;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

/**
 * Writes gRPC-Web frames: a flags byte, a 4-byte big-endian length, then the payload.
 */
public final class GrpcFramer {

    private GrpcFramer() {
    }

    /**
     * @param flags 0 for a message, 1 for a compressed message, 128 for the trailer frame
     */
    @NonNull
    public static byte[] frame(final int flags, @NonNull final Bytes payload) {
        final byte[] bytes = payload.toByteArray();
        return ByteBuffer.allocate(5 + bytes.length).put((byte) flags).putInt(bytes.length).put(bytes).array();
    }

    /**
     * Frames a message, compressed with {@code encoding} unless that is identity.
     */
    @NonNull
    public static byte[] frameMessage(@NonNull final Bytes message, @NonNull final String encoding) {
        if (GrpcCompression.IDENTITY.equals(encoding)) {
            return frame(0, message);
        }
        final ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        // The compressing stream is closed before compressed is read, so whatever it still
        // buffers, and any trailer it writes, end up in the frame.
        try (OutputStream out = GrpcCompression.getCompressor(encoding).compress(compressed)) {
            out.write(message.toByteArray());
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
        return frame(1, Bytes.wrap(compressed.toByteArray()));
    }
}
