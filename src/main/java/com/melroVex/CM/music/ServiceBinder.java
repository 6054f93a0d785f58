/*
 * Wraps one object in an Android Binder so a caller holding the Binder can get that same object
 * back.
 */
package com.melroVex.CM.music;

import android.os.Binder;

/**
 * The Binder a service returns from onBind: a client in the same process gets the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public final T getService() {
        return service;
    }
}
