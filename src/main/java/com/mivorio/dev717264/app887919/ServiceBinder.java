/*
 * Wraps a service in a weak reference for local binding, so clients must check serviceRef.get()
 * for null once the service is gone.
 */
package com.mivorio.dev717264.app887919;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients. It holds the service only weakly, so a client that keeps the
 * binder does not keep a destroyed service alive.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
