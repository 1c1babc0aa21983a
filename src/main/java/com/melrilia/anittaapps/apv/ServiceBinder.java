package com.melrilia.anittaapps.apv;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the screens by a local service; it holds the service weakly so that a
 * screen that keeps the binder does not keep the service alive.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
