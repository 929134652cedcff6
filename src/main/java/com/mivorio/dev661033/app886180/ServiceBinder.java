/*
 * A Binder that hands back the object given to its constructor; the tests cast it to
 * ServiceBinder<AudioCacheService> to call the service directly.
 */
package com.mivorio.dev661033.app886180;

import android.os.Binder;

/**
 * Returned by onBind, so that a bound client reaches the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return this.service;
    }
}
