/*
 * Takes one ride through the map screen's panels (new request, assigned, in progress, amount)
 * against the stub server. The helpers chain: request creates the passenger's journey, assigned
 * accepts it in the app and picked confirms the pickup, so each test starts at the stage it needs.
 * offline points TaxibleAPIClient.BASE_URL at a dead address for a single step and then restores
 * it, so the same button can be pressed again online. post keeps a second HTTP session in the
 * cookie field, to act as another driver or as this driver from elsewhere.
 */
package com.brimetra.taxibledriver;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.EditText;

import com.brimetra.taxibledriver.api.TaxibleAPIClient;
import com.brimetra.taxibledriver.media.SoundService;

/** A ride from the passenger's request to its end, with the driver available on the map. */
public class RideTest extends MapScreenTest {

	/** The passenger waits 0.005° north of the taxi: 556 m for the distance service, 67 s at its 30 km/h. */
	static final double PASSENGER = LAT + 0.005;

	/**
	 * Panel ids named by ride stage. CONFIRM is the shared yes/no alert that several steps pass
	 * through.
	 */
	static final int REQUEST = R.id.includePanelNuevaSolicitud, ASSIGNED = R.id.includePanelInferior,
			IN_PROGRESS = R.id.includePanelEnCurso, AMOUNT = R.id.includePanelImporte, CONFIRM = R.id.includeAlertaConfirmacion;

	@Before
	public void available() throws Exception {
		// Every test starts with the driver available, shown as LIBRE.
		m.findViewById(R.id.imagenBotonLibreOcupado).performClick();
		waitFor(() -> text(R.id.textViewSuperior).equals("LIBRE"));
	}

	/** A passenger asks for a taxi through the server's passenger side; the request's id. */
	String request() throws Exception {
		// A request with no date: unlike reservar in ReservationsTest, it asks for a taxi now, at
		// PASSENGER, LON.
		return server.request("passenger/request", Map.of("lat", "" + PASSENGER, "lon", "" + LON, "address", "Calle Mayor 5",
				"locality", "Madrid", "name", "Ana", "surname", "Ruiz", "phone", "611222333")).getJSONObject("data").getString("id");
	}

	/** A request that reaches the driver and is accepted. */
	String assigned() throws Exception {
		String id = request();
		poll(() -> visible(REQUEST));
		click(REQUEST, R.id.botonAceptar);
		poll(() -> visible(ASSIGNED));
		return id;
	}

	/** An accepted ride whose passenger is aboard. */
	String picked() throws Exception {
		String id = assigned();
		click(ASSIGNED, R.id.botonRecogido);
		// Marking the passenger as picked up asks for confirmation first.
		click(CONFIRM, R.id.botonAceptarConfirmacion);
		poll(() -> visible(IN_PROGRESS));
		return id;
	}

	/** A step taken while the server can't be reached: the network banner, and no loading indicator left over the panel. */
	void offline(int panel, Runnable step) throws Exception {
		String address = TaxibleAPIClient.BASE_URL;
		// The address is swapped only for this step, using port 1 on localhost, where the request
		// is expected to fail.
		TaxibleAPIClient.BASE_URL = "http://localhost:1/";
		step.run();
		waitFor(() -> visible(R.id.includeAlertaNetwork) && !visible(R.id.includeLoading));
		// The real address is restored before the banner is dismissed, so the test's next click
		// goes to the server again.
		TaxibleAPIClient.BASE_URL = address;
		m.findViewById(R.id.includeAlertaNetwork).performClick();
		// A failed step leaves the driver on the same panel, ready to try again.
		assertTrue(visible(panel));
	}

	String status(String journey) throws Exception {
		return server.journey(journey).getString("status");
	}

	@Test
	public void newRideRequest() throws Exception {
		String declined = request();
		poll(() -> text(R.id.textViewNuevaSolicitud).equals("Nueva solicitud a 556 metros"));
		assertTrue(visible(REQUEST));
		assertEquals("CALLE MAYOR 5", text(REQUEST, R.id.textoDireccionPasajero));
		assertEquals("ANA RUIZ", text(REQUEST, R.id.textoNombrePasajero));
		// The passenger's marker is found by comparing at()'s "lat,lon" text with the request's
		// coordinates.
		assertTrue(map.getMarkers().stream().anyMatch(marker -> at(marker.getPosition()).equals(PASSENGER + "," + LON)));
		// the host runs the sound service the panel starts, with the alert sound's media
		Intent sound = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// The panel only asks the host for the sound service. The service is then built here from
		// that same intent and given a start command, with the alert sound registered at 2000 ms
		// so that its player can play.
		assertEquals(SoundService.class.getName(), sound.getComponent().getClassName());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + m.getPackageName() + "/" + R.raw.sonido_alerta),
				new ShadowMediaPlayer.MediaInfo(2000, 0));
		MediaPlayer[] player = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
		Robolectric.buildService(SoundService.class, sound).create().startCommand(0, 1);
		// The alert sound both plays and loops.
		assertTrue(player[0].isPlaying() && player[0].isLooping());

		// The first decline fails offline; the second one below, online, is the one that counts.
		offline(REQUEST, () -> click(REQUEST, R.id.botonRechazar));
		click(REQUEST, R.id.botonRechazar);
		poll(() -> !visible(REQUEST));
		// The decline reaches the server as this driver's invitation marked "declined".
		assertEquals("declined", server.journey(declined).getJSONObject("invitations").getString("l4711"));
		// Closing the panel stops the sound service, and the passenger's marker leaves the map.
		assertEquals(SoundService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertFalse(map.getMarkers().stream().anyMatch(marker -> at(marker.getPosition()).equals(PASSENGER + "," + LON)));

		String accepted = request();
		poll(() -> visible(REQUEST));
		click(REQUEST, R.id.botonAceptar);
		poll(() -> visible(ASSIGNED));
		assertFalse(visible(REQUEST));
		assertEquals("assigned", status(accepted));
		assertEquals("4711", server.journey(accepted).getString("driver"));
	}

	@Test
	public void assignedRide() throws Exception {
		String ride = assigned();
		// 556 m at 30 km/h takes 66.7 s, shown as 01:07.
		poll(() -> text(ASSIGNED, R.id.textoTiempo).equals("01:07"));
		assertEquals("0.56 km", text(ASSIGNED, R.id.textoDistancia).trim());
		// The taxi moves to 0.001° south of the passenger, about 111 m: 13.3 s at 30 km/h, shown
		// as 00:13. The distance text then ends with "km.", as asserted.
		move(PASSENGER - 0.001, LON);
		poll(() -> text(ASSIGNED, R.id.textoTiempo).equals("00:13"));
		assertEquals("0.11 km.", text(ASSIGNED, R.id.textoDistancia).trim());

		click(ASSIGNED, R.id.botonLlamar);
		Intent call = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:611222333", call.getDataString());

		// The arrival notice is recorded on the server as an "arrived" field on the journey.
		click(ASSIGNED, R.id.botonAvisar);
		waitFor(() -> text(R.id.includeAlerta, R.id.textoAlerta).equals("Hemos avisado al pasajero de que has llegado."));
		assertTrue(server.journey(ride).has("arrived"));

		// Offline, the cancel fails only after its confirmation is accepted, so both clicks go
		// into the step.
		offline(ASSIGNED, () -> {
			click(ASSIGNED, R.id.botonCancelarServicio);
			click(CONFIRM, R.id.botonAceptarConfirmacion);
		});
		click(ASSIGNED, R.id.botonCancelarServicio);
		assertEquals("¿Seguro que quieres cancelar el servicio?", text(CONFIRM, R.id.textoAlerta));
		click(CONFIRM, R.id.botonAceptarConfirmacion);
		poll(() -> !visible(ASSIGNED));
		assertEquals("canceled", status(ride));
		assertEquals("Servicio cancelado", text(R.id.includeAlerta, R.id.tituloAlerta));
		assertEquals("El servicio ha sido cancelado.", text(R.id.includeAlerta, R.id.textoAlerta));
	}

	/** The in-progress time counter, "mm:ss", in seconds. */
	int shownSeconds() {
		String shown = text(R.id.textoTiempoEnCurso);
		// The counter is fixed-width "mm:ss"; for example "01:05" gives 1*60+5=65.
		return Integer.parseInt(shown.substring(0, 2)) * 60 + Integer.parseInt(shown.substring(3));
	}

	@Test
	public void rideInProgressAndFare() throws Exception {
		String ride = picked();
		assertEquals("picked", status(ride));
		// Two moves of 0.001° north, about 111 m each, show 0.22 here and are stored as 222 m when
		// the ride completes.
		move(LAT + 0.001, LON);
		move(LAT + 0.002, LON);
		assertEquals("0.22", text(R.id.textoDistanciaEnCurso).trim());
		// Comparing the strings works because the counter is fixed-width and zero-padded.
		waitFor(() -> text(R.id.textoTiempoEnCurso).compareTo("00:02") >= 0);
		click(IN_PROGRESS, R.id.botonFinalizar);
		assertFalse(visible(IN_PROGRESS));
		assertTrue(visible(AMOUNT));
		// a typo is refused; a comma is the decimal separator
		((EditText) m.findViewById(R.id.editTextImporte)).setText("12,5x");
		click(AMOUNT, R.id.botonAceptar);
		assertEquals(m.getString(R.string.not_valid_amount), text(R.id.includeAlerta, R.id.textoAlerta));
		assertEquals("picked", status(ride));
		((EditText) m.findViewById(R.id.editTextImporte)).setText("12,5");
		offline(AMOUNT, () -> click(AMOUNT, R.id.botonAceptar));
		click(AMOUNT, R.id.botonAceptar);
		poll(() -> !visible(AMOUNT));
		JSONObject done = server.journey(ride);
		assertEquals("completed", done.getString("status"));
		assertEquals(222, done.getDouble("distance"), 0);
		assertEquals(12.5, done.getDouble("price"), 0);
		// the counter showed each second before counting it
		assertEquals(shownSeconds() + 1, done.getInt("duration"));

		// A second ride whose amount is canceled still completes, with a price of 0.
		String unpaid = picked();
		click(IN_PROGRESS, R.id.botonFinalizar);
		click(AMOUNT, R.id.botonCancelar);
		poll(() -> !visible(AMOUNT));
		assertEquals("completed", status(unpaid));
		assertEquals(0, server.journey(unpaid).getDouble("price"), 0);
	}

	/** Another device's session on the server (a second driver, or this driver elsewhere). */
	String cookie;

	JSONObject post(String path, String form) throws Exception {
		// setDoOutput turns the request into a POST; the form is sent as the body, with this
		// session's cookie once there is one.
		HttpURLConnection http = (HttpURLConnection) new URL(TaxibleAPIClient.BASE_URL + path).openConnection();
		http.setDoOutput(true);
		if (cookie != null) http.setRequestProperty("Cookie", cookie);
		http.getOutputStream().write(form.getBytes(UTF_8));
		JSONObject answer = new JSONObject(new String(http.getInputStream().readAllBytes(), UTF_8));
		// Only the name=value part of Set-Cookie is kept, and the next post sends it as the Cookie
		// header.
		if (http.getHeaderField("Set-Cookie") != null) cookie = http.getHeaderField("Set-Cookie").split(";")[0];
		// Every call must answer "ok", so a failed step stops the test right there.
		assertEquals("ok", answer.getString("status"));
		return answer;
	}

	/** newJourney's branches for a ride that ends elsewhere: canceled by the passenger, taken by another driver, completed. */
	@Test
	public void rideEndedElsewhere() throws Exception {
		String canceled = request();
		poll(() -> visible(REQUEST));
		// The passenger cancels while the request panel is open.
		server.request("passenger/cancel", Map.of("id", canceled));
		poll(() -> !visible(REQUEST));
		assertEquals("Servicio cancelado", text(R.id.includeAlerta, R.id.tituloAlerta));
		// The test goes on only once the server has dropped this driver's invitation.
		poll(() -> !server.journey(canceled).getJSONObject("invitations").has("l4711"));

		server.request("driver/register", Map.of("email", "otro@taxible.test", "password", "otro1234", "phone", "600999888", "radio_id", "1"));
		post("login", "email=otro@taxible.test&password=otro1234");
		// The second driver activates close to the passenger, so the request can reach it.
		post("driver/activate", "lat=40.42&lon=-3.7");
		String taken = request();
		poll(() -> visible(REQUEST));
		// The other session accepts first, and the app closes its panel with the notice below.
		post("journey/accept", "id=" + taken);
		poll(() -> !visible(REQUEST));
		assertEquals("Otro taxista ha aceptado esta carrera.", text(R.id.includeAlerta, R.id.textoAlerta));
		click(R.id.includeAlerta, R.id.botonAceptarAlerta);

		String completed = assigned();
		// With the cookie cleared, the login below opens a new session as this same driver, which
		// then picks up and completes the ride outside the app.
		cookie = null;
		post("login", "email=" + USER + "&password=" + PASS);
		post("journey/picked", "id=" + completed);
		post("journey/complete", "id=" + completed + "&distance=900&duration=120&price=6");
		// A ride completed elsewhere leaves the app's panels with no alert.
		poll(() -> !visible(ASSIGNED) && !visible(IN_PROGRESS));
		assertFalse(visible(R.id.includeAlerta));
	}
}
