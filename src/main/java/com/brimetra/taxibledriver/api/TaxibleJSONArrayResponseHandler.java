/*
 * A callback pair for a request that answers with a JSON array: either the array or an error text.
 */
package com.brimetra.taxibledriver.api;

import org.json.JSONArray;

public interface TaxibleJSONArrayResponseHandler {
	void onSuccess(JSONArray response);
	void onError(String error);
}
