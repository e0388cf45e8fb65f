/*
 * Binder holding its service only through a WeakReference, so the binder alone does not keep the
 * service from being collected.
 */
package com.mivorio.dev270583.app691654;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service to its clients; get() may return null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
