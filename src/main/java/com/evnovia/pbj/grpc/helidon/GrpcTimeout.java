/*
 * Parses a grpc-timeout value into nanoseconds. The whole value must be digits followed by one
 * unit letter, and that letter picks the TimeUnit that converts the number.
 */
package com.evnovia.pbj.grpc.helidon;

import java.util.Map;
import java.util.OptionalLong;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the grpc-timeout header: 1 to 8 digits, then its unit.
 */
final class GrpcTimeout {
    private static final Pattern FORMAT = Pattern.compile("(\\d{1,8})([HMSmun])");
    private static final Map<String, TimeUnit> UNITS = Map.of(
            "H", TimeUnit.HOURS,
            "M", TimeUnit.MINUTES,
            "S", TimeUnit.SECONDS,
            "m", TimeUnit.MILLISECONDS,
            "u", TimeUnit.MICROSECONDS,
            "n", TimeUnit.NANOSECONDS);

    private GrpcTimeout() {
    }

    /**
     * @return the timeout in nanoseconds, capped at {@code Long.MAX_VALUE}, or empty when malformed
     */
    static OptionalLong parseNanos(final String value) {
        final Matcher matcher = FORMAT.matcher(value);
        // matches needs the whole string, so "200m" gives 200,000,000 ns, while " 200m", "200ms"
        // or "200x" give empty. Units are case-sensitive: "M" is minutes and "m" is milliseconds.
        // With at most 8 digits, Long.parseLong cannot overflow.
        if (!matcher.matches()) {
            return OptionalLong.empty();
        }
        // TimeUnit.toNanos saturates rather than overflowing.
        return OptionalLong.of(UNITS.get(matcher.group(2)).toNanos(Long.parseLong(matcher.group(1))));
    }
}
