// Stand-in for Google Play services' GoogleMap: no rendering. It keeps its markers and its camera in memory;
// animateCamera moves the camera at once and tells the camera-change listener.
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private OnCameraChangeListener cameraListener;
	private OnMapClickListener clickListener;
	public void setMyLocationEnabled(boolean enabled) {
		// no blue dot to draw: the activity draws its own taxi marker
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		clickListener = listener;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(markers, options);
		markers.add(marker);
		return marker;
	}

	/** The markers now on the map, as a person would see them. */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void animateCamera(CameraUpdate update) {
		camera = update.apply(camera);
		if (cameraListener != null) {
			cameraListener.onCameraChange(camera);
		}
	}

	/** What a tap on the map at this point does. */
	public void performClick(LatLng point) {
		if (clickListener != null) {
			clickListener.onMapClick(point);
		}
	}
}
