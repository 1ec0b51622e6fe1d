/*
 * Covers two recoveries on the map screen: a session the server no longer holds, and a network
 * that drops and comes back. Before each test, reflection sets NetworkConnectivity's static
 * _compartido back to null. sessionExpired swaps the stub server for a new one on the same port,
 * expects a silent login from the saved credentials, and then, after a password reset, expects the
 * screen to close while the saved user stays. networkLostAndBack feeds connectivity changes
 * through the shadow ConnectivityManager and a broadcast, and checks that the driver's state and
 * data come back.
 */
package com.brimetra.taxibledriver;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.brimetra.taxibledriver.api.NetworkConnectivity;
import com.brimetra.taxibledriver.api.TaxibleAPIClient;
import com.brimetra.taxibledriver.stubserver.TaxibleServer;

/** The session expired on the server, and the network lost and back. */
public class SessionNetworkTest extends MapScreenTest {

	/** Each test is a fresh process, as on a phone: the app's network monitor starts unset. */
	@Before
	@Override
	public void start() throws Exception {
		// The static is cleared before super.start(), so nothing from an earlier test's monitor is
		// left when the test begins.
		Field shared = NetworkConnectivity.class.getDeclaredField("_compartido");
		shared.setAccessible(true);
		shared.set(null, null);
		super.start();
	}

	/** Opens the profile from the menu, which reloads the driver's data. */
	void openProfile() {
		m.findViewById(R.id.botonMenuDriver).performClick();
		m.findViewById(R.id.botonMenu1).performClick();
	}

	@Test
	public void sessionExpired() throws Exception {
		int port = server.getPort();
		server.stop();
		// A new server instance on the same port, so BASE_URL still reaches it.
		server = TaxibleServer.start(port);
		openProfile();
		// silent login with the saved credentials, then the data loaded and the driver activated with it
		poll(() -> server.driver(USER).optString("status").equals("available"));
		waitFor(() -> text(R.id.textViewSuperior).equals("LIBRE"));
		// not available again, so that no driver listener sees the session end before the re-login does
		m.findViewById(R.id.imagenBotonLibreOcupado).performClick();
		waitFor(() -> text(R.id.textViewSuperior).equals("OCUPADO"));

		// After the password reset, reopening the profile makes the map screen finish.
		server.request("password/reset", Map.of("email", USER));
		m.onBackPressed();
		m.findViewById(R.id.botonMenu1).performClick();
		waitFor(() -> m.isFinishing());
		// The saved user name is kept in the default preferences.
		assertEquals(USER, PreferenceManager.getDefaultSharedPreferences(m).getString("user", ""));
	}

	/** What the host does when the network changes: a new active network (or none), and the broadcast. */
	void network(boolean up) {
		Context app = RuntimeEnvironment.getApplication();
		// Up sets a connected Wi-Fi network as the active one; down leaves no active network.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(up
				? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true) : null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idling the looper delivers the broadcast to its receivers before the call returns.
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void networkLostAndBack() throws Exception {
		// Up then down, so the monitor sees a loss rather than only a start state.
		network(true);
		network(false);
		String address = TaxibleAPIClient.BASE_URL;
		// Requests fail from here until the address is restored below.
		TaxibleAPIClient.BASE_URL = "http://localhost:1/";
		// the 30-minute news check fails
		shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(30));
		waitFor(() -> visible(R.id.includeAlertaNetwork));
		m.findViewById(R.id.includeAlertaNetwork).performClick();
		assertFalse(visible(R.id.includeAlertaNetwork));

		// The address is restored before the network comes back, so the recovery reaches the
		// server.
		TaxibleAPIClient.BASE_URL = address;
		network(true);
		// The return of the network makes the driver available again on the server and LIBRE on
		// screen.
		waitFor(() -> server.driver(USER).optString("status").equals("available"));
		waitFor(() -> text(R.id.textViewSuperior).equals("LIBRE"));
		// the stops reloaded with the data: four more markers
		waitFor(() -> map.getMarkers().size() == 9);
	}
}
