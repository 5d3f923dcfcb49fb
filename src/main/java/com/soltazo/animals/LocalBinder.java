package com.soltazo.animals;

import android.os.Binder;

/**
 * The binder a local service returns from onBind, handing out the service itself.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(final T service) {
        this.service = service;
    }

    /**
     * Returns the instance given to the constructor, so an in-process client calls the service
     * directly.
     */
    public T getService() {
        return service;
    }
}
