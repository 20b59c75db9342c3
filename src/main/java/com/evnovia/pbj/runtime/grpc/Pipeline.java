package com.evnovia.pbj.runtime.grpc;

import java.util.concurrent.Flow;

/**
 * A stream of messages of one call, in either direction.
 *
 * @param <T> the message type
 */
public interface Pipeline<T> extends Flow.Subscriber<T> {

    /**
     * The client has sent its last request message.
     */
    default void clientEndStreamReceived() {
    }

    /**
     * The call is cancelled and its connection is given up.
     */
    void closeConnection();
}
