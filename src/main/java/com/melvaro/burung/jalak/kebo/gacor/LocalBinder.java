package com.melvaro.burung.jalak.kebo.gacor;

import android.os.Binder;

/**
 * Hands a service to the clients bound to it in the same process.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    /**
     * Returns the service object itself, so only clients in the same process can use it.
     */
    public T getService() {
        return service;
    }
}
