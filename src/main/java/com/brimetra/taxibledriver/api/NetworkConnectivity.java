/*
 * Keeps one process-wide monitor that listens for connectivity broadcasts and tells every
 * registered listener whether a network is connected. configure must run before
 * startNetworkMonitor. The receiver is registered on the stored context, and each broadcast
 * queries that same context. Calling start a second time keeps the first receiver. Listeners can
 * be added or removed at any time and are notified in the order they were added.
 */
package com.brimetra.taxibledriver.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;

/**
 * Vigila la conexión de red y avisa a los listeners (en el hilo principal) de cada cambio.
 */
public class NetworkConnectivity {

	private static NetworkConnectivity _compartido;
	private Context _contexto;
	private BroadcastReceiver _receptor;
	private final ArrayList<NetworkMonitorListener> _listeners = new ArrayList<NetworkMonitorListener>();

	public static synchronized NetworkConnectivity sharedNetworkConnectivity() {
		if (_compartido == null) _compartido = new NetworkConnectivity();
		return _compartido;
	}

	public void configure(Context context) {
		// The application context is stored rather than the context passed in, so the long-lived
		// singleton does not keep an activity alive.
		_contexto = context.getApplicationContext();
	}

	public void addNetworkMonitorListener(NetworkMonitorListener listener) {
		_listeners.add(listener);
	}

	public void removeNetworkMonitorListener(NetworkMonitorListener listener) {
		_listeners.remove(listener);
	}

	/**
	 * Registra un receptor de CONNECTIVITY_ACTION. Los receptores registrados reciben en el hilo
	 * principal, y el último estado (difusión persistente) llega nada más registrarse.
	 */
	public void startNetworkMonitor() {
		if (_receptor != null) return;
		_receptor = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ConnectivityManager cm = (ConnectivityManager) _contexto.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo red = cm.getActiveNetworkInfo();
				// Iterating over a copy lets a listener remove itself, or another listener, from
				// inside its callback without a ConcurrentModificationException.
				for (NetworkMonitorListener listener : new ArrayList<NetworkMonitorListener>(_listeners)) {
					listener.connectionCheckInProgress();
					if (red != null && red.isConnected()) listener.connectionEstablished();
					else listener.connectionLost();
				}
			}
		};
		_contexto.registerReceiver(_receptor, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
}
