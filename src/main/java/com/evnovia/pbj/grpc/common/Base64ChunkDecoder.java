/*
 * Turns a grpc-web-text body, read in arbitrary chunks, back into raw bytes. Each decode call puts
 * the characters left over from the previous call in front of the new data, decodes every complete
 * 4-character group, and keeps the rest in pending. At the end of the body, close fails if a
 * partial group is left, unless abort came first.
 */
package com.evnovia.pbj.grpc.common;

import com.evnovia.pbj.runtime.grpc.GrpcException;
import com.evnovia.pbj.runtime.grpc.GrpcStatus;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Base64;

/**
 * Decodes a grpc-web-text request body read in chunks. The body may be several base64 pieces one
 * after another, each with its own padding.
 */
public final class Base64ChunkDecoder implements AutoCloseable {
    private static final Base64.Decoder DECODER = Base64.getDecoder();

    /**
     * The start of a 4-character group that the next chunk completes.
     */
    private byte[] pending = new byte[0];
    private boolean aborted;

    /**
     * @return the bytes of the groups this chunk completes
     * @throws GrpcException INVALID_ARGUMENT for bad base64
     */
    @NonNull
    public byte[] decode(@NonNull final byte[] data, final int offset, final int length) {
        final byte[] input = Arrays.copyOf(pending, pending.length + length);
        System.arraycopy(data, offset, input, pending.length, length);
        // Only complete groups are decoded now: 3 pending plus 10 new characters make 13, so whole
        // is 12 and one character is carried to the next call.
        final int whole = input.length - input.length % 4;
        final ByteArrayOutputStream out = new ByteArrayOutputStream(whole / 4 * 3);
        try {
            // Each run of groups that ends with a padded group, or at the end, is decoded alone.
            int start = 0;
            for (int group = 0; group < whole; group += 4) {
                // A group whose last character is '=' ends a separately encoded piece, so the run
                // is cut there; decoding across it would be rejected as padding in the middle.
                if (input[group + 3] == '=' || group + 4 == whole) {
                    out.writeBytes(DECODER.decode(Arrays.copyOfRange(input, start, group + 4)));
                    start = group + 4;
                }
            }
        } catch (final IllegalArgumentException e) {
            throw new GrpcException(GrpcStatus.INVALID_ARGUMENT, "Invalid base64 request body", e);
        }
        pending = Arrays.copyOfRange(input, whole, input.length);
        return out.toByteArray();
    }

    /**
     * The body was not read to its end, so {@link #close()} checks nothing.
     */
    public void abort() {
        aborted = true;
    }

    /**
     * @throws GrpcException INVALID_ARGUMENT when the body ended inside a group
     */
    @Override
    public void close() {
        if (!aborted && pending.length > 0) {
            throw new GrpcException(GrpcStatus.INVALID_ARGUMENT, "Truncated base64 request body");
        }
    }
}
