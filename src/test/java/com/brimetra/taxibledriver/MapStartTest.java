/*
 * Checks the map screen right after login, and the switch between available and busy.
 * MapScreenTest does the shared setup: it opens the map, waits for the four seeded stops, then
 * sends the first GPS fix, so every test starts with five markers and the camera on the taxi. move
 * simulates fixes 2 s apart on the main looper's clock. The view helpers read or tap views by id,
 * optionally inside one included part. availability checks both the screen's labels and the driver
 * record the server holds.
 */
package com.brimetra.taxibledriver;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/** The map screen after login, and going available and not available. */
public class MapStartTest extends MapScreenTest {

	@Test
	public void mapStart() throws Exception {
		// the taxi where the device is, the camera on it, and the four stops
		Set<String> markers = new HashSet<>();
		// Positions become "lat,lon" strings through at, so the set compares exact doubles; the
		// taxi's string is built the same way from LAT and LON.
		for (Marker marker : map.getMarkers()) markers.add(at(marker.getPosition()));
		// The size is checked on its own because two markers on the same spot would count once in
		// the set.
		assertEquals(5, map.getMarkers().size());
		assertEquals(Set.of(LAT + "," + LON, "40.4169,-3.7035", "40.4203,-3.7058", "40.4193,-3.6931", "40.4066,-3.6892"), markers);
		assertEquals(LAT + "," + LON, at(map.getCameraPosition().target));
		assertEquals("OCUPADO", text(R.id.textViewSuperior));
		// The badges only show once later answers arrive, so the wait comes before reading their
		// numbers.
		waitFor(() -> visible(R.id.indicadorNoticias) && visible(R.id.notificacionTickets));
		// badges: the three seeded news are new, and one ticket has an unread answer
		assertEquals("3", text(R.id.textoIndicadorNoticias));
		assertEquals("1", text(R.id.textoNotificationTickets));
		// the push registration's id reaches the server
		waitFor(() -> server.driver(USER).optJSONObject("tokens") != null);
	}

	@Test
	public void availability() throws Exception {
		// One tap on the button makes the driver available; the label changes only after the
		// server's answer, hence the wait.
		m.findViewById(R.id.imagenBotonLibreOcupado).performClick();
		waitFor(() -> text(R.id.textoBotonLibreOcupado).equals("LIBRE"));
		assertEquals("LIBRE", text(R.id.textViewSuperior));
		JSONObject driver = server.driver(USER);
		assertEquals("available", driver.getString("status"));
		// A delta of 0 means the position sent on going available is exactly the fix from start.
		assertEquals(LAT, driver.getDouble("lat"), 0);
		// 0.001 degrees of latitude is about 111 m north; while available, the app sends the new
		// fix, and the server keeps it under "positions".
		move(LAT + 0.001, LON);
		waitFor(() -> server.driver(USER).has("positions"));
		assertEquals(LAT + 0.001, server.driver(USER).getJSONArray("positions").getJSONObject(0).getDouble("lat"), 0);
		m.findViewById(R.id.imagenBotonLibreOcupado).performClick();
		waitFor(() -> text(R.id.textoBotonLibreOcupado).equals("OCUPADO"));
		assertEquals("OCUPADO", text(R.id.textViewSuperior));
		assertEquals("not_available", server.driver(USER).getString("status"));
	}
}

/** The map screen as each of these tests starts it, and what a driver does and sees there. */
abstract class MapScreenTest extends AppTestBase {

	/** Where the device is at first: in Madrid, over 300 m from any seeded stop. */
	static final double LAT = 40.418, LON = -3.7;

	MapaDriverActivity m;
	GoogleMap map;

	/** The screen up and its data loaded (the four seeded stops on the map), then the first GPS fix. */
	@Before
	public void start() throws Exception {
		m = openMap();
		map = ((SupportMapFragment) m.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// Four markers mean the stops have loaded; the taxi's own marker appears only after the
		// first fix that follows.
		waitFor(() -> map.getMarkers().size() == 4);
		move(LAT, LON);
	}

	/** A GPS fix, 2 s after the last one: the app asks for one each 2 s at most. */
	void move(double lat, double lon) {
		// idleFor also runs every task due in those 2 s, so any polling that falls due runs before
		// the fix arrives.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		// Both the wall-clock time and the elapsed-realtime stamp are set, so the fix counts as
		// current by either clock.
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// Runs what the simulated fix posted to the main looper, so the app has handled it when
		// move returns.
		shadowOf(getMainLooper()).idle();
	}

	/** Runs the main looper with its clock going on (the app polls the server every 2 s) until the condition holds. */
	void poll(Callable<Boolean> condition) throws Exception {
		// Each check first moves the clock on by 500 ms, so one 2 s poll of the app falls due
		// every four checks.
		waitFor(() -> {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
			return condition.call();
		});
	}

	String text(int id) {
		return ((TextView) m.findViewById(id)).getText().toString();
	}

	/** The text of a view in one part of the screen (several parts have views with the same id). */
	String text(int part, int id) {
		return ((TextView) m.findViewById(part).findViewById(id)).getText().toString();
	}

	void click(int part, int id) {
		m.findViewById(part).findViewById(id).performClick();
	}

	boolean visible(int id) {
		return m.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Plain double-to-string joining, so LAT and LON give "40.418,-3.7".
	 */
	static String at(LatLng point) {
		return point.latitude + "," + point.longitude;
	}
}
