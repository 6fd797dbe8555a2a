package com.Soldeno.LaguLetto;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A <code>Binder</code> handed to the clients of a local service. It holds the service weakly, so
 * that a client that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

	/**
	 * The service that returned this binder from <code>onBind</code>.
	 */
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
