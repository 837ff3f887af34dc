/*
 * Holds the service in a WeakReference handed out through the Binder. Clients call
 * serviceRef.get(), which returns null once the service has been collected.
 */
package com.dorretec.lilyalanwalker;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client the service itself. The reference is weak, so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
