/*
 * A callback pair for a request that answers with a JSON object: either the object or an error
 * text.
 */
package com.brimetra.taxibledriver.api;

import org.json.JSONObject;

public interface TaxibleJSONResponseHandler {
	void onSuccess(JSONObject response);
	void onError(String error);
}
