/*
 * Binder that a bound service returns so that a client in the same process can reach the service
 * object through serviceRef.
 */
package com.LorbeTix.MusicSince50;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service itself; the reference may be cleared once the service is gone. */
public class ServiceBinder<S> extends Binder
{
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service)
    {
        serviceRef = new WeakReference<>(service);
    }
}
