package com.garvario.samiyusuf2016;

import android.app.Service;
import android.os.Binder;

// Binder handed out by a bound service; its connection reads the service object through it.
public class ServiceBinder extends Binder {
	private final Service service;

	public ServiceBinder(Service service) {
		this.service = service;
	}

	public Service getService() {
		return service;
	}
}
