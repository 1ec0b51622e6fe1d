// Stand-in for Google Play services' Marker: a point held by the in-memory map until it is removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

	private final List<Marker> map;
	private final MarkerOptions options;

	public Marker(List<Marker> map, MarkerOptions options) {
		this.map = map;
		this.options = options;
	}

	public LatLng getPosition() {
		return options.position;
	}

	/** The image the marker shows. */
	public BitmapDescriptor getIcon() {
		return options.icon;
	}

	public void remove() {
		map.remove(this);
	}
}
