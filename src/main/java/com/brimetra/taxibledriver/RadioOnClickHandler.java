/*
 * Lets the city list hand the tapped city's id and name to its host.
 */
package com.brimetra.taxibledriver;

/**
 * Receives the city row tapped in RadiosExpandableListAdapter: its radio id and its name.
 */
public interface RadioOnClickHandler {
	
	public void onRadioClicked(String id, String city);
	
}
