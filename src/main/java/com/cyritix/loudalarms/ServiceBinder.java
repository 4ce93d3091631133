/*
 * Wraps a service object so that onBind can return it and a client in the same process can reach
 * it through getService.
 */
package com.cyritix.loudalarms;

import android.os.Binder;

/**
 * Returned by onBind, so that a client bound in the same process reaches the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
