/*
 * Carries a GrpcStatus together with an optional message and cause. The shorter constructors all
 * delegate to the last one, which rejects a null status.
 */
package com.evnovia.pbj.runtime.grpc;

import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.Nullable;

import java.util.Objects;

/**
 * A failure that ends a call with a gRPC status. The message, if any, is sent to the client.
 */
public class GrpcException extends RuntimeException {
    private final GrpcStatus status;

    public GrpcException(@NonNull final GrpcStatus status) {
        this(status, null, null);
    }

    public GrpcException(@NonNull final GrpcStatus status, @Nullable final String message) {
        this(status, message, null);
    }

    /**
     * The cause's text is not used as the message, so it does not reach the client.
     */
    public GrpcException(@NonNull final GrpcStatus status, @Nullable final Throwable cause) {
        this(status, null, cause);
    }

    public GrpcException(
            @NonNull final GrpcStatus status, @Nullable final String message, @Nullable final Throwable cause) {
        super(message, cause);
        // super runs first, so a null status throws NullPointerException only after the exception
        // itself is built; status() therefore never returns null.
        this.status = Objects.requireNonNull(status);
    }

    @NonNull
    public GrpcStatus status() {
        return status;
    }
}
