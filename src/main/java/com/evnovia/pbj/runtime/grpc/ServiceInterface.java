/*
 * Describes what a transport needs from a service: its full name, its methods, and open, which
 * starts one call. open receives the call's RequestOptions and the responses pipeline, and returns
 * the pipeline the transport feeds request messages into. Requests flow from the transport into
 * the service, and replies flow back through responses.
 */
package com.evnovia.pbj.runtime.grpc;

import com.evnovia.pbj.runtime.io.buffer.Bytes;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.net.SocketAddress;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * A gRPC service: its name, its methods, and a call opened on one of them.
 */
public interface ServiceInterface {

    /**
     * One method of the service.
     */
    interface Method {
        @NonNull
        String name();

        @NonNull
        MethodType type();
    }

    /**
     * How many messages each side of a call sends.
     */
    enum MethodType {
        /**
         * UNARY sends one message each way, CLIENT_STREAMING many requests and one reply,
         * SERVER_STREAMING one request and many replies, and BIDI_STREAMING many in both
         * directions.
         */
        UNARY,
        CLIENT_STREAMING,
        SERVER_STREAMING,
        BIDI_STREAMING
    }

    /**
     * What the transport knows of a call.
     */
    interface RequestOptions {
        @NonNull
        Optional<String> authority();

        @NonNull
        String contentType();

        int maxMessageSizeBytes();

        /**
         * Request headers that are not the transport's, by lower-case name.
         */
        @NonNull
        Map<String, String> metadata();

        SocketAddress remoteAddress();

        @NonNull
        Optional<Certificate[]> tlsCertificates();
    }

    /**
     * @return the full name, such as {@code package.Service}
     */
    @NonNull
    String fullName();

    /**
     * The methods a call may be opened on.
     */
    @NonNull
    List<Method> methods();

    /**
     * Opens a call.
     *
     * @param method the method called
     * @param options what the transport knows of the call
     * @param responses receives the replies, then a completion or an error
     * @return the pipeline that receives the request messages
     */
    @NonNull
    Pipeline<? super Bytes> open(
            @NonNull Method method, @NonNull RequestOptions options, @NonNull Pipeline<? super Bytes> responses);
}
