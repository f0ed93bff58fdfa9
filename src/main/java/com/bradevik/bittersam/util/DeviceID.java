package com.bradevik.bittersam.util;

import android.content.Context;
import android.text.TextUtils;

import com.bradevik.bittersam.PersistentData;
import com.bradevik.bittersam.log.L;

import java.util.UUID;

public final class DeviceID
{
	private DeviceID() {
		//avoid instantiation.
	}

	/**
	 * One id for this install: a random UUID made on the first call and kept in PersistentData,
	 * so every later call (and every later run) returns the same one. Clearing the app's data
	 * makes a new one.
	 */
	public static synchronized String getID(Context context) {
		PersistentData data = PersistentData.from(context);
		String id = data.getDeviceID();
		if (TextUtils.isEmpty(id)) {
			id = UUID.randomUUID().toString();
			data.setDeviceID(id);
			L.d(DeviceID.class, "new device id: " + id);
		}
		return id;
	}
}
