package com.pelverel.lagupsssleman;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a service returns from onBind: it hands the bound client the service itself. */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
