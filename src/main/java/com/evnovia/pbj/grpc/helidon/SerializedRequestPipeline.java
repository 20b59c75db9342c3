package com.evnovia.pbj.grpc.helidon;

import com.evnovia.pbj.runtime.grpc.Pipeline;
import com.evnovia.pbj.runtime.io.buffer.Bytes;

import java.util.Objects;
import java.util.concurrent.Flow;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Serializes request callbacks before the delegate pipeline sees them.
 *
 * <p>Each callback is handed to the delegate while holding the delivery lock, and only while no
 * terminal callback has been recorded. A terminal callback is deferred while another callback is
 * active and is delivered as soon as that callback releases the lock; otherwise it is delivered
 * immediately. Request messages stop once the client half-closes.
 */
final class SerializedRequestPipeline implements Pipeline<Bytes> {
    private final Pipeline<? super Bytes> delegate;
    private final ReentrantLock deliveryLock = new ReentrantLock();
    private final AtomicReference<Runnable> terminal = new AtomicReference<>();
    private final AtomicBoolean terminalDelivered = new AtomicBoolean();
    /**
     * This is read and written only under deliveryLock.
     */
    private boolean requestEnded;

    SerializedRequestPipeline(Pipeline<? super Bytes> delegate) {
        this.delegate = Objects.requireNonNull(delegate);
    }

    @Override
    public void onSubscribe(Flow.Subscription subscription) {
        Objects.requireNonNull(subscription);
        // A terminal is already recorded, so the subscription is cancelled.
        if (!deliver(() -> delegate.onSubscribe(subscription))) {
            subscription.cancel();
        }
    }

    @Override
    public void onNext(Bytes item) {
        Objects.requireNonNull(item);
        deliver(() -> {
            if (!requestEnded) {
                delegate.onNext(item);
            }
        });
    }

    @Override
    public void clientEndStreamReceived() {
        deliver(() -> {
            if (!requestEnded) {
                requestEnded = true;
                delegate.clientEndStreamReceived();
            }
        });
    }

    @Override
    public void onError(Throwable throwable) {
        Objects.requireNonNull(throwable);
        terminate(() -> delegate.onError(throwable));
    }

    @Override
    public void onComplete() {
        terminate(delegate::onComplete);
    }

    @Override
    public void closeConnection() {
        deliver(delegate::closeConnection);
    }

    private void terminate(Runnable callback) {
        // Only the first terminal callback is kept, and later onError or onComplete calls are
        // dropped.
        if (terminal.compareAndSet(null, callback)) {
            drainTerminal();
        }
    }

    private boolean deliver(Runnable callback) {
        // Callback bodies must not synchronously call back into this pipeline.
        if (deliveryLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Request callbacks must not reenter the pipeline");
        }

        Throwable failure = null;
        boolean delivered = false;
        deliveryLock.lock();
        try {
            // Once a terminal is recorded, every later non-terminal callback is skipped and
            // deliver returns false.
            if (terminal.get() == null) {
                callback.run();
                delivered = true;
            }
        } catch (Throwable e) {
            failure = e;
        } finally {
            deliveryLock.unlock();
        }

        // VM errors are rethrown at once, skipping the drain.
        if (failure instanceof VirtualMachineError vme) {
            throw vme;
        }

        // This runs after unlocking, so a terminal recorded while the callback held the lock is
        // delivered now.
        try {
            drainTerminal();
        } catch (VirtualMachineError vme) {
            throw vme;
        } catch (Throwable e) {
            // The callback's failure wins, and a drain failure is attached to it as suppressed.
            if (failure == null) {
                failure = e;
            } else if (failure != e) {
                failure.addSuppressed(e);
            }
        }
        if (failure != null) {
            if (failure instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (failure instanceof Error error) {
                throw error;
            }
            // Checked throwables are wrapped because deliver declares none.
            throw new RuntimeException(failure);
        }
        return delivered;
    }

    private void drainTerminal() {
        // A terminal recorded from inside a callback on this thread is delivered by that
        // callback's deliver once it has unlocked.
        if (deliveryLock.isHeldByCurrentThread()) {
            return;
        }
        // If another thread holds the lock, that thread runs this drain itself after it unlocks,
        // so the terminal callback is not lost.
        if (!deliveryLock.tryLock()) {
            return;
        }
        try {
            Runnable callback = terminal.get();
            // Both terminate and a finishing deliver may drain, so this flag keeps the terminal
            // callback to one run.
            if (callback != null && terminalDelivered.compareAndSet(false, true)) {
                callback.run();
            }
        } finally {
            deliveryLock.unlock();
        }
        // A terminal recorded while this drain held the lock found it taken, so it is checked
        // again after unlocking.
        if (terminal.get() != null && !terminalDelivered.get()) {
            drainTerminal();
        }
    }
}
