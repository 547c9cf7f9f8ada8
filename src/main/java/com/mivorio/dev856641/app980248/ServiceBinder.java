/*
 * Lets a bound client reach its service object without the binder keeping that service strongly
 * reachable.
 */
package com.mivorio.dev856641.app980248;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's bound services. Clients take the service from serviceRef; the
 * reference is weak, so it can yield null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // Only the referent is held weakly; the binder itself stays strongly held by whoever holds
        // it.
        serviceRef = new WeakReference<T>(service);
    }
}
