/*
 * Callback that receives a distance and a duration, both as whole numbers.
 */
package com.brimetra.taxibledriver.api;

public interface GoogleMapsDistanceMatrixHandler {
	void onSuccess(int distance, int duration);
}
