/*
 * Serves gRPC-Web over Helidon HTTP. Each method of the wrapped service gets a POST route that
 * runs one call and an OPTIONS route that answers CORS preflight. A POST creates a Call, which
 * takes a permit from a shared semaphore and negotiates content type, compression and deadline
 * from the request headers. It then runs the service on a virtual thread that reads and decodes
 * exactly one request message, while the request thread waits for completion or the deadline.
 * Replies arrive through the Call's Pipeline methods and are written as frames under a lock; the
 * first recorded Completion decides the outcome, which a finisher task writes as headers only or
 * as a trailer frame. A per-call task count keeps the permit held until every task the call
 * started has ended.
 */
package com.evnovia.pbj.grpc.helidon;

import com.evnovia.pbj.grpc.common.Base64ChunkDecoder;
import com.evnovia.pbj.grpc.common.GrpcDeframer;
import com.evnovia.pbj.grpc.common.GrpcFramer;
import com.evnovia.pbj.grpc.common.compression.GrpcCompressionRegistry;
import com.evnovia.pbj.grpc.helidon.config.PbjConfig;
import com.evnovia.pbj.runtime.grpc.GrpcCompression;
import com.evnovia.pbj.runtime.grpc.GrpcException;
import com.evnovia.pbj.runtime.grpc.GrpcStatus;
import com.evnovia.pbj.runtime.grpc.Pipeline;
import com.evnovia.pbj.runtime.grpc.ServiceInterface;
import com.evnovia.pbj.runtime.io.buffer.Bytes;

import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.Nullable;

import io.helidon.common.context.Context;
import io.helidon.common.context.Contexts;
import io.helidon.common.media.type.MediaType;
import io.helidon.common.uri.UriEncoding;
import io.helidon.http.Header;
import io.helidon.http.HeaderName;
import io.helidon.http.HeaderNames;
import io.helidon.http.HttpMediaType;
import io.helidon.http.Status;
import io.helidon.webserver.http.HttpRules;
import io.helidon.webserver.http.HttpService;
import io.helidon.webserver.http.ServerRequest;
import io.helidon.webserver.http.ServerResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Flow;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

/**
 * Helidon handler for the gRPC-Web protocol. Unary and server-streaming calls are
 * served, and the gRPC status is sent either as response headers or, once messages
 * have been written, as the final gRPC-Web trailer frame.
 */
public final class PbjGrpcWebService implements HttpService {

    private static final System.Logger LOGGER = System.getLogger(PbjGrpcWebService.class.getName());

    /**
     * Headers a browser must be allowed to send for gRPC-Web.
     */
    public static final List<String> DEFAULT_ALLOWED_HEADERS =
            List.of("content-type", "x-grpc-web", "x-user-agent", "grpc-timeout");

    /**
     * Use in place of a configured origin to allow any origin.
     */
    public static final String ANY_ORIGIN = "*";

    /**
     * Listed in Access-Control-Expose-Headers so browser code can read the gRPC status when it
     * arrives as response headers rather than inside a trailer frame.
     */
    private static final String EXPOSED_HEADERS = "grpc-status, grpc-message";
    private static final String ALLOWED_METHODS = "POST, OPTIONS";
    /**
     * Seconds a browser may cache a preflight answer, which is one day.
     */
    private static final String PREFLIGHT_MAX_AGE = "86400";
    /**
     * Size of each chunk read from the request body before it is base64-decoded, when needed, and
     * handed to the deframer.
     */
    private static final int READ_BUFFER_SIZE = 8 * 1024;
    /**
     * How long a non-OK finisher waits for the write lock before it gives up, interrupts the
     * thread writing a reply and writes no terminal status.
     */
    private static final long RESPONSE_LOCK_WAIT_MILLIS = 100L;
    /**
     * How long the request thread waits for a non-OK outcome to be written before it interrupts
     * the writer and the finisher; OK outcomes wait until the deadline instead.
     */
    private static final long RESPONSE_FINISH_WAIT_MILLIS = 1000L;

    /**
     * HTTP hop-by-hop headers and the headers this transport owns or interprets.
     * Only header names outside this set reach gRPC metadata.
     */
    private static final Set<String> TRANSPORT_HEADERS = Set.of(
            "connection",
            "keep-alive",
            "proxy-authenticate",
            "proxy-authorization",
            "te",
            "trailer",
            "transfer-encoding",
            "upgrade",
            "host",
            "origin",
            "content-type",
            "content-length",
            "accept",
            "accept-encoding",
            "accept-language",
            "referer",
            "user-agent",
            "x-grpc-web",
            "x-user-agent");

    private final ServiceInterface service;
    private final PbjGrpcServiceConfig serviceConfig;
    /**
     * Passed to the deframer as the request message limit and to the service in the request
     * options.
     */
    private final int maxMessageSizeBytes;
    /**
     * Normalized origins, possibly including ANY_ORIGIN; when empty, no caller gets CORS headers
     * and every preflight gets 403.
     */
    private final Set<String> allowedOrigins;
    /**
     * Joined once at build time into the comma-separated list sent in every preflight answer.
     */
    private final String allowedHeaders;
    /**
     * Both timeouts are stored in nanoseconds so they can be added directly to System.nanoTime in
     * deadline().
     */
    private final long defaultTimeoutNanos;
    private final long maxTimeoutNanos;
    /**
     * Shared by every call on this instance; a permit is taken in handle and released only when
     * that call's task count drops to zero.
     */
    private final Semaphore concurrentCalls;
    private final boolean forwardCookies;

    private PbjGrpcWebService(@NonNull final Builder builder) {
        // Runs on every build, before any call can negotiate compression through GrpcCompression.
        GrpcCompressionRegistry.initialize();
        this.service = builder.service;
        this.serviceConfig = builder.serviceConfig;
        this.maxMessageSizeBytes = builder.maxMessageSizeBytes;
        // Set.copyOf makes an immutable copy, so later changes to the builder do not reach a built
        // service.
        this.allowedOrigins = Set.copyOf(builder.allowedOrigins);
        this.allowedHeaders = String.join(", ", builder.allowedHeaders);
        this.defaultTimeoutNanos = builder.defaultTimeout.toNanos();
        this.maxTimeoutNanos = builder.maxTimeout.toNanos();
        this.concurrentCalls = new Semaphore(builder.maxConcurrentCalls);
        this.forwardCookies = builder.forwardCookies;
    }

    /**
     * Create unary and server-streaming gRPC-Web routes for {@code service}.
     *
     * @param service service to expose
     * @return routes manager
     */
    @NonNull
    public static PbjGrpcWebService of(@NonNull final ServiceInterface service) {
        return builder(service).build();
    }

    /**
     * Start building routes for {@code service}.
     *
     * @param service service to expose
     * @return a builder for the routes manager
     */
    @NonNull
    public static Builder builder(@NonNull final ServiceInterface service) {
        return new Builder(service);
    }

    @Override
    public void routing(@NonNull final HttpRules rules) {
        // Every method is routed, including client- and bidi-streaming ones, which each call then
        // rejects with UNIMPLEMENTED.
        for (final ServiceInterface.Method method : service.methods()) {
            final PbjMethodRoute route = new PbjMethodRoute(service, serviceConfig, method, "grpc-web");
            // Example: with a fullName of pkg.Greeter and a method named Hello, the path is
            // /pkg.Greeter/Hello for both POST and OPTIONS.
            final String path = "/" + service.fullName() + "/" + method.name();
            // A new Call per request holds all per-call state, so concurrent calls share only this
            // instance's fields and the semaphore.
            rules.post(path, (req, res) -> new Call(route, req, res).handle());
            rules.options(path, this::preflight);
        }
    }

    /**
     * Configure the protocol independently of a listener or transport.
     */
    public static final class Builder implements io.helidon.common.Builder<Builder, PbjGrpcWebService> {

        private final ServiceInterface service;
        private PbjGrpcServiceConfig serviceConfig = PbjGrpcServiceConfig.DEFAULT;
        /**
         * Default message limit of 10 KiB.
         */
        private int maxMessageSizeBytes = 10 * 1024;
        private final Set<String> allowedOrigins = new LinkedHashSet<>();
        private final Set<String> allowedHeaders = new LinkedHashSet<>(DEFAULT_ALLOWED_HEADERS);
        private Duration defaultTimeout = Duration.ofMinutes(5);
        private Duration maxTimeout = Duration.ofHours(1);
        private int maxConcurrentCalls = 1024;
        private boolean forwardCookies;

        private Builder(@NonNull final ServiceInterface service) {
            this.service = Objects.requireNonNull(service);
        }

        /**
         * Configure compression and other per-service settings.
         *
         * @param serviceConfig service configuration
         * @return updated builder
         */
        @NonNull
        public Builder serviceConfig(@NonNull final PbjGrpcServiceConfig serviceConfig) {
            this.serviceConfig = Objects.requireNonNull(serviceConfig);
            return this;
        }

        /**
         * Configure the maximum number of bytes allowed for a message.
         *
         * @param maxMessageSizeBytes maximum message size in bytes
         * @return updated builder
         */
        @NonNull
        public Builder maxMessageSizeBytes(final int maxMessageSizeBytes) {
            if (maxMessageSizeBytes <= 0) {
                throw new IllegalArgumentException("maxMessageSizeBytes must be positive");
            }
            this.maxMessageSizeBytes = maxMessageSizeBytes;
            return this;
        }

        /**
         * Load PBJ-specific settings from a Helidon configuration object.
         *
         * @param config configuration object
         * @return updated builder
         */
        @NonNull
        public Builder config(@NonNull final PbjConfig config) {
            return maxMessageSizeBytes(config.maxMessageSizeBytes());
        }

        /**
         * Allow browser callers from these origins. Each value is normalized to
         * {@code scheme://host[:port]}; an IPv6 host must be in URI form such as
         * {@code https://[::1]:3000}. {@code *} allows any origin. With no configured origins,
         * preflight requests are answered with {@code 403}.
         *
         * @param origins explicit origins, or {@link #ANY_ORIGIN}
         * @return updated builder
         */
        @NonNull
        public Builder allowedOrigins(@NonNull final String... origins) {
            for (final String origin : origins) {
                allowedOrigins.add(normalizeOrigin(Objects.requireNonNull(origin)));
            }
            return this;
        }

        private static String normalizeOrigin(final String origin) {
            if (ANY_ORIGIN.equals(origin)) {
                return origin;
            }

            // URI.create throws IllegalArgumentException for malformed text, which reaches the
            // builder's caller unchanged.
            final URI uri = URI.create(origin);
            final String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            if ((!scheme.equals("http") && !scheme.equals("https"))
                    || uri.getHost() == null
                    || uri.getUserInfo() != null
                    || uri.getRawQuery() != null
                    || uri.getRawFragment() != null
                    || (uri.getRawPath() != null && !uri.getRawPath().isEmpty())
                    || uri.getPort() > 65_535) {
                throw new IllegalArgumentException(
                        "Expected an HTTP(S) origin without credentials, path, query or fragment");
            }
            final int port = uri.getPort();
            // getPort returns -1 when no port was written, which is treated the same as an
            // explicit default port.
            final boolean defaultPort = port == -1
                    || (scheme.equals("http") && port == 80)
                    || (scheme.equals("https") && port == 443);
            return scheme + "://"
                    + uri.getHost().toLowerCase(Locale.ROOT)
                    + (defaultPort ? "" : ":" + port);
        }

        /**
         * Timeout applied when the caller supplies no {@code grpc-timeout}. Defaults to 5 minutes.
         *
         * @param timeout default timeout
         * @return updated builder
         */
        @NonNull
        public Builder defaultTimeout(@NonNull final Duration timeout) {
            this.defaultTimeout = checkedTimeout(timeout);
            return this;
        }

        /**
         * Maximum timeout applied to a call, whether requested by the caller or the default.
         * Defaults to one hour.
         *
         * @param timeout maximum timeout
         * @return updated builder
         */
        @NonNull
        public Builder maxTimeout(@NonNull final Duration timeout) {
            this.maxTimeout = checkedTimeout(timeout);
            return this;
        }

        /**
         * Rejects zero, negative and huge timeouts; Long.MAX_VALUE / 2 nanoseconds is about 146
         * years. Duration.toNanos throws ArithmeticException once the value overflows a long, and
         * that is rethrown as IllegalArgumentException so callers see one exception type.
         */
        private static Duration checkedTimeout(final Duration timeout) {
            Objects.requireNonNull(timeout);
            try {
                if (timeout.toNanos() <= 0 || timeout.toNanos() >= Long.MAX_VALUE / 2) {
                    throw new IllegalArgumentException("Timeout must be positive and less than 146 years");
                }
                return timeout;
            } catch (final ArithmeticException e) {
                throw new IllegalArgumentException("Timeout is too large", e);
            }
        }

        /**
         * Maximum gRPC calls that may execute concurrently in this protocol instance.
         * New requests over the limit are rejected with {@code RESOURCE_EXHAUSTED}.
         * Defaults to 1024.
         *
         * @param maximum maximum concurrent calls
         * @return updated builder
         */
        @NonNull
        public Builder maxConcurrentCalls(final int maximum) {
            if (maximum <= 0) {
                throw new IllegalArgumentException("maxConcurrentCalls must be positive");
            }
            this.maxConcurrentCalls = maximum;
            return this;
        }

        /**
         * Pass browser {@code Cookie} metadata through to this service. Defaults to false.
         *
         * @param enabled whether to forward cookies
         * @return updated builder
         */
        @NonNull
        public Builder forwardCookies(final boolean enabled) {
            this.forwardCookies = enabled;
            return this;
        }

        /**
         * Request headers advertised in CORS preflight in addition to
         * {@link #DEFAULT_ALLOWED_HEADERS}. Names are lower-cased.
         *
         * @param headers allowed header names
         * @return updated builder
         */
        @NonNull
        public Builder allowedHeaders(@NonNull final String... headers) {
            for (final String header : headers) {
                // Names are lower-cased and kept in a LinkedHashSet, so duplicates are dropped and
                // the defaults stay first in the advertised list.
                allowedHeaders.add(Objects.requireNonNull(header).toLowerCase(Locale.ROOT));
            }
            return this;
        }

        @Override
        @NonNull
        public PbjGrpcWebService build() {
            return new PbjGrpcWebService(this);
        }
    }

    private void preflight(@NonNull final ServerRequest req, @NonNull final ServerResponse res) {
        // Vary is set before the origin check, so a 403 answer is marked as depending on Origin as
        // well.
        addVaryOrigin(res);
        final Optional<String> origin = req.headers().first(HeaderNames.ORIGIN);
        // Only allowed origins get CORS headers; a missing Origin is not a browser CORS request.
        if (origin.isEmpty() || !isAllowedOrigin(origin.get())) {
            // A preflight without an Origin header, or with an origin that is not configured, gets
            // 403 and no CORS headers.
            res.status(Status.FORBIDDEN_403).send();
            return;
        }

        addCorsHeaders(origin.get(), res);
        // Only POST and OPTIONS are advertised because routing registers no other methods on these
        // paths.
        res.header(HeaderNames.ACCESS_CONTROL_ALLOW_METHODS, ALLOWED_METHODS);
        res.header(HeaderNames.ACCESS_CONTROL_ALLOW_HEADERS, allowedHeaders);
        res.header(HeaderNames.ACCESS_CONTROL_MAX_AGE, PREFLIGHT_MAX_AGE);
        res.status(Status.NO_CONTENT_204).send();
    }

    private boolean isAllowedOrigin(@NonNull final String origin) {
        // The incoming Origin is compared exactly as sent; only the configured values were
        // normalized.
        return allowedOrigins.contains(ANY_ORIGIN) || allowedOrigins.contains(origin);
    }

    private void addCorsHeaders(@NonNull final String origin, @NonNull final ServerResponse res) {
        // With ANY_ORIGIN configured, the literal * is returned instead of echoing the caller's
        // origin.
        if (allowedOrigins.contains(ANY_ORIGIN)) {
            res.header(HeaderNames.ACCESS_CONTROL_ALLOW_ORIGIN, ANY_ORIGIN);
        } else {
            res.header(HeaderNames.ACCESS_CONTROL_ALLOW_ORIGIN, origin);
        }
        res.header(HeaderNames.ACCESS_CONTROL_EXPOSE_HEADERS, EXPOSED_HEADERS);
    }

    private void addVaryOrigin(@NonNull final ServerResponse res) {
        // Vary: Origin is needed only when the Allow-Origin value depends on the request; with no
        // origins or with * it does not.
        if (!allowedOrigins.isEmpty() && !allowedOrigins.contains(ANY_ORIGIN)) {
            res.header(HeaderNames.VARY, HeaderNames.ORIGIN.defaultCase());
        }
    }

    /**
     * State of one gRPC-Web request, also acting as the reply Pipeline the service writes to. The
     * request thread, the worker running the service, the finisher and the cleanup task all share
     * these fields.
     */
    private final class Call implements Pipeline<Bytes> {
        private final PbjMethodRoute route;
        private final ServerRequest req;
        private final ServerResponse res;
        /**
         * Serializes response writes between onNext and writeCompletion, so a trailer frame can
         * never interleave with a message frame.
         */
        private final ReentrantLock lock = new ReentrantLock();
        private final Object writerGuard = new Object();
        /**
         * Thread currently holding lock to write, guarded by writerGuard, so another thread can
         * interrupt it when a write stalls.
         */
        private Thread responseWriter;
        /**
         * Counted down once, by the first successful terminate; the request thread waits on it.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * Starts at one for the request thread in handle. Each started task adds one and removes
         * it when done; the permit is released when the count returns to zero.
         */
        private final AtomicInteger activeTasks = new AtomicInteger(1);

        /**
         * True when the request body is base64 text and must be decoded before deframing.
         */
        private boolean requestTextMode;

        /**
         * True when response frames must be base64-encoded before writing.
         */
        private boolean responseTextMode;

        private String requestContentType = "application/grpc-web+proto";

        private String contentType = "application/grpc-web+proto";

        /**
         * Stays Long.MAX_VALUE until deadline() runs, so a call that fails during negotiation has
         * no deadline and expireDeadline leaves it alone.
         */
        private long deadline = Long.MAX_VALUE;

        /**
         * failure is null for outcomes recorded through complete; only a non-null failure leads to
         * the service's onError and to interrupting the worker.
         */
        private record Completion(GrpcStatus status, String message, Throwable failure) {}

        /**
         * First writer wins; every later terminate is ignored.
         */
        private final AtomicReference<Completion> completion = new AtomicReference<>();
        /**
         * Ensures the service's onError is started at most once per call.
         */
        private final AtomicBoolean failureNotified = new AtomicBoolean();
        /**
         * Volatile because the worker sets it in dispatch while the request thread and
         * notifyFailure read it.
         */
        private volatile Pipeline<? super Bytes> requests;
        /**
         * Helidon request context, set before the worker starts and then applied to each task
         * started afterwards.
         */
        private Context context;

        /**
         * Compression name chosen in handleAdmitted, sent as grpc-encoding with the first reply
         * and used to frame every reply message.
         */
        private String outgoingEncoding = GrpcCompression.IDENTITY;

        /**
         * Null until the first reply is written; writeCompletion uses it to choose between a
         * headers-only answer and a trailer frame.
         */
        private OutputStream out;

        /**
         * Changed only when negotiation fails, to 415 or 406; any reply message is sent with 200.
         */
        private Status httpStatus = Status.OK_200;

        Call(@NonNull final PbjMethodRoute route, @NonNull final ServerRequest req, @NonNull final ServerResponse res) {
            this.route = route;
            this.req = req;
            this.res = res;
        }

        /**
         * Runs on the request thread and returns once the response is finished or the wait for the
         * finisher has run out.
         */
        void handle() {
            route.requestCounter().increment();
            // CORS headers go on the actual response too; a disallowed origin gets none, and the
            // call still runs.
            addVaryOrigin(res);
            req.headers()
                    .first(HeaderNames.ORIGIN)
                    .filter(PbjGrpcWebService.this::isAllowedOrigin)
                    .ifPresent(origin -> addCorsHeaders(origin, res));

            // This early return skips taskFinished, so the count never reaches zero and no permit
            // that was never taken is released.
            if (!concurrentCalls.tryAcquire()) {
                fail(new GrpcException(GrpcStatus.RESOURCE_EXHAUSTED, "Too many concurrent gRPC-Web calls"));
                finishResponse();
                return;
            }
            try {
                handleAdmitted();
            } finally {
                // Drops the request thread's own share of the count; the permit stays held while
                // any started task is still running.
                taskFinished();
            }
        }

        private void taskFinished() {
            if (activeTasks.decrementAndGet() == 0) {
                concurrentCalls.release();
            }
        }

        /**
         * The count is raised before the thread starts so the permit cannot be released while the
         * task is pending; if starting throws, the count is lowered again.
         */
        private Thread startTask(final String name, final Runnable task) {
            activeTasks.incrementAndGet();
            try {
                return Thread.ofVirtual().name(name).start(() -> {
                    try {
                        // context is null for tasks started before handleAdmitted sets it, such as
                        // the finisher on an early rejection.
                        if (context == null) {
                            task.run();
                        } else {
                            Contexts.runInContext(context, task);
                        }
                    } finally {
                        taskFinished();
                    }
                });
            } catch (final RuntimeException | Error e) {
                taskFinished();
                throw e;
            }
        }

        /**
         * Negotiates everything the call needs from the headers; any failure there is answered at
         * once with headers only. Otherwise it starts the worker and waits for an outcome or the
         * deadline, then writes the outcome and, on failure, interrupts the worker and notifies
         * the service.
         */
        private void handleAdmitted() {
            GrpcCompression.Decompressor decompressor;
            try {
                // The request type is resolved first because the response type is derived from it.
                requestContentType = negotiateRequestContentType();
                contentType = negotiateResponseContentType();
                final ServiceInterface.MethodType methodType = route.method().type();
                if (methodType == ServiceInterface.MethodType.CLIENT_STREAMING
                        || methodType == ServiceInterface.MethodType.BIDI_STREAMING) {
                    throw new GrpcException(
                            GrpcStatus.UNIMPLEMENTED,
                            "gRPC-Web does not support client streaming method "
                                    + route.method().name());
                }
                decompressor = negotiateDecompressor();
                // The response compression is chosen from the caller's grpc-accept-encoding list
                // and the service's configured encoding.
                outgoingEncoding = GrpcCompression.determineCompressorName(
                        headerValues(GrpcHeaders.GRPC_ACCEPT_ENCODING),
                        serviceConfig.encoding());
                deadline = deadline();
            } catch (final GrpcException e) {
                route.failedGrpcRequestCounter().increment();
                fail(e);
                finishResponse();
                return;
            } catch (final UnsupportedContentTypeException e) {
                route.failedHttpRequestCounter().increment();
                httpStatus = Status.UNSUPPORTED_MEDIA_TYPE_415;
                complete(GrpcStatus.INVALID_ARGUMENT, e.getMessage());
                finishResponse();
                return;
            } catch (final RuntimeException e) {
                route.failedUnknownRequestCounter().increment();
                LOGGER.log(System.Logger.Level.INFO, "Failed to initialize grpc-web call", e);
                complete(GrpcStatus.UNKNOWN, null);
                finishResponse();
                return;
            }

            // Captured before the worker starts so the service and later tasks run inside the
            // request's context.
            context = req.context();
            final Thread worker = startTask("pbj-grpc-web-call", () -> dispatch(decompressor));
            boolean interrupted = false;
            try {
                // Blocks until some outcome is recorded or the deadline passes, whichever comes
                // first.
                awaitCompletion();
            } catch (final InterruptedException e) {
                // Treat thread interruption as a cancellation.
                fail(new GrpcException(GrpcStatus.CANCELLED, e));
                interrupted = true;
                // This return still runs the finally block, so an interrupted call still gets a
                // CANCELLED response. The interrupt is restored only after it is written.
                return;
            } finally {
                // First notification: if the worker already opened the pipeline and a failure is
                // recorded, onError starts on its own task while the response is being finished.
                notifyFailure();
                try {
                    finishResponse();
                } finally {
                    // completion is always set here, because done was counted down or the
                    // interrupt branch just recorded CANCELLED. Only failures interrupt the
                    // worker, which may still be reading the request body or running in the
                    // service.
                    if (completion.get().failure() != null) {
                        worker.interrupt();
                    }
                    // Notify the service of a failure after the worker has been interrupted.
                    notifyFailure();
                    if (interrupted) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }

        /**
         * Runs on the worker task. It opens the service pipeline with this Call as the reply sink,
         * feeds it the single request message and then signals the end of the client stream.
         */
        private void dispatch(final @NonNull GrpcCompression.Decompressor decompressor) {
            try {
                requests = new SerializedRequestPipeline(route.service()
                        .open(route.method(), options(), this));
                // The service may already have completed or failed the call during open, in which
                // case the body is not read at all.
                if (isCompleted()) {
                    return;
                }
                readRequests(requests, decompressor);
                // End of stream is not signalled when the call ended while reading, for example on
                // a bad body or a service error.
                if (!isCompleted()) {
                    requests.clientEndStreamReceived();
                }
            } catch (final VirtualMachineError | ThreadDeath e) {
                terminate(new Completion(GrpcStatus.INTERNAL, null, e));
                throw e;
            } catch (final Throwable e) {
                // A null requests means open itself threw; that failure is counted here. Later
                // failures are recorded by fail and passed on through notifyFailure.
                if (requests == null) {
                    if (e instanceof GrpcException) {
                        route.failedGrpcRequestCounter().increment();
                        fail(e);
                    } else {
                        route.failedUnknownRequestCounter().increment();
                        LOGGER.log(System.Logger.Level.INFO, "Failed to initialize grpc-web call", e);
                        // Non-gRPC failures from open become UNKNOWN without a message, so the
                        // exception text is not sent as grpc-message.
                        terminate(new Completion(GrpcStatus.UNKNOWN, null, e));
                    }
                } else {
                    fail(e);
                }
            } finally {
                // Catches a failure recorded after requests was set, which the request thread may
                // have checked too early.
                notifyFailure();
            }
        }

        /**
         * Maps any throwable to a Completion: a GrpcException keeps its status and message, and
         * anything else becomes INTERNAL with no message. It has no effect once the call has
         * completed.
         */
        private void fail(@NonNull final Throwable failure) {
            final GrpcStatus status = failure instanceof GrpcException grpcException
                    ? grpcException.status()
                    : GrpcStatus.INTERNAL;
            final String message =
                    failure instanceof GrpcException ? failure.getMessage() : null;
            terminate(new Completion(status, message, failure));
        }

        /**
         * Starts the service's onError on a separate task, only when the recorded outcome holds a
         * failure and the pipeline exists. It is called from several places because requests may
         * be set after an earlier check; the compareAndSet makes repeats harmless.
         */
        private void notifyFailure() {
            final Completion result = completion.get();
            final Pipeline<? super Bytes> pipeline = requests;
            if (result != null
                    && result.failure() != null
                    && pipeline != null
                    && failureNotified.compareAndSet(false, true)) {
                startTask("pbj-grpc-web-cleanup", () -> {
                    try {
                        pipeline.onError(result.failure());
                    } catch (final RuntimeException e) {
                        LOGGER.log(
                                System.Logger.Level.DEBUG,
                                "Service failed to handle an error for " + route.method(),
                                e);
                    }
                });
            }
        }

        /**
         * Reads the whole body, base64-decoding it in text mode, and deframes it while enforcing
         * exactly one message. The message is passed to the service only after the body ends
         * cleanly.
         */
        private void readRequests(final @NonNull Pipeline<? super Bytes> requests,
                                  final @NonNull GrpcCompression.Decompressor decompressor)
                throws IOException {
            // One-element array so the deframer callback can store the message; a second message
            // throws from inside deframer.add and ends the call with INVALID_ARGUMENT.
            final Bytes[] message = new Bytes[1];

            final GrpcDeframer deframer = new GrpcDeframer(
                    maxMessageSizeBytes, decompressor, payload -> {
                        if (message[0] != null) {
                            throw new GrpcException(GrpcStatus.INVALID_ARGUMENT,
                                    "Expected exactly one request message");
                        }
                        message[0] = payload;
                    });

            final byte[] buffer = new byte[READ_BUFFER_SIZE];
            // try-with-resources accepts a null resource, so binary mode simply has no decoder to
            // close.
            try (final Base64ChunkDecoder base64 = requestTextMode ? new Base64ChunkDecoder() : null) {
                boolean reachedEnd = false;
                try (final InputStream in = req.content().inputStream()) {
                    try {
                        int read = 0;
                        // Reading stops early once the call completes elsewhere, for example on
                        // the deadline or a service error, leaving the rest of the body unread.
                        while (!isCompleted() && (read = in.read(buffer)) != -1) {
                            if (base64 == null) {
                                deframer.add(buffer, 0, read);
                            } else {
                                final byte[] decoded = base64.decode(buffer, 0, read);
                                deframer.add(decoded, 0, decoded.length);
                            }
                        }
                        // Only a read that ended at end of stream with the call still open counts
                        // as reaching the end.
                        reachedEnd = read == -1 && !isCompleted();
                    } catch (final IOException | RuntimeException | Error e) {
                        fail(e);
                        throw e;
                    }
                } finally {
                    // Abort the decoder unless the request body was read to its end.
                    if (base64 != null && !reachedEnd) {
                        base64.abort();
                    }
                }
            }
            if (!isCompleted()) {
                // Example: an empty body, or one cut off inside a frame, reaches here with no
                // message or a partial frame and is rejected.
                if (deframer.isMidMessage() || message[0] == null) {
                    throw new GrpcException(GrpcStatus.INVALID_ARGUMENT,
                            "Missing or truncated request message");
                }
                // The message is delivered only after the whole body was read, so a trailing extra
                // frame is caught before the service sees any request.
                requests.onNext(message[0]);
            }
        }

        /**
         * Example: with a deadline 2 s away, the wait lasts at most about 2 s; on timeout,
         * DEADLINE_EXCEEDED is recorded unless another outcome was recorded first.
         */
        private void awaitCompletion() throws InterruptedException {
            if (deadline == Long.MAX_VALUE) {
                done.await();
            } else if (!done.await(deadline - System.nanoTime(), TimeUnit.NANOSECONDS)) {
                expireDeadline();
            }
        }

        /**
         * Returns true whenever the deadline has passed, even if another outcome was already
         * recorded, so callers treat the call as over. The counter moves only when this call set
         * the outcome.
         */
        private boolean expireDeadline() {
            if (deadline != Long.MAX_VALUE && deadline - System.nanoTime() <= 0) {
                final GrpcException failure =
                        new GrpcException(GrpcStatus.DEADLINE_EXCEEDED);
                if (terminate(new Completion(failure.status(), failure.getMessage(), failure))) {
                    route.deadlineExceededCounter().increment();
                }
                return true;
            }
            return false;
        }

        @NonNull
        private String negotiateRequestContentType() throws UnsupportedContentTypeException {
            // An absent Content-Type becomes the empty string, which falls to the default branch.
            final String ct = req.headers()
                    .contentType()
                    .map(type -> type.mediaType().text())
                    .orElse("");

            // Any grpc-web-text type, proto or JSON, uses base64 text framing.
            requestTextMode = ct.startsWith("application/grpc-web-text");
            // Example: application/grpc-web maps to application/grpc-web+proto; an unknown type
            // raises UnsupportedContentTypeException, which handleAdmitted answers with HTTP 415.
            return switch (ct) {
                case "application/grpc-web", "application/grpc-web+proto" ->
                        "application/grpc-web+proto";
                case "application/grpc-web-text", "application/grpc-web-text+proto" ->
                        "application/grpc-web-text+proto";
                case "application/grpc-web+json" -> "application/grpc-web+json";
                case "application/grpc-web-text+json" -> "application/grpc-web-text+json";
                default -> throw new UnsupportedContentTypeException("Unsupported gRPC-Web request content type");
            };
        }

        @NonNull
        private String negotiateResponseContentType() {
            // With no Accept header, reply in the request's resolved format.
            if (!req.headers().contains(HeaderNames.ACCEPT)) {
                responseTextMode = requestTextMode;
                return requestContentType;
            }
            // Accept-based negotiation refines only the framing. A JSON request cannot be
            // answered with protobuf, and a protobuf request cannot be answered with JSON; the
            // legacy grpc-web types are accepted only for protobuf requests.
            final boolean json = "application/grpc-web+json".equals(requestContentType)
                    || "application/grpc-web-text+json".equals(requestContentType);
            final HttpMediaType binary = HttpMediaType.create(
                    json ? "application/grpc-web+json" : "application/grpc-web+proto");
            final HttpMediaType text = HttpMediaType.create(
                    json ? "application/grpc-web-text+json" : "application/grpc-web-text+proto");
            final HttpMediaType preferred = requestTextMode ? text : binary;
            final HttpMediaType alternative = requestTextMode ? binary : text;
            // Example: a grpc-web-text+proto request with Accept: application/grpc-web+proto is
            // answered in binary. A proto request with Accept: application/grpc-web-text is
            // answered in text mode.
            final Optional<MediaType> accepted = json
                    ? req.headers().bestAccepted(preferred, alternative)
                    : req.headers().bestAccepted(
                            preferred,
                            alternative,
                            HttpMediaType.create("application/grpc-web"),
                            HttpMediaType.create("application/grpc-web-text"));
            if (accepted.isEmpty()) {
                // httpStatus is set before throwing so the headers-only answer goes out as 406.
                httpStatus = Status.NOT_ACCEPTABLE_406;
                throw new GrpcException(
                        GrpcStatus.INVALID_ARGUMENT, "No supported gRPC-Web response content type in Accept");
            }
            responseTextMode = accepted.get().text().startsWith("application/grpc-web-text");
            // The returned type is always the suffixed form, even when a legacy grpc-web type was
            // the one accepted.
            return responseTextMode ? text.text() : binary.text();
        }

        @NonNull
        private GrpcCompression.Decompressor negotiateDecompressor() {
            final List<String> encodings = req.headers().contains(GrpcHeaders.GRPC_ENCODING)
                    ? headerValues(GrpcHeaders.GRPC_ENCODING)
                    // An absent request encoding is identity.
                    : List.of(GrpcCompression.IDENTITY);
            try {
                // An encoding that cannot be decoded surfaces as IllegalStateException and is
                // answered with UNIMPLEMENTED.
                return GrpcCompression.determineDecompressor(encodings);
            } catch (final IllegalStateException e) {
                throw new GrpcException(GrpcStatus.UNIMPLEMENTED,
                        "Unsupported gRPC request encoding", e);
            }
        }

        @NonNull
        private List<String> headerValues(@NonNull final HeaderName name) {
            // allValues(true) splits comma-separated values; an absent header gives an empty list.
            return req.headers().contains(name)
                    ? req.headers().get(name).allValues(true)
                    : List.of();
        }

        /**
         * Example with the builder defaults: a grpc-timeout worth 2 hours is capped to 1 hour, and
         * no header, or one that parses to empty, gives 5 minutes from now.
         */
        private long deadline() {
            final OptionalLong requested =
                    req.headers().first(GrpcHeaders.GRPC_TIMEOUT).map(GrpcTimeout::parseNanos).orElse(
                            OptionalLong.empty());
            return System.nanoTime() + Math.min(
                    maxTimeoutNanos, requested.orElse(defaultTimeoutNanos));
        }

        @NonNull
        private ServiceInterface.RequestOptions options() {
            // Headers named in Connection are hop-by-hop for this request, so they are also kept
            // out of metadata; names are compared in lower case.
            final Set<String> connectionHeaders = req.headers().contains(HeaderNames.CONNECTION)
                    ? Set.copyOf(req.headers().get(HeaderNames.CONNECTION).allValues(true).stream()
                            .map(name -> name.toLowerCase(Locale.ROOT))
                            .toList())
                    : Set.of();
            // Metadata keys are lower-cased. Headers starting with grpc-, transport headers,
            // Connection-named headers and, unless cookie forwarding is enabled, cookie are
            // removed. Example: Connection: X-Trace drops an x-trace header.
            final Map<String, String> metadata = req.headers().stream()
                    .filter(header -> {
                        final String name = header.name().toLowerCase(Locale.ROOT);
                        return !name.startsWith("grpc-")
                                && !TRANSPORT_HEADERS.contains(name)
                                && !connectionHeaders.contains(name)
                                && (forwardCookies || !name.equals("cookie"));
                    })
                    .collect(Collectors.toUnmodifiableMap(
                            header -> header.name().toLowerCase(Locale.ROOT),
                            Header::values));
            // The service sees the negotiated request content type, not the raw header.
            return new GrpcRequestOptions(
                    Optional.ofNullable(req.authority()),
                    requestContentType,
                    maxMessageSizeBytes,
                    metadata,
                    req.remotePeer().address(),
                    req.remotePeer().tlsCertificates());
        }

        private boolean isCompleted() {
            return completion.get() != null;
        }

        /**
         * Records the first outcome and wakes the request thread; it returns whether this result
         * was the one recorded.
         */
        private boolean terminate(final @NonNull Completion result) {
            if (completion.compareAndSet(null, result)) {
                done.countDown();
                return true;
            }
            return false;
        }

        /**
         * Used for outcomes without a failure. A passed deadline takes precedence, so an OK that
         * arrives late becomes DEADLINE_EXCEEDED.
         */
        private void complete(final @NonNull GrpcStatus status, final @Nullable String message) {
            if (!expireDeadline()) {
                terminate(new Completion(status, message, null));
            }
        }

        /**
         * Writes the outcome on its own task so the request thread can bound the wait with join
         * and interrupt a stalled write.
         */
        private void finishResponse() {
            final Thread finisher = startTask("pbj-grpc-web-finish", this::writeCompletion);
            try {
                // An interrupt while joining is restored on this thread, and the finisher is then
                // still alive and gets interrupted below.
                finisher.join(Duration.ofNanos(completionWaitNanos()));
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                if (finisher.isAlive()) {
                    // The terminal write did not finish in time; interrupt the
                    // current response writer and the finisher.
                    interruptResponseWriter();
                    finisher.interrupt();
                }
            }
        }

        /**
         * Example: an OK outcome with 300 ms left waits up to 300 ms, so a message write in
         * progress can finish. Past the deadline the wait is still at least 1 ns.
         */
        private long completionWaitNanos() {
            if (completion.get().status() != GrpcStatus.OK) {
                return TimeUnit.MILLISECONDS.toNanos(RESPONSE_FINISH_WAIT_MILLIS);
            }
            return Math.max(1L, deadline - System.nanoTime());
        }

        /**
         * Runs on the finisher task and writes the recorded outcome exactly once under the write
         * lock. It sends headers only if no message went out, or a trailer frame after the
         * messages.
         */
        private void writeCompletion() {
            try {
                final long waitNanos = completion.get().status() == GrpcStatus.OK
                        ? completionWaitNanos()
                        : TimeUnit.MILLISECONDS.toNanos(RESPONSE_LOCK_WAIT_MILLIS);
                // If a writer holds the lock too long, it is interrupted, and this task returns
                // without writing a terminal status.
                if (!lock.tryLock(waitNanos, TimeUnit.NANOSECONDS)) {
                    interruptResponseWriter();
                    return;
                }
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            // Registered so finishResponse can interrupt this thread if its own write stalls.
            registerResponseWriter();
            try {
                final Completion result = completion.get();
                final GrpcStatus grpcStatus = result.status();
                final String grpcMessage = result.message();
                // No message was sent, so the status goes in response headers along with whatever
                // HTTP status negotiation left.
                if (out == null) {
                    if (!req.content().consumed() && req.prologue().protocolVersion().startsWith("1.")) {
                        // The request body was not fully read; close the HTTP/1.1
                        // connection so it is not reused.
                        res.header(HeaderNames.CONNECTION, "close");
                    }
                    res.status(httpStatus);
                    res.header(HeaderNames.CONTENT_TYPE, contentType);
                    res.header(GrpcHeaders.header(grpcStatus));
                    if (grpcMessage != null) {
                        res.header(GrpcHeaders.GRPC_MESSAGE, UriEncoding.encodeUri(grpcMessage));
                    }
                    res.send();
                } else {
                    // Example: the trailer block is a grpc-status line and an optional
                    // grpc-message line, each ending in CRLF, framed with flag 0x80 and
                    // base64-encoded in text mode.
                    final StringBuilder trailers = new StringBuilder()
                            .append("grpc-status: ")
                            .append(grpcStatus.ordinal())
                            .append("\r\n");
                    if (grpcMessage != null) {
                        trailers.append("grpc-message: ")
                                .append(UriEncoding.encodeUri(grpcMessage))
                                .append("\r\n");
                    }
                    final Bytes payload = Bytes.wrap(
                            trailers.toString().getBytes(StandardCharsets.US_ASCII));
                    // 0x80 marks the trailer frame
                    writeFrame(GrpcFramer.frame(128, payload));
                    // Closing the stream ends the response body after the trailer frame.
                    out.close();
                }
            } catch (final IOException | RuntimeException e) {
                // Failures while finishing the response are only logged.
                LOGGER.log(System.Logger.Level.DEBUG, "Failed to finish grpc-web response: " + route.method(), e);
            } finally {
                unregisterResponseWriter();
                lock.unlock();
            }
        }

        private void registerResponseWriter() {
            synchronized (writerGuard) {
                responseWriter = Thread.currentThread();
            }
        }

        private void unregisterResponseWriter() {
            synchronized (writerGuard) {
                responseWriter = null;
            }
        }

        private void interruptResponseWriter() {
            synchronized (writerGuard) {
                if (responseWriter != null && responseWriter != Thread.currentThread()) {
                    responseWriter.interrupt();
                }
            }
        }

        /**
         * In text mode each frame is encoded on its own, so the body is a series of separately
         * padded base64 chunks; each frame is flushed at once.
         */
        private void writeFrame(final @NonNull byte[] frame) throws IOException {
            out.write(responseTextMode ? Base64.getEncoder().encode(frame) : frame);
            out.flush();
        }

        @Override
        public void onSubscribe(final @NonNull Flow.Subscription subscription) {
            // Unbounded demand, so replies from the service are never throttled by this call.
            subscription.request(Long.MAX_VALUE);
        }

        /**
         * Adds one to activeTasks unless it is already zero. At zero the permit has been released
         * and the call is over, so no reply may be written.
         */
        private boolean retainTask() {
            while (true) {
                final int count = activeTasks.get();
                if (count == 0) {
                    return false;
                }
                if (activeTasks.compareAndSet(count, count + 1)) {
                    return true;
                }
            }
        }

        @Override
        public void onNext(final @NonNull Bytes reply) {
            if (!retainTask()) {
                return;
            }
            lock.lock();
            registerResponseWriter();
            try {
                // Replies after completion, or past the deadline, are dropped; the deadline case
                // also records DEADLINE_EXCEEDED.
                if (expireDeadline() || isCompleted()) {
                    return;
                }
                // The first reply commits status 200 and the negotiated headers; from then on the
                // outcome can only be sent as a trailer frame.
                if (out == null) {
                    res.status(Status.OK_200);
                    res.header(HeaderNames.CONTENT_TYPE, contentType);
                    res.header(GrpcHeaders.GRPC_ENCODING, outgoingEncoding);
                    res.header(GrpcHeaders.GRPC_ACCEPT_ENCODING,
                            serviceConfig.acceptEncodings().isEmpty()
                                    ? GrpcCompression.IDENTITY
                                    : String.join(",", serviceConfig.acceptEncodings()));
                    out = res.outputStream();
                }
                writeFrame(GrpcFramer.frameMessage(reply, outgoingEncoding));
            } catch (final IOException e) {
                failedResponse(e);
                throw new UncheckedIOException(e);
            } catch (final RuntimeException e) {
                failedResponse(e);
                throw e;
            } finally {
                unregisterResponseWriter();
                lock.unlock();
                // Releases the share taken by retainTask, which may be the last one and so release
                // the permit.
                taskFinished();
            }
        }

        /**
         * Counts a failed response and records CANCELLED, keeping the cause as the failure, then
         * starts the service's onError if the pipeline exists.
         */
        private void failedResponse(final @NonNull Exception e) {
            LOGGER.log(
                    System.Logger.Level.DEBUG,
                    "Failed to respond to grpc-web request: " + route.method(),
                    e);
            route.failedResponseCounter().increment();
            fail(new GrpcException(GrpcStatus.CANCELLED, e));
            notifyFailure();
        }

        @Override
        public void onError(final @NonNull Throwable throwable) {
            // Records the service's failure; it is ignored if the call has already completed.
            fail(throwable);
        }

        @Override
        public void onComplete() {
            // Goes through complete, so a service that finishes after the deadline gets
            // DEADLINE_EXCEEDED instead of OK.
            complete(GrpcStatus.OK, null);
        }

        @Override
        public void closeConnection() {
            // Ends the call as CANCELLED with a failure, so the worker is interrupted and the
            // service is notified.
            fail(new GrpcException(GrpcStatus.CANCELLED));
        }
    }

    /**
     * Checked, so handleAdmitted can map it to HTTP 415 apart from gRPC errors.
     */
    private static final class UnsupportedContentTypeException extends Exception {
        UnsupportedContentTypeException(final @NonNull String message) {
            super(message);
        }
    }

}
