/*
 * Pins down, without a server, the behavior the gRPC-Web handler relies on: gRPC deframing across
 * arbitrary chunk boundaries with size limits and decompression, incremental base64 decoding of
 * text bodies, grpc-timeout parsing, builder validation, and the way SerializedRequestPipeline
 * serializes callbacks to a delegate. Deframer tests collect each whole message as an ISO-8859-1
 * string in the messages list, so an empty list proves nothing was delivered early. Pipeline tests
 * wrap a Recording delegate and compare, in order, the names of the callbacks that have returned.
 */
package com.evnovia.pbj.grpc.helidon;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evnovia.pbj.grpc.common.Base64ChunkDecoder;
import com.evnovia.pbj.grpc.common.GrpcDeframer;
import com.evnovia.pbj.grpc.common.GrpcFramer;
import com.evnovia.pbj.grpc.common.compression.GrpcCompressionRegistry;
import com.evnovia.pbj.runtime.grpc.GrpcCompression;
import com.evnovia.pbj.runtime.grpc.GrpcException;
import com.evnovia.pbj.grpc.helidon.example.EchoService;
import com.evnovia.pbj.runtime.grpc.GrpcStatus;
import com.evnovia.pbj.runtime.grpc.Pipeline;
import com.evnovia.pbj.runtime.io.buffer.Bytes;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Flow;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;

/**
 * The rules the handler's jobs rest on.
 */
class RulesTest {
    /**
     * JUnit makes a new instance for each test method by default, so this list starts empty in
     * every test; the deframer helper appends to it.
     */
    private final List<String> messages = new ArrayList<>();

    @Test
    void frameSplitInItsHeaderAndPayloadIsWholeOnce() {
        final GrpcDeframer deframer = deframer(100, GrpcCompressionRegistry.IDENTITY);
        final byte[] frame = GrpcFramer.frame(0, Bytes.wrap("hello".getBytes(ISO_8859_1)));
        // The 10-byte frame arrives in three pieces: 2 header bytes, then the other 3 header bytes
        // with 2 payload bytes, then the last 3 payload bytes. Nothing may be delivered until the
        // fifth payload byte is in.
        deframer.add(frame, 0, 2);
        deframer.add(frame, 2, 5);
        assertTrue(deframer.isMidMessage());
        assertEquals(List.of(), messages);
        deframer.add(frame, 7, 3);
        assertFalse(deframer.isMidMessage());
        assertEquals(List.of("hello"), messages);
    }

    @Test
    void oversizeDeclaredLengthFailsBeforeThePayload() {
        final GrpcDeframer deframer = deframer(10, GrpcCompressionRegistry.IDENTITY);
        // Compressed flag 0 and a big-endian length of 11, one over the maximum of 10; the error
        // is expected from the header alone, with no payload bytes added.
        final byte[] header = {0, 0, 0, 0, 11};
        assertEquals(GrpcStatus.RESOURCE_EXHAUSTED,
                assertThrows(GrpcException.class, () -> deframer.add(header, 0, 5)).status());
    }

    @Test
    void compressedFrames() {
        GrpcCompressionRegistry.initialize();
        // Two hundred zero bytes framed with gzip; a maximum of exactly 200 accepts them once
        // inflated.
        final byte[] gzipped = GrpcFramer.frameMessage(Bytes.wrap(new byte[200]), "gzip");
        deframer(200, GZIPInputStream::new).add(gzipped, 0, gzipped.length);
        assertEquals(List.of(new String(new byte[200], ISO_8859_1)), messages);
        // Over the maximum once decompressed, and compressed with no encoding named.
        assertEquals(GrpcStatus.RESOURCE_EXHAUSTED, assertThrows(GrpcException.class,
                () -> deframer(199, GZIPInputStream::new).add(gzipped, 0, gzipped.length)).status());
        assertEquals(GrpcStatus.INTERNAL, assertThrows(GrpcException.class,
                () -> deframer(200, GrpcCompressionRegistry.IDENTITY).add(gzipped, 0, gzipped.length)).status());
    }

    @Test
    void base64GroupsSplitAcrossChunksAndPaddedPieces() {
        // Two padded groups back to back. The first chunk "aG" is half a group, the second "k=aG"
        // completes it to "hi" and starts the next group, and the last six characters finish
        // "hello".
        final byte[] body = "aGk=aGVsbG8=".getBytes(ISO_8859_1);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (Base64ChunkDecoder decoder = new Base64ChunkDecoder()) {
            out.writeBytes(decoder.decode(body, 0, 2));
            out.writeBytes(decoder.decode(body, 2, 4));
            out.writeBytes(decoder.decode(body, 6, 6));
        }
        assertArrayEquals("hihello".getBytes(ISO_8859_1), out.toByteArray());
    }

    @Test
    void base64BadOrTruncatedBodies() {
        final Base64ChunkDecoder bad = new Base64ChunkDecoder();
        assertEquals(GrpcStatus.INVALID_ARGUMENT,
                assertThrows(GrpcException.class, () -> bad.decode("a*bc".getBytes(ISO_8859_1), 0, 4)).status());

        final Base64ChunkDecoder truncated = new Base64ChunkDecoder();
        // Of five characters, the first four decode to 3 bytes and one is held back; close then
        // fails because a single leftover character cannot finish a group.
        assertEquals(3, truncated.decode("aGVsb".getBytes(ISO_8859_1), 0, 5).length);
        assertEquals(GrpcStatus.INVALID_ARGUMENT, assertThrows(GrpcException.class, truncated::close).status());
        // After abort, close no longer reports the leftover character.
        truncated.abort();
        truncated.close();
    }

    /**
     * Builds a deframer with the given maximum message size and decompressor that appends each
     * delivered message to messages as an ISO-8859-1 string, which maps each byte to one char.
     */
    private GrpcDeframer deframer(final int max, final GrpcCompression.Decompressor d) {
        return new GrpcDeframer(max, d, message -> messages.add(new String(message.toByteArray(), ISO_8859_1)));
    }

    @Test
    void grpcTimeoutUnitsMalformedValuesAndTheLargest() {
        // Each unit letter with its nanoseconds per unit; "3H", for instance, must give 3 ×
        // 3,600,000,000,000 ns.
        Map.of("H", 3_600_000_000_000L, "M", 60_000_000_000L, "S", 1_000_000_000L, "m", 1_000_000L, "u", 1_000L,
                "n", 1L).forEach((unit, nanos) -> assertEquals(OptionalLong.of(3 * nanos), GrpcTimeout.parseNanos("3" + unit)));
        // Rejected inputs: empty, no unit, a unit with no digits, nine digits where gRPC allows at
        // most eight, a fraction, a sign, a lowercase unit and an inner space.
        for (final String malformed : List.of("", "5", "S", "123456789S", "1.5S", "-1S", "1s", "1 S")) {
            assertEquals(OptionalLong.empty(), GrpcTimeout.parseNanos(malformed), malformed);
        }
        // 99,999,999 hours is about 3.6e20 ns, past Long.MAX_VALUE (about 9.2e18), so the result
        // clamps instead of overflowing.
        assertEquals(OptionalLong.of(Long.MAX_VALUE), GrpcTimeout.parseNanos("99999999H"));
    }

    @Test
    void builderRefusesBadOriginsAndOutOfRangeSettings() {
        // Case and default ports are normalized: see the CORS test of PbjGrpcWebServiceTest.
        final PbjGrpcWebService.Builder builder = PbjGrpcWebService.builder(new EchoService());
        // Each origin carries a path, a query, user info, a fragment or an ftp scheme.
        for (final String origin : List.of("https://a.example/app", "https://a.example?q=1", "https://user@a.example",
                "https://a.example#top", "ftp://a.example")) {
            assertThrows(IllegalArgumentException.class, () -> builder.allowedOrigins(origin), origin);
        }
        assertThrows(IllegalArgumentException.class, () -> builder.defaultTimeout(Duration.ZERO));
        // A maximum of two hundred years is refused, as is one whose seconds alone would overflow
        // a long count of nanoseconds.
        assertThrows(IllegalArgumentException.class, () -> builder.maxTimeout(Duration.ofDays(365L * 200)));
        assertThrows(IllegalArgumentException.class, () -> builder.maxTimeout(Duration.ofSeconds(Long.MAX_VALUE)));
        // Zero is refused for both the message size limit and the concurrent call limit.
        assertThrows(IllegalArgumentException.class, () -> builder.maxMessageSizeBytes(0));
        assertThrows(IllegalArgumentException.class, () -> builder.maxConcurrentCalls(0));
    }

    @Test
    void requestPipelineDropsMessagesAfterTheClientEndsAndRefusesReentry() {
        final Recording delegate = new Recording();
        final SerializedRequestPipeline pipeline = new SerializedRequestPipeline(delegate);
        // The second onNext comes after the client's end and must not reach the delegate.
        pipeline.onNext(MESSAGE);
        pipeline.clientEndStreamReceived();
        pipeline.onNext(MESSAGE);
        assertEquals(List.of("next", "end"), delegate.events);

        final Recording reentrant = new Recording();
        final SerializedRequestPipeline reentered = new SerializedRequestPipeline(reentrant);
        // The delegate's onNext calls back into the pipeline before returning; that nested call
        // must throw, and the exception surfaces from the outer onNext.
        reentrant.onNext = message -> reentered.clientEndStreamReceived();
        assertThrows(IllegalStateException.class, () -> reentered.onNext(MESSAGE));
    }

    @Test
    void terminalDuringACallbackIsDeliveredOnceAfterIt() throws InterruptedException {
        final Recording delegate = new Recording();
        final SerializedRequestPipeline pipeline = new SerializedRequestPipeline(delegate);
        final CountDownLatch inside = new CountDownLatch(1);
        final CompletableFuture<Void> release = new CompletableFuture<>();
        delegate.onNext = message -> {
            inside.countDown();
            release.join();
        };
        // The virtual thread blocks inside the delegate's onNext until release completes, holding
        // the pipeline mid-callback.
        final Thread callback = Thread.ofVirtual().start(() -> pipeline.onNext(MESSAGE));
        inside.await();
        // Both terminal signals arrive during the callback and neither may run yet. "next" is
        // missing too, because Recording records only after its hook returns.
        pipeline.onComplete();
        pipeline.onError(new IllegalStateException());
        assertEquals(List.of(), delegate.events);
        release.complete(null);
        callback.join();
        pipeline.onNext(MESSAGE);
        // Once the callback returns, only the first terminal, onComplete, is delivered; the
        // onError and the later onNext are dropped.
        assertEquals(List.of("next", "complete"), delegate.events);
    }

    @Test
    void terminalRecordedWhileTheClientEndDrainsIsDelivered() throws InterruptedException {
        // The client's end and onComplete race on two threads, once per pipeline.
        final int rounds = 100_000;
        // Pipelines are built up front so each round contains only the race itself.
        final Recording[] delegates = new Recording[rounds];
        final SerializedRequestPipeline[] pipelines = new SerializedRequestPipeline[rounds];
        for (int i = 0; i < rounds; i++) {
            delegates[i] = new Recording();
            pipelines[i] = new SerializedRequestPipeline(delegates[i]);
        }
        // Both counters start at -1 so round 0 waits like every other. The main thread announces
        // round i and waits for the ender to finish it before moving on, so every pipeline sees
        // exactly one client end racing one onComplete.
        final AtomicInteger started = new AtomicInteger(-1);
        final AtomicInteger ended = new AtomicInteger(-1);
        final Thread ender = Thread.ofPlatform().start(() -> {
            for (int i = 0; i < rounds; i++) {
                while (started.get() < i) {
                    Thread.onSpinWait();
                }
                pipelines[i].clientEndStreamReceived();
                ended.set(i);
            }
        });
        for (int i = 0; i < rounds; i++) {
            started.set(i);
            pipelines[i].onComplete();
            while (ended.get() < i) {
                Thread.onSpinWait();
            }
        }
        ender.join();
        for (final Recording delegate : delegates) {
            // Whichever call wins, the recorded onComplete must still reach the delegate.
            assertTrue(delegate.events.contains("complete"));
        }
    }

    /**
     * One zero byte; the pipeline tests never look at its contents.
     */
    private static final Bytes MESSAGE = Bytes.wrap(new byte[1]);

    /**
     * Records each callback after it returns.
     */
    private static final class Recording implements Pipeline<Bytes> {
        /**
         * Copy-on-write because callbacks run on virtual and platform threads other than the
         * thread that asserts.
         */
        private final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * Hook run before "next" is recorded; tests replace it to block or to re-enter the
         * pipeline.
         */
        private Consumer<Bytes> onNext = message -> { };

        @Override
        public void onSubscribe(final Flow.Subscription subscription) {
            events.add("subscribe");
        }

        @Override
        public void onNext(final Bytes message) {
            onNext.accept(message);
            events.add("next");
        }

        @Override
        public void clientEndStreamReceived() {
            events.add("end");
        }

        @Override
        public void onError(final Throwable throwable) {
            events.add("error");
        }

        @Override
        public void onComplete() {
            events.add("complete");
        }

        @Override
        public void closeConnection() {
            events.add("close");
        }
    }
}
