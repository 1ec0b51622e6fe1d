/*
 * A callback pair for a request with no payload: plain success, or an error text.
 */
package com.brimetra.taxibledriver.api;

public interface TaxibleResponseHandler {
	void onSuccess();
	void onError(String error);
}
