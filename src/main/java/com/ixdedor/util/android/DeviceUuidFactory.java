package com.ixdedor.util.android;

import android.content.Context;

import com.ixdedor.util.data.Data;

import java.util.UUID;

/**
 * A random id for this install, made on first use and kept in the app's data.
 */
public class DeviceUuidFactory {
	private static final String KEY = "DeviceUuid";
	private final Data data;

	public DeviceUuidFactory(Context ctx) {
		data = new Data(ctx);
	}

	public synchronized String getDeviceUuid() {
		String uuid = data.getString(KEY, null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			data.set(KEY, uuid);
		}
		return uuid;
	}
}
