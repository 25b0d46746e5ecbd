/*
 * Carries a weak reference to a service so clients in the same process can call it directly after
 * binding. get() returns null once the service has been collected, so clients check it before each
 * use.
 */
package com.solrorix.tilawahbelajar;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. Clients in the same process take the service
 * itself from serviceReference; the reference is weak so a kept binder does not keep a destroyed
 * service alive.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
