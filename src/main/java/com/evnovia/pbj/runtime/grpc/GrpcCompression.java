/*
 * Keeps two process-wide registries, compressors and decompressors keyed by encoding name, in
 * concurrent maps shared by every caller. Registering replaces any entry under the same name. The
 * lookups pick a decompressor for the request's grpc-encoding values, and a response encoding that
 * the service prefers and the client accepts. Until something registers entries, lookups throw or
 * fall back to identity.
 */
package com.evnovia.pbj.runtime.grpc;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The message encodings known by name, as used in {@code grpc-encoding}.
 */
public final class GrpcCompression {
    /**
     * The encoding that leaves messages as they are.
     */
    public static final String IDENTITY = "identity";

    private static final Map<String, Compressor> COMPRESSORS = new ConcurrentHashMap<>();
    private static final Map<String, Decompressor> DECOMPRESSORS = new ConcurrentHashMap<>();

    /**
     * Compresses what is written to the stream it returns into {@code out}; closing it finishes.
     */
    @FunctionalInterface
    public interface Compressor {
        @NonNull
        OutputStream compress(@NonNull OutputStream out) throws IOException;
    }

    /**
     * Returns a stream of what {@code in} holds, decompressed.
     */
    @FunctionalInterface
    public interface Decompressor {
        @NonNull
        InputStream decompress(@NonNull InputStream in) throws IOException;
    }

    private GrpcCompression() {
    }

    public static void registerCompressor(@NonNull final String name, @NonNull final Compressor compressor) {
        COMPRESSORS.put(name, compressor);
    }

    public static void registerDecompressor(@NonNull final String name, @NonNull final Decompressor decompressor) {
        DECOMPRESSORS.put(name, decompressor);
    }

    /**
     * @throws IllegalStateException when no compressor has that name
     */
    @NonNull
    public static Compressor getCompressor(@NonNull final String name) {
        final Compressor compressor = COMPRESSORS.get(name);
        if (compressor == null) {
            throw new IllegalStateException("Unknown compression: " + name);
        }
        return compressor;
    }

    /**
     * @param encodings the values of the request's grpc-encoding header
     * @return the decompressor for the one encoding named
     * @throws IllegalStateException when the encoding is not registered
     */
    @NonNull
    public static Decompressor determineDecompressor(@NonNull final List<String> encodings) {
        // Exactly one value is allowed. An empty list, two values, or one unregistered name all
        // end in the exception: ["gzip"] works once gzip is registered, but ["gzip", "gzip"] does
        // not.
        final Decompressor decompressor = encodings.size() == 1 ? DECOMPRESSORS.get(encodings.get(0)) : null;
        if (decompressor == null) {
            throw new IllegalStateException("Unsupported compression: " + encodings);
        }
        return decompressor;
    }

    /**
     * @param clientAccepts the encodings the client accepts
     * @param preferred the encoding the service prefers
     * @return {@code preferred} when it is registered and the client accepts it, else identity
     */
    @NonNull
    public static String determineCompressorName(
            @NonNull final List<String> clientAccepts, @NonNull final String preferred) {
        // For preferred "gzip" with gzip registered, ["deflate", "gzip"] gives gzip and an empty
        // list gives identity; names are compared as whole strings. Identity need not be
        // registered as a compressor, since frameMessage never looks it up.
        return COMPRESSORS.containsKey(preferred) && clientAccepts.contains(preferred) ? preferred : IDENTITY;
    }
}
