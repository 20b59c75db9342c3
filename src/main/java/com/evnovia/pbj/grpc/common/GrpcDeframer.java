/*
 * Splits a gRPC request body, whose chunks may cut a frame anywhere, into messages. add copies
 * bytes first into the 5-byte header, whose flags byte and unsigned big-endian length decide the
 * payload array to allocate, then into that payload. When the payload is full, the message is
 * decompressed if flag bit 1 is set and passed to the callback. headerRead and payload carry a
 * partial frame from one call to the next, so add must get the body's bytes in order, and at the
 * end isMidMessage tells the caller whether the body stopped inside a frame.
 */
package com.evnovia.pbj.grpc.common;

import com.evnovia.pbj.grpc.common.compression.GrpcCompressionRegistry;
import com.evnovia.pbj.runtime.grpc.GrpcCompression;
import com.evnovia.pbj.runtime.grpc.GrpcException;
import com.evnovia.pbj.runtime.grpc.GrpcStatus;
import com.evnovia.pbj.runtime.io.buffer.Bytes;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Reassembles gRPC frames from a body read in chunks split anywhere, and hands each whole
 * message, decompressed, to a callback.
 */
public final class GrpcDeframer {
    private static final int HEADER_SIZE = 5;

    private final int maxMessageSizeBytes;
    private final GrpcCompression.Decompressor decompressor;
    private final Consumer<Bytes> messages;
    private final byte[] header = new byte[HEADER_SIZE];
    /**
     * Header bytes read of the current frame; back to 0 once its payload is whole.
     */
    private int headerRead;
    private byte[] payload;
    private int payloadRead;

    /**
     * @param maxMessageSizeBytes the largest message, compressed or not
     * @param decompressor the decompressor of the request's grpc-encoding
     * @param messages receives each message; it may throw {@link GrpcException}
     */
    public GrpcDeframer(
            final int maxMessageSizeBytes,
            @NonNull final GrpcCompression.Decompressor decompressor,
            @NonNull final Consumer<Bytes> messages) {
        this.maxMessageSizeBytes = maxMessageSizeBytes;
        this.decompressor = Objects.requireNonNull(decompressor);
        this.messages = Objects.requireNonNull(messages);
    }

    /**
     * Takes the next chunk of the body.
     *
     * @throws GrpcException RESOURCE_EXHAUSTED for a message over the maximum, INTERNAL for one
     *     that cannot be decompressed
     */
    public void add(@NonNull final byte[] data, int offset, final int length) {
        final int end = offset + length;
        while (offset < end) {
            if (payload == null) {
                final int n = Math.min(HEADER_SIZE - headerRead, end - offset);
                System.arraycopy(data, offset, header, headerRead, n);
                headerRead += n;
                offset += n;
                // The header is still incomplete and this chunk is used up, so the rest of the
                // header waits for the next add.
                if (headerRead < HEADER_SIZE) {
                    return;
                }
                // The length is unsigned, and is checked before any of the payload is kept.
                final long size = ByteBuffer.wrap(header, 1, 4).getInt() & 0xFFFF_FFFFL;
                checkSize(size);
                // After checkSize, size is at most maxMessageSizeBytes, an int, so the cast cannot
                // overflow. A zero-length frame gets an empty array and is delivered at once
                // below, even when this chunk has no bytes left.
                payload = new byte[(int) size];
                payloadRead = 0;
            }
            final int n = Math.min(payload.length - payloadRead, end - offset);
            System.arraycopy(data, offset, payload, payloadRead, n);
            payloadRead += n;
            offset += n;
            if (payloadRead == payload.length) {
                final byte[] message = payload;
                // State is reset before the callback, so if the callback throws, the deframer
                // already stands at the next frame boundary.
                payload = null;
                headerRead = 0;
                messages.accept(decode(header[0], message));
            }
        }
    }

    /**
     * @return true while a frame's header or payload is only partly read
     */
    public boolean isMidMessage() {
        return headerRead > 0;
    }

    private void checkSize(final long size) {
        if (size > maxMessageSizeBytes) {
            throw new GrpcException(GrpcStatus.RESOURCE_EXHAUSTED,
                    "Request message is larger than " + maxMessageSizeBytes + " bytes");
        }
    }

    private Bytes decode(final byte flags, final byte[] message) {
        if ((flags & 1) == 0) {
            return Bytes.wrap(message);
        }
        // Compared by reference with the registry's identity decompressor, which is what
        // determineDecompressor returns for identity once the registry has been initialized.
        if (decompressor == GrpcCompressionRegistry.IDENTITY) {
            throw new GrpcException(GrpcStatus.INTERNAL, "Compressed request message without a grpc-encoding");
        }
        try (InputStream in = decompressor.decompress(new ByteArrayInputStream(message))) {
            // One byte past the maximum is enough to know the message is too large.
            final byte[] decompressed = in.readNBytes((int) Math.min(Integer.MAX_VALUE - 8, maxMessageSizeBytes + 1L));
            checkSize(decompressed.length);
            return Bytes.wrap(decompressed);
        } catch (final IOException e) {
            throw new GrpcException(GrpcStatus.INTERNAL, "Could not decompress the request message", e);
        }
    }
}
