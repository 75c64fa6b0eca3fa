package com.mivorio.dev614087.app990880;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by AudioService and AudioCacheService. Clients read the service from
 * serviceRef; the weak reference lets a destroyed service be collected while a client still holds
 * the binder.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so clients check before use.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
