/*
 * Records a cancel request in a volatile flag, so a write from one thread is seen by a worker that
 * polls isCancelled().
 */
package com.mivorio.dev717264.app887919;

/**
 * A Cancellable that only records the request. cancel may be called from another thread than the
 * one doing the work.
 */
public class CancelFlag implements Cancellable {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
