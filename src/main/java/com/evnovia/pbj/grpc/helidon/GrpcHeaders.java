/*
 * Holds the gRPC header names this transport shares, and builds the grpc-status header from a
 * GrpcStatus.
 */
package com.evnovia.pbj.grpc.helidon;

import com.evnovia.pbj.runtime.grpc.GrpcStatus;

import io.helidon.http.Header;
import io.helidon.http.HeaderName;
import io.helidon.http.HeaderNames;
import io.helidon.http.HeaderValues;

/**
 * The gRPC headers this transport reads and writes.
 */
final class GrpcHeaders {
    static final HeaderName GRPC_STATUS = HeaderNames.create("grpc-status");
    static final HeaderName GRPC_MESSAGE = HeaderNames.create("grpc-message");
    static final HeaderName GRPC_ENCODING = HeaderNames.create("grpc-encoding");
    static final HeaderName GRPC_ACCEPT_ENCODING = HeaderNames.create("grpc-accept-encoding");
    static final HeaderName GRPC_TIMEOUT = HeaderNames.create("grpc-timeout");

    private GrpcHeaders() {
    }

    /**
     * @return the grpc-status header carrying the status's code
     */
    static Header header(final GrpcStatus status) {
        // The code is the enum's position, so RESOURCE_EXHAUSTED gives 8 and UNIMPLEMENTED gives
        // 12; reordering GrpcStatus would change what is sent.
        return HeaderValues.create(GRPC_STATUS, status.ordinal());
    }
}
