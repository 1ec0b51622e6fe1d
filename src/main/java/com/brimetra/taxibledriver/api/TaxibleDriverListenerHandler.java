/*
 * Four no-argument callbacks, each telling the implementer that one driver event happened.
 */
package com.brimetra.taxibledriver.api;

public interface TaxibleDriverListenerHandler {
	void onOtherDriverConnected();
	void onOtherDriverBusy();
	void onNotAvailable();
	void onLogout();
}
