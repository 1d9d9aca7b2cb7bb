package com.teltelio.host;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/** A phone lets an app built for API 10 add a GpsStatus listener (NavigateMapService does); Robolectric refuses it above API 30. */
@Implements(LocationManager.class)
public class PhoneLocationManager extends ShadowLocationManager {
	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		return true;
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
	}
}
