/*
 * Lets work be stopped cooperatively: cancel() asks for it, isCancelled() reports it.
 */
package com.mivorio.dev717264.app887919;

/**
 * Work that can be asked to stop. The work itself checks isCancelled while it runs.
 */
public interface Cancellable {
    void cancel();

    boolean isCancelled();
}
