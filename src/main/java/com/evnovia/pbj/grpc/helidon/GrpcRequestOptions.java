package com.evnovia.pbj.grpc.helidon;

import com.evnovia.pbj.runtime.grpc.ServiceInterface;

import java.net.SocketAddress;
import java.security.cert.Certificate;
import java.util.Map;
import java.util.Optional;

/**
 * What this transport knows of a call, handed to the service.
 */
record GrpcRequestOptions(
        Optional<String> authority,
        String contentType,
        int maxMessageSizeBytes,
        Map<String, String> metadata,
        SocketAddress remoteAddress,
        Optional<Certificate[]> tlsCertificates)
        implements ServiceInterface.RequestOptions {
}
