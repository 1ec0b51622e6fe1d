/*
 * Receives the cancel or accept choice made in a confirmation alert.
 */
package com.brimetra.taxibledriver.alerts;

/**
 * The two buttons of the confirmation alert.
 */
public interface AlertConfirmacionHandler {
	
	public void onCancel();
	
	public void onAccept();
	
}
