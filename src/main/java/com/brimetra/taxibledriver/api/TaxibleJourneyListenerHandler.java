/*
 * One callback that passes the implementer a journey's changed data as a raw HashMap.
 */
package com.brimetra.taxibledriver.api;

import java.util.HashMap;

public interface TaxibleJourneyListenerHandler {
	void onDataChanged(HashMap journey);
}
