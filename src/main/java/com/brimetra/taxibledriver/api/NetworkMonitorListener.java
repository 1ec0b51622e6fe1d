/*
 * NetworkConnectivity calls connectionCheckInProgress first, then established or lost.
 */
package com.brimetra.taxibledriver.api;

public interface NetworkMonitorListener {
	void connectionLost();
	void connectionEstablished();
	void connectionCheckInProgress();
}
