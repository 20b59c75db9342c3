/*
 * Puts the identity and gzip encodings into the shared GrpcCompression maps. It must run before
 * determineDecompressor or getCompressor can find them, and each call replaces the entries under
 * the same names.
 */
package com.evnovia.pbj.grpc.common.compression;

import com.evnovia.pbj.runtime.grpc.GrpcCompression;

import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Registers the built-in encodings, identity and gzip, with {@link GrpcCompression}.
 */
public final class GrpcCompressionRegistry {
    /**
     * The identity decompressor: it hands the stream back as it is.
     */
    public static final GrpcCompression.Decompressor IDENTITY = in -> in;

    private GrpcCompressionRegistry() {
    }

    /**
     * Safe to call again, from any thread: each call registers the same encodings.
     */
    public static void initialize() {
        GrpcCompression.registerDecompressor(GrpcCompression.IDENTITY, IDENTITY);
        // GZIPInputStream::new fits Decompressor, since its constructor takes an InputStream and
        // may throw IOException.
        GrpcCompression.registerDecompressor("gzip", GZIPInputStream::new);
        GrpcCompression.registerCompressor("gzip", GZIPOutputStream::new);
    }
}
