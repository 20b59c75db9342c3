/*
 * Implements a two-method demo service over raw Bytes, plus a launcher that serves it through
 * PbjGrpcWebService on Helidon. open returns a per-call request pipeline. On each request it
 * writes that request to the response pipeline once or three times, then completes the responses.
 * main reads server.port and the pbj section from Helidon configuration and allows every origin.
 */
package com.evnovia.pbj.grpc.helidon.example;

import com.evnovia.pbj.grpc.helidon.PbjGrpcWebService;
import com.evnovia.pbj.grpc.helidon.config.PbjConfig;
import com.evnovia.pbj.runtime.grpc.Pipeline;
import com.evnovia.pbj.runtime.grpc.ServiceInterface;
import com.evnovia.pbj.runtime.io.buffer.Bytes;

import io.helidon.config.Config;
import io.helidon.webserver.WebServer;
import io.helidon.webserver.observe.ObserveFeature;
import io.helidon.webserver.observe.metrics.MetricsObserver;

import java.util.List;
import java.util.concurrent.Flow;

/**
 * Example service {@code example.EchoService}: {@code Echo} replies with the request message,
 * {@code EchoStream} replies with it three times. {@link #main} serves it on port 8080, or
 * {@code -Dserver.port}.
 */
public final class EchoService implements ServiceInterface {
    /**
     * open tells the methods apart by reference against the ECHO and ECHO_STREAM constants.
     */
    record EchoMethod(String name, MethodType type) implements Method {}

    public static final Method ECHO = new EchoMethod("Echo", MethodType.UNARY);
    public static final Method ECHO_STREAM = new EchoMethod("EchoStream", MethodType.SERVER_STREAMING);

    @Override
    public String fullName() {
        return "example.EchoService";
    }

    @Override
    public List<Method> methods() {
        return List.of(ECHO, ECHO_STREAM);
    }

    @Override
    public Pipeline<? super Bytes> open(
            final Method method, final RequestOptions options, final Pipeline<? super Bytes> responses) {
        return new Pipeline<Bytes>() {
            @Override
            public void onSubscribe(final Flow.Subscription subscription) {
            }

            @Override
            public void onNext(final Bytes request) {
                // Three sends for ECHO_STREAM, one for any other method.
                for (int i = method == ECHO_STREAM ? 3 : 1; i > 0; i--) {
                    responses.onNext(request);
                }
                // The responses are completed inside onNext, right after the replies to this
                // request.
                responses.onComplete();
            }

            @Override
            public void onError(final Throwable throwable) {
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void closeConnection() {
            }
        };
    }

    public static void main(final String[] args) {
        final Config config = Config.create();
        // The server.port value from configuration wins; 8080 otherwise. The observe feature
        // registers Helidon's metrics observer alongside the service routing.
        final WebServer server = WebServer.builder()
                .port(config.get("server.port").asInt().orElse(8080))
                .addFeature(ObserveFeature.create(MetricsObserver.create()))
                .routing(routing -> routing.register(PbjGrpcWebService.builder(new EchoService())
                        .config(PbjConfig.create(config.get("pbj")))
                        .allowedOrigins(PbjGrpcWebService.ANY_ORIGIN)
                        .build()))
                .build()
                .start();
        // server.port() is the port the running server actually bound.
        System.out.println("example.EchoService serves gRPC-Web on port " + server.port());
    }
}
