// Stand-in for Google Play services' GoogleCloudMessaging: the push service is not rebuilt here. register() gives
// this device a registration id made from the sender id and the device's ANDROID_ID, as the push service would.
package com.google.android.gms.gcm;

import java.io.IOException;

import android.content.Context;
import android.provider.Settings;

public class GoogleCloudMessaging {

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		// A new object on each call here, while Play services returns one shared instance.
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds.length == 0) {
			throw new IOException("SERVICE_NOT_AVAILABLE");
		}
		String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return senderIds[0] + ":" + device;
	}
}
