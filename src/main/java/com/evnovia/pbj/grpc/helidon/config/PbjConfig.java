/*
 * Reads PBJ's settings from a Helidon Config node into a record.
 */
package com.evnovia.pbj.grpc.helidon.config;

import io.helidon.config.Config;

/**
 * PBJ-specific settings from a Helidon configuration object.
 *
 * @param maxMessageSizeBytes the largest request message, in bytes
 */
public record PbjConfig(int maxMessageSizeBytes) {

    /**
     * Reads {@code max-message-size-bytes}, 10240 when absent.
     *
     * @param config the PBJ node, such as {@code config.get("pbj")}
     * @return the settings
     */
    public static PbjConfig create(final Config config) {
        // 10 * 1024 is 10240; a node without the key yields this default, so an empty config still
        // gives a limit.
        return new PbjConfig(config.get("max-message-size-bytes").asInt().orElse(10 * 1024));
    }
}
