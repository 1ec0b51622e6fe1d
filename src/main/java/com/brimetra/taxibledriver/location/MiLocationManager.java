/*
 * Wraps the system LocationManager around one listener. setOnLocationChangeListener should come
 * before setLocationUpdates, because with no provider enabled the start reports onNoServices at
 * once and a missing listener misses it. setLocationUpdates first clears every earlier request,
 * then registers this object once per enabled provider. Fixes from either provider arrive through
 * onLocationChanged and go straight on, with no choice between GPS and network.
 * removeLocationUpdates clears every request this object holds for both providers.
 */
package com.brimetra.taxibledriver.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Asks the system for GPS and network fixes and hands each one to the listener on the main thread.
 * When no provider is enabled the listener hears onNoServices instead.
 */
public class MiLocationManager implements LocationListener {
	
	public interface OnLocationChangeListener {
		
		public void onChange(Location location);
		
		public void onNoServices();
		
	}
	
	/**
	 * Each provider is asked for a fix at most every 2000 ms. A minimum distance of 0 means no
	 * distance filter, so a device standing still still gets fixes.
	 */
	private static final long TIEMPO_MINIMO = 2000;
	private static final float DISTANCIA_MINIMA = 0;
	
	private LocationManager locationManager;
	private OnLocationChangeListener listener;
	
	public MiLocationManager(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}
	
	public void setOnLocationChangeListener(OnLocationChangeListener listener) {
		this.listener = listener;
	}
	
	/**
	 * May be called again while updates run (onCreate and every onResume): the old requests are
	 * removed first, so there is only ever one per provider.
	 */
	public void setLocationUpdates() {
		removeLocationUpdates();
		boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean red = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		// With both providers off, nothing is registered and only the callback signals it. A later
		// call, for example from onResume after the user turns location on, registers again.
		if (!gps && !red) {
			if (listener != null) listener.onNoServices();
			return;
		}
		// Both providers can run at once, so the listener may get fixes from both, interleaved.
		if (gps) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, TIEMPO_MINIMO, DISTANCIA_MINIMA, this, Looper.getMainLooper());
		}
		if (red) {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, TIEMPO_MINIMO, DISTANCIA_MINIMA, this, Looper.getMainLooper());
		}
	}
	
	public void removeLocationUpdates() {
		locationManager.removeUpdates(this);
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// With no listener set, fixes are dropped.
		if (listener != null) listener.onChange(location);
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
	@Override
	public void onProviderEnabled(String provider) {
	}
	
	@Override
	public void onProviderDisabled(String provider) {
		// Losing one provider is not reported while the other is still on. The listener hears of
		// it only when both are off, for example GPS off while the network provider stays on gives
		// no callback.
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && listener != null) {
			listener.onNoServices();
		}
	}
	
}
