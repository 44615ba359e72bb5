/*
 * Works only inside one process: getService returns the very object given to the constructor.
 */
package com.cyvinia.samiyusufreligisarkilar;

import android.os.Binder;

/**
 * Hands a bound client of this process the service itself.
 */
public class LocalBinder<T> extends Binder {
	
	private final T service;
	
	public LocalBinder(T service) {
		this.service = service;
	}
	
	public final T getService() {
		return this.service;
	}
}
