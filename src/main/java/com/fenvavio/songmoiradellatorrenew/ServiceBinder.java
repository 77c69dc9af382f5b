/*
 * Lets a client in the same process reach a service object through a Binder without the binder
 * itself keeping that object alive.
 */
package com.fenvavio.songmoiradellatorrenew;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the clients of a local service. It holds the service weakly, so get() may
 * return null.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
