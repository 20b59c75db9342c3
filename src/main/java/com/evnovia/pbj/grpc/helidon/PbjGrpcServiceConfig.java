package com.evnovia.pbj.grpc.helidon;

import com.evnovia.pbj.runtime.grpc.GrpcCompression;

import java.util.List;

/**
 * Per-service settings.
 *
 * @param encoding the response encoding the service prefers, used when the client accepts it
 * @param acceptEncodings the request encodings advertised in grpc-accept-encoding
 */
public record PbjGrpcServiceConfig(String encoding, List<String> acceptEncodings) {
    /**
     * Identity responses, advertised as accepting identity alone.
     */
    public static final PbjGrpcServiceConfig DEFAULT = new PbjGrpcServiceConfig(GrpcCompression.IDENTITY, List.of());
}
