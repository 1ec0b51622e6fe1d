// Stand-in for Google Play services' CameraUpdateFactory: a position, or the centre of some bounds at the same zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	public static CameraUpdate newCameraPosition(final CameraPosition position) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition current) {
				return position;
			}
		};
	}

	/**
	 * Padding is ignored here, while Play services picks a zoom that fits the padded bounds.
	 */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, int padding) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition current) {
				return new CameraPosition(bounds.getCenter(), current.zoom);
			}
		};
	}
}
