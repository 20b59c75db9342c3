/*
 * Pairs a service with one of its methods. On construction it obtains six counters from Helidon's
 * global registry, all under the same service, method and protocol tags. The accessors hand these
 * counters to the code that counts requests and their failures. Because the registry is global,
 * routes built with the same three tags share counters, and the counts outlive any one server.
 */
package com.evnovia.pbj.grpc.helidon;

import com.evnovia.pbj.runtime.grpc.ServiceInterface;

import io.helidon.metrics.api.Counter;
import io.helidon.metrics.api.Metrics;
import io.helidon.metrics.api.Tag;

import java.util.List;

/**
 * One method served, with its counters in Helidon's global metrics registry, tagged with the
 * service, the method and the protocol.
 */
final class PbjMethodRoute {
    private final ServiceInterface service;
    private final ServiceInterface.Method method;
    private final List<Tag> tags;
    private final Counter requestCounter;
    private final Counter failedGrpcRequestCounter;
    private final Counter failedHttpRequestCounter;
    private final Counter failedUnknownRequestCounter;
    private final Counter deadlineExceededCounter;
    private final Counter failedResponseCounter;

    PbjMethodRoute(
            final ServiceInterface service,
            final PbjGrpcServiceConfig serviceConfig,
            final ServiceInterface.Method method,
            final String protocol) {
        this.service = service;
        this.method = method;
        // tags is set before the counters below because counter reads it; moving this assignment
        // later would hand null tags to Counter.builder.
        this.tags = List.of(
                Tag.create("service", service.fullName()),
                Tag.create("method", method.name()),
                Tag.create("protocol", protocol));
        this.requestCounter = counter("pbj.grpc.requests");
        this.failedGrpcRequestCounter = counter("pbj.grpc.failed.grpc.requests");
        this.failedHttpRequestCounter = counter("pbj.grpc.failed.http.requests");
        this.failedUnknownRequestCounter = counter("pbj.grpc.failed.unknown.requests");
        this.deadlineExceededCounter = counter("pbj.grpc.deadline.exceeded");
        this.failedResponseCounter = counter("pbj.grpc.failed.responses");
    }

    private Counter counter(final String name) {
        // getOrCreate returns the counter already registered under this name and these tags, or
        // registers a new one, so a rebuilt route keeps counting from where the previous one
        // stopped.
        return Metrics.getOrCreate(Counter.builder(name).tags(tags));
    }

    ServiceInterface service() {
        return service;
    }

    ServiceInterface.Method method() {
        return method;
    }

    Counter requestCounter() {
        return requestCounter;
    }

    Counter failedGrpcRequestCounter() {
        return failedGrpcRequestCounter;
    }

    Counter failedHttpRequestCounter() {
        return failedHttpRequestCounter;
    }

    Counter failedUnknownRequestCounter() {
        return failedUnknownRequestCounter;
    }

    Counter deadlineExceededCounter() {
        return deadlineExceededCounter;
    }

    Counter failedResponseCounter() {
        return failedResponseCounter;
    }
}
