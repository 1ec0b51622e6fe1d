// Stand-in for Google Play services' map fragment: the map renderer is not rebuilt here. It is an empty support
// Fragment whose getMap() hands out an in-memory GoogleMap, so that the activity's own map logic runs.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new View(getActivity());
	}

	/**
	 * Never null here, even before the view exists, while Play services gives null until then.
	 */
	public GoogleMap getMap() {
		return map;
	}
}
