package com.ixdevo.kwessi;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service itself, held weakly so the binder does not keep it alive. */
public class ServiceBinder<S> extends Binder {
    final WeakReference<S> reference;

    ServiceBinder(S service) {
        reference = new WeakReference<>(service);
    }
}
