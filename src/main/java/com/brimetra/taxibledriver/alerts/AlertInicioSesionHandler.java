/*
 * Lets the caller react to the option chosen after a failed login.
 */
package com.brimetra.taxibledriver.alerts;

/**
 * The two buttons of the failed login alert: try again, or reset the password.
 */
public interface AlertInicioSesionHandler {
	
	public void onVolverIntentar();
	
	public void onRestablecer();
	
}
