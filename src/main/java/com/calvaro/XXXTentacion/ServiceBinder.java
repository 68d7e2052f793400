/*
 * A Binder that only holds a service reference. A client in the same process casts the IBinder it
 * gets from onBind and calls getService to call the service's methods directly.
 */
package com.calvaro.XXXTentacion;

import android.app.Service;
import android.os.Binder;

/**
 * Hands a bound client the service itself.
 */
public class ServiceBinder<T extends Service> extends Binder
{
	private final T service;
	
	public ServiceBinder(final T service)
	{
		this.service = service;
	}
	
	public T getService()
	{
		return service;
	}
}
