package com.evnovia.pbj.grpc.helidon;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evnovia.pbj.grpc.common.GrpcFramer;
import com.evnovia.pbj.grpc.helidon.config.PbjConfig;
import com.evnovia.pbj.grpc.helidon.example.EchoService;
import com.evnovia.pbj.runtime.grpc.GrpcException;
import com.evnovia.pbj.runtime.grpc.GrpcStatus;
import com.evnovia.pbj.runtime.grpc.Pipeline;
import com.evnovia.pbj.runtime.grpc.ServiceInterface;
import com.evnovia.pbj.runtime.io.buffer.Bytes;

import io.helidon.config.Config;
import io.helidon.config.ConfigSources;
import io.helidon.metrics.api.Counter;
import io.helidon.metrics.api.Metrics;
import io.helidon.metrics.api.Tag;
import io.helidon.webserver.WebServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Flow;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Each job of the handler, called over HTTP/1.1 on a real WebServer.
 */
class PbjGrpcWebServiceTest {
    static {
        // Lets the metadata test send a Connection header.
        System.setProperty("jdk.httpclient.allowRestrictedHeaders", "connection");
    }

    /**
     * Static initializers run in textual order, so the property in the static block is already set
     * when this client is built. HTTP/1.1 is forced so every request uses a plain HTTP/1.1
     * connection.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private static final String PROTO = "application/grpc-web+proto";
    /**
     * A 10-byte frame: flag 0, length 5, then "hello". Tests slice it: its first 5 bytes are the
     * header alone, and its first 7 bytes are a truncated message.
     */
    private static final byte[] HELLO = GrpcFramer.frame(0, Bytes.wrap("hello".getBytes(ISO_8859_1)));
    /**
     * What frames renders for a trailer frame with status OK: flags 128, then the header text.
     */
    private static final String OK_TRAILER = "128:grpc-status: 0\r\n";
    private static final ServiceInterface.Method CALL = new TestMethod("Call", ServiceInterface.MethodType.UNARY);
    private static final ServiceInterface.Method UPLOAD =
            new TestMethod("Upload", ServiceInterface.MethodType.CLIENT_STREAMING);

    /**
     * Set by start and cleared by stop. Tests that restart call stop themselves, and the null
     * check keeps the after-each stop from stopping twice.
     */
    private WebServer server;

    private record TestMethod(String name, ServiceInterface.MethodType type) implements ServiceInterface.Method {}

    /**
     * The open logic of a test service without the method argument, so a test can supply it as a
     * lambda.
     */
    private interface Opener {
        Pipeline<? super Bytes> open(ServiceInterface.RequestOptions options, Pipeline<? super Bytes> responses);
    }

    @AfterEach
    void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    @Test
    void unaryCallInBinaryFraming() throws Exception {
        start(PbjGrpcWebService.builder(new EchoService()));
        // Both content types are accepted, and the answer is always labelled +proto.
        for (final String type : List.of(PROTO, "application/grpc-web")) {
            final HttpResponse<byte[]> res = post("/example.EchoService/Echo", type, HELLO);
            assertEquals(PROTO, res.headers().firstValue("content-type").orElseThrow());
            assertEquals(List.of("0:hello", OK_TRAILER), frames(res.body()));
        }
    }

    @Test
    void textFramingTakesPaddedPiecesAndAnswersBase64() throws Exception {
        start(PbjGrpcWebService.builder(new EchoService()));
        final java.util.Base64.Encoder base64 = java.util.Base64.getEncoder();
        // Header and payload are encoded separately, 5 bytes each, so each piece ends in padding
        // and the body has '=' in its middle, which is the case Base64ChunkDecoder cuts on.
        final String body = base64.encodeToString(java.util.Arrays.copyOf(HELLO, 5))
                + base64.encodeToString(java.util.Arrays.copyOfRange(HELLO, 5, 10));
        final HttpResponse<byte[]> res =
                post("/example.EchoService/Echo", "application/grpc-web-text", body.getBytes(ISO_8859_1));
        assertEquals("application/grpc-web-text+proto", res.headers().firstValue("content-type").orElseThrow());
        // The whole response, message frame and trailer together, is compared as base64 text.
        assertEquals("AAAAAAVoZWxsbw==gAAAABBncnBjLXN0YXR1czogMA0K", new String(res.body(), ISO_8859_1));
    }

    @Test
    void serverStreamingAnswersEachReplyThenTheTrailer() throws Exception {
        start(PbjGrpcWebService.builder(new EchoService()));
        // EchoStream answers the one request with three replies before the trailer.
        assertEquals(List.of("0:hello", "0:hello", "0:hello", OK_TRAILER),
                frames(post("/example.EchoService/EchoStream", PROTO, HELLO).body()));
    }

    @Test
    void contentNegotiation() throws Exception {
        start(PbjGrpcWebService.builder(new EchoService()));
        // The Accept header, not the request's content type, decides that the answer is
        // text-framed.
        final HttpResponse<byte[]> text =
                post("/example.EchoService/Echo", PROTO, HELLO, "Accept", "application/grpc-web-text");
        assertEquals("application/grpc-web-text+proto", text.headers().firstValue("content-type").orElseThrow());
        assertEquals("AAAAAAVoZWxsbw==gAAAABBncnBjLXN0YXR1czogMA0K", new String(text.body(), ISO_8859_1));
        // An Accept the transport cannot serve gives 406. An unknown Content-Type gives 415 with
        // grpc-status 3, INVALID_ARGUMENT.
        assertEquals(406, post("/example.EchoService/Echo", PROTO, HELLO, "Accept", "application/json").statusCode());
        final HttpResponse<byte[]> unsupported = post("/example.EchoService/Echo", "text/plain", HELLO);
        assertEquals(415, unsupported.statusCode());
        assertEquals("3", unsupported.headers().firstValue("grpc-status").orElseThrow());
    }

    @Test
    void clientStreamingIsUnimplementedAndNeverOpened() throws Exception {
        final AtomicBoolean opened = new AtomicBoolean();
        start(PbjGrpcWebService.builder(service((options, responses) -> {
            opened.set(true);
            return requests(message -> { }, error -> { });
        })));
        // Upload is CLIENT_STREAMING and is answered with 12, UNIMPLEMENTED; opened staying false
        // shows the refusal comes before the service's open.
        assertEquals("12", status(post("/test.Service/Upload", PROTO, HELLO)));
        assertFalse(opened.get());
    }

    @Test
    void compression() throws Exception {
        start(PbjGrpcWebService.builder(new EchoService()));
        // frameMessage sets flag 1, so the request needs grpc-encoding gzip to be decompressed. br
        // is not registered and gives 12.
        final byte[] gzipped = GrpcFramer.frameMessage(Bytes.wrap("hello".getBytes(ISO_8859_1)), "gzip");
        assertEquals(List.of("0:hello", OK_TRAILER),
                frames(post("/example.EchoService/Echo", PROTO, gzipped, "grpc-encoding", "gzip").body()));
        assertEquals("12", status(post("/example.EchoService/Echo", PROTO, HELLO, "grpc-encoding", "br")));
        stop();

        // A service that prefers gzip still answers in identity unless the client lists gzip in
        // grpc-accept-encoding.
        start(PbjGrpcWebService.builder(new EchoService())
                .serviceConfig(new PbjGrpcServiceConfig("gzip", List.of("gzip"))));
        assertEquals(List.of("0:hello", OK_TRAILER), frames(post("/example.EchoService/Echo", PROTO, HELLO).body()));
        final HttpResponse<byte[]> res =
                post("/example.EchoService/Echo", PROTO, HELLO, "grpc-accept-encoding", "deflate, gzip");
        assertEquals("gzip", res.headers().firstValue("grpc-encoding").orElseThrow());
        final List<String> frames = frames(res.body());
        assertEquals(OK_TRAILER, frames.get(1));
        // Flag 1 marks a compressed reply, and its payload is unzipped to check that it holds
        // "hello". ISO-8859-1 maps each byte to one character and back, so the gzip bytes survive
        // the string form frames returns.
        assertTrue(frames.get(0).startsWith("1:"));
        try (GZIPInputStream in = new GZIPInputStream(
                new ByteArrayInputStream(frames.get(0).substring(2).getBytes(ISO_8859_1)))) {
            assertEquals("hello", new String(in.readAllBytes(), ISO_8859_1));
        }
    }

    @Test
    void requestBodyMustBeExactlyOneWholeMessage() throws Exception {
        start(PbjGrpcWebService.builder(new EchoService()));
        final byte[] twice = ByteBuffer.allocate(20).put(HELLO).put(HELLO).array();
        // An empty body, two messages in 20 bytes, and 7 bytes (a header plus two payload bytes)
        // are each refused with 3, INVALID_ARGUMENT.
        for (final byte[] body : List.of(new byte[0], twice, java.util.Arrays.copyOf(HELLO, 7))) {
            assertEquals("3", status(post("/example.EchoService/Echo", PROTO, body)));
        }
    }

    @Test
    void deadlineEndsTheCallAndTellsTheService() throws Exception {
        final CompletableFuture<Throwable> error = new CompletableFuture<>();
        // The service never replies, so only the 200 ms grpc-timeout ends the call: the client
        // gets 4, and the service's onError gets a DEADLINE_EXCEEDED GrpcException.
        start(PbjGrpcWebService.builder(service((options, responses) -> requests(message -> { }, error::complete))));
        assertEquals("4", status(post("/test.Service/Call", PROTO, HELLO, "grpc-timeout", "200m")));
        assertEquals(GrpcStatus.DEADLINE_EXCEEDED, ((GrpcException) error.get(5, TimeUnit.SECONDS)).status());
    }

    @Test
    void callsOverTheLimitAreRefused() throws Exception {
        final CountDownLatch opened = new CountDownLatch(1);
        start(PbjGrpcWebService.builder(service((options, responses) -> {
            opened.countDown();
            return requests(message -> { }, error -> { });
        })).maxConcurrentCalls(1));
        final CompletableFuture<HttpResponse<byte[]>> held = CLIENT.sendAsync(
                request("/test.Service/Call", PROTO, HELLO, "grpc-timeout", "2S").build(),
                HttpResponse.BodyHandlers.ofByteArray());
        // Waiting until the first call is open makes sure the second one overlaps it, so the
        // second is refused with 8, RESOURCE_EXHAUSTED. The held call then ends at its 2 s
        // deadline with 4.
        assertTrue(opened.await(5, TimeUnit.SECONDS));
        assertEquals("8", status(post("/test.Service/Call", PROTO, HELLO)));
        assertEquals("4", status(held.get(10, TimeUnit.SECONDS)));
    }

    @Test
    void cors() throws Exception {
        // The allowed origin is given in upper case with the default port, yet the lower-case
        // origin without a port is still accepted.
        start(PbjGrpcWebService.builder(new EchoService()).allowedOrigins("HTTPS://App.Example:443"));
        // With no body, request builds an OPTIONS preflight.
        final HttpResponse<byte[]> allowed = send(request("/example.EchoService/Echo", null, null,
                "Origin", "https://app.example", "Access-Control-Request-Method", "POST"));
        assertEquals(204, allowed.statusCode());
        final var headers = allowed.headers();
        assertEquals("https://app.example", headers.firstValue("access-control-allow-origin").orElseThrow());
        assertEquals("POST, OPTIONS", headers.firstValue("access-control-allow-methods").orElseThrow());
        assertTrue(headers.firstValue("access-control-allow-headers").orElseThrow().contains("grpc-timeout"));
        assertEquals("86400", headers.firstValue("access-control-max-age").orElseThrow());
        assertEquals("Origin", headers.firstValue("vary").orElseThrow());
        // An origin that is not listed gets 403.
        assertEquals(403, send(request("/example.EchoService/Echo", null, null,
                "Origin", "https://other.example")).statusCode());

        final HttpResponse<byte[]> call =
                post("/example.EchoService/Echo", PROTO, HELLO, "Origin", "https://app.example");
        assertEquals("https://app.example", call.headers().firstValue("access-control-allow-origin").orElseThrow());
        // On the call itself, the CORS headers let the page read grpc-status and grpc-message.
        assertEquals("grpc-status, grpc-message",
                call.headers().firstValue("access-control-expose-headers").orElseThrow());
        assertEquals("Origin", call.headers().firstValue("vary").orElseThrow());
    }

    @Test
    void onlyEndToEndHeadersBecomeMetadata() throws Exception {
        for (final boolean forwardCookies : List.of(false, true)) {
            final AtomicReference<Map<String, String>> metadata = new AtomicReference<>();
            start(PbjGrpcWebService.builder(service((options, responses) -> {
                metadata.set(options.metadata());
                // Completing at once ends the call without replies; the test only needs the
                // options.
                responses.onComplete();
                return requests(message -> { }, error -> { });
            })).forwardCookies(forwardCookies));
            // Only x-custom survives: grpc-prefixed headers, x-grpc-web, Connection and the header
            // it names are all dropped. The cookie passes only with forwardCookies, and names
            // arrive lower-cased.
            post("/test.Service/Call", PROTO, HELLO, "X-Custom", "value", "grpc-extra", "1",
                    "X-Grpc-Web", "1", "Connection", "x-hop", "X-Hop", "1", "Cookie", "a=b");
            assertEquals(forwardCookies ? Map.of("x-custom", "value", "cookie", "a=b") : Map.of("x-custom", "value"),
                    metadata.get());
            stop();
        }
    }

    @Test
    void serviceErrors() throws Exception {
        final AtomicReference<Opener> opener = new AtomicReference<>();
        start(PbjGrpcWebService.builder(service((options, responses) -> opener.get().open(options, responses))));

        opener.set((options, responses) -> {
            // A GrpcException from open sets the status and a percent-encoded grpc-message header.
            throw new GrpcException(GrpcStatus.PERMISSION_DENIED, "not you");
        });
        HttpResponse<byte[]> res = post("/test.Service/Call", PROTO, HELLO);
        assertEquals("7", status(res));
        assertEquals("not%20you", res.headers().firstValue("grpc-message").orElseThrow());

        opener.set((options, responses) -> {
            throw new IllegalStateException("internal detail");
        });
        res = post("/test.Service/Call", PROTO, HELLO);
        assertEquals("2", status(res));
        // Any other exception becomes 2, UNKNOWN, and its text is not sent.
        assertTrue(res.headers().firstValue("grpc-message").isEmpty());

        opener.set((options, responses) -> requests(message -> {
            responses.onNext(message);
            responses.onError(new GrpcException(GrpcStatus.ABORTED, "late"));
        }, error -> { }));
        // Once a reply has gone out, the error's status and message go into the trailer frame
        // after it.
        assertEquals(List.of("0:hello", "128:grpc-status: 10\r\ngrpc-message: late\r\n"),
                frames(post("/test.Service/Call", PROTO, HELLO).body()));
    }

    @Test
    void helidonConfigSetsTheMaximumMessageSize() throws Exception {
        final Config config = Config.just(ConfigSources.create(Map.of("pbj.max-message-size-bytes", "5")));
        start(PbjGrpcWebService.builder(new EchoService()).config(PbjConfig.create(config.get("pbj"))));
        // The limit is inclusive: with a limit of 5, a 5-byte payload passes and a 6-byte one gets
        // 8, RESOURCE_EXHAUSTED.
        assertEquals(List.of("0:hello", OK_TRAILER), frames(post("/example.EchoService/Echo", PROTO, HELLO).body()));
        assertEquals("8", status(post("/example.EchoService/Echo", PROTO, GrpcFramer.frame(0, Bytes.wrap(new byte[6])))));
    }

    @Test
    void callsAreCountedInHelidonMetrics() throws Exception {
        start(PbjGrpcWebService.builder(new EchoService()));
        final List<Tag> tags = List.of(Tag.create("service", "example.EchoService"),
                Tag.create("method", "Echo"), Tag.create("protocol", "grpc-web"));
        // Counters are global and keep counts from other tests, so the test reads them first and
        // checks the increase. orElseThrow needs them to exist before the first call.
        final long requests = Metrics.getCounter("pbj.grpc.requests", tags).map(Counter::count).orElseThrow();
        final long failed = Metrics.getCounter("pbj.grpc.failed.http.requests", tags).map(Counter::count).orElseThrow();
        post("/example.EchoService/Echo", PROTO, HELLO);
        post("/example.EchoService/Echo", "text/plain", HELLO);
        assertEquals(requests + 2, Metrics.getCounter("pbj.grpc.requests", tags).orElseThrow().count());
        // The refused text/plain call counts both as a request and as a failed HTTP request.
        assertEquals(failed + 1, Metrics.getCounter("pbj.grpc.failed.http.requests", tags).orElseThrow().count());
    }

    private void start(final PbjGrpcWebService.Builder builder) {
        // Port 0 lets the system pick a free port, which request reads back through server.port().
        server = WebServer.builder()
                .host("127.0.0.1")
                .port(0)
                .routing(routing -> routing.register(builder.build()))
                .build()
                .start();
    }

    /**
     * A POST when there is a body, else an OPTIONS; headers come as name, value pairs.
     */
    private HttpRequest.Builder request(
            final String path, final String contentType, final byte[] body, final String... headers) {
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.port() + path))
                .method(body == null ? "OPTIONS" : "POST", body == null
                        ? HttpRequest.BodyPublishers.noBody()
                        : HttpRequest.BodyPublishers.ofByteArray(body));
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        return request;
    }

    private HttpResponse<byte[]> post(
            final String path, final String contentType, final byte[] body, final String... headers)
            throws IOException, InterruptedException {
        return send(request(path, contentType, body, headers));
    }

    private static HttpResponse<byte[]> send(final HttpRequest.Builder request)
            throws IOException, InterruptedException {
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * Reads grpc-status from the response headers; orElseThrow fails the test when it is missing.
     */
    private static String status(final HttpResponse<byte[]> res) {
        return res.headers().firstValue("grpc-status").orElseThrow();
    }

    /**
     * Each frame of a binary body as its flags, a colon and its payload.
     */
    private static List<String> frames(final byte[] body) {
        final List<String> frames = new ArrayList<>();
        final ByteBuffer in = ByteBuffer.wrap(body);
        while (in.hasRemaining()) {
            // & 0xFF reads the flags unsigned, so a trailer shows as 128 rather than -128; getInt
            // reads the length big-endian, as the framer writes it.
            final int flags = in.get() & 0xFF;
            final byte[] payload = new byte[in.getInt()];
            in.get(payload);
            frames.add(flags + ":" + new String(payload, ISO_8859_1));
        }
        return frames;
    }

    private static ServiceInterface service(final Opener opener) {
        // Named test.Service with CALL and UPLOAD; open ignores which method is called and hands
        // the options and responses to opener.
        return new ServiceInterface() {
            @Override
            public String fullName() {
                return "test.Service";
            }

            @Override
            public List<Method> methods() {
                return List.of(CALL, UPLOAD);
            }

            @Override
            public Pipeline<? super Bytes> open(
                    final Method method, final RequestOptions options, final Pipeline<? super Bytes> responses) {
                return opener.open(options, responses);
            }
        };
    }

    private static Pipeline<Bytes> requests(final Consumer<Bytes> onNext, final Consumer<Throwable> onError) {
        // onNext and onError go to the given consumers; the other callbacks do nothing, and the
        // subscription is never used.
        return new Pipeline<>() {
            @Override
            public void onSubscribe(final Flow.Subscription subscription) {
            }

            @Override
            public void onNext(final Bytes message) {
                onNext.accept(message);
            }

            @Override
            public void onError(final Throwable throwable) {
                onError.accept(throwable);
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void closeConnection() {
            }
        };
    }
}
