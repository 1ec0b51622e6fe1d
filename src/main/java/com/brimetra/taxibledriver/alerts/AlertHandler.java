/*
 * Implemented by whoever needs to continue once the alert is dismissed.
 */
package com.brimetra.taxibledriver.alerts;

/**
 * Called when the in-layout alert is closed with its accept button.
 */
public interface AlertHandler {
	
	public void onClose();
	
}
