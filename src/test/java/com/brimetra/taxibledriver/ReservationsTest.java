/*
 * Exercises reservations on the driver map against the stub server. The passenger side creates,
 * cancels or takes reservations through server.request or raw HTTP, and the activity learns of
 * them through its periodic listeners, which poll lets run by moving the main looper's clock.
 * Setup leaves the driver available at a known position, with the reservation sound registered so
 * that started players can be found. The counters are read through cuenta, the list through the
 * ExpandableListView's adapter, and fila builds a row view for a group and a child. Dates are
 * computed from today by dia, so the HOY and MAÑANA groups hold on any run day.
 */
package com.brimetra.taxibledriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.brimetra.taxibledriver.api.TaxibleAPIClient;

/** Reservations: the invitation alert, the list and its groups, and the branches of listenReservation. */
public class ReservationsTest extends AppTestBase {

	/**
	 * The map screen opened in setup; every test and helper reads it.
	 */
	private MapaDriverActivity m;
	/**
	 * Shadows of every MediaPlayer created during the test, filled by the create listener set in
	 * setup, so sonando can look for a started reservation sound.
	 */
	private final List<ShadowMediaPlayer> sonidos = new ArrayList<ShadowMediaPlayer>();

	/** The driver on the map, available at a GPS fix; the reservation sound is media the host knows. */
	@Before
	public void disponible() throws Exception {
		// The shadow player gets media info for the sound's resource URI: 1000 ms long, with no
		// preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.brimetra.taxibledriver/" + R.raw.sonido_reserva),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The listener is set before the map opens, so players created while it loads are recorded
		// too.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sonidos.add(shadow));
		m = openMap();
		// no fix yet: the first activation ends in the "no position" alert, which the driver closes
		waitFor(() -> !visible(m, R.id.spinnerDisponible) && visible(m, R.id.includeAlerta));
		// Closes the "no position" alert before a position exists, so the next activation can
		// succeed.
		m.findViewById(R.id.botonAceptarAlerta).performClick();
		// The position set here lies next to the coordinates reservar sends, 40.4170, -3.7040.
		fix(40.4168, -3.7038);
		m.findViewById(R.id.imagenBotonLibreOcupado).performClick();
		// The test starts once the top label reads available and no reservations are counted in
		// either place.
		waitFor(() -> texto(m, R.id.textViewSuperior).equals(m.getString(R.string.available)) && cuenta().equals("0/0 0/0"));
	}

	@Test
	public void reservaAvisadaAceptadaDesdeLaListaYCancelada() throws Exception {
		// The date string is kept because the cancel alert at the end quotes it verbatim.
		String manana = dia(1) + " 10:00:00";
		String id = reservar("Lucía", manana);
		// This uses poll rather than a plain wait, because the alert appears only after a listener
		// tick, which needs the looper's clock to move.
		poll(() -> visible(m, R.id.includeAlertaReserva));
		View alerta = m.findViewById(R.id.includeAlertaReserva);
		assertEquals(m.getString(R.string.reservation_request), texto(alerta, R.id.textViewTitulo));
		assertTrue(texto(alerta, R.id.textViewDescripcion).startsWith("10:00H - "));
		assertEquals("Calle de Lucía", texto(alerta, R.id.textViewDescripcion2));
		assertEquals("LUCÍA PÉREZ", texto(alerta, R.id.textViewDescripcion3));
		assertTrue(sonando(R.raw.sonido_reserva));
		// One pending and none accepted, in the menu and in the badge alike.
		assertEquals("1/0 1/0", cuenta());

		// unanswered, the alert goes away after 30 s
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		// After 30 s of looper time with no answer, the alert is gone.
		assertFalse(visible(m, R.id.includeAlertaReserva));

		// the badge opens the list; the pending row is accepted there
		m.findViewById(R.id.NumReservasMini).performClick();
		assertTrue(visible(m, R.id.includeReservas));
		assertEquals("PENDIENTES", lista().getGroup(0));
		// The pending row's button only opens a confirmation panel; the acceptance is sent when
		// that panel's accept button is pressed.
		fila(0, 0).findViewById(R.id.botonItemReservaPendiente).performClick();
		m.findViewById(R.id.includeConfirmacionReserva).findViewById(R.id.botonAceptarConfirmacion).performClick();
		poll(() -> cuenta().equals("0/1 0/1"));
		assertEquals("accepted", server.journey(id).getString("status"));
		assertEquals("4711", server.journey(id).getString("driver"));
		// With nothing pending, the PENDIENTES group is gone and the only group is tomorrow's.
		assertEquals("MAÑANA", lista().getGroup(0));

		// the passenger cancels it: the driver who had it accepted is told, with its date
		server.request("passenger/cancel", Map.of("id", id));
		poll(() -> cuenta().equals("0/0 0/0"));
		assertTrue(visible(m, R.id.includeAlerta));
		// The alert reads the first string, the date exactly as sent, and the second string,
		// joined by single spaces.
		assertEquals(m.getString(R.string.reservation_with_date_canceled1) + " " + manana + " "
				+ m.getString(R.string.reservation_with_date_canceled2), texto(m.findViewById(R.id.includeAlerta), R.id.textoAlerta));
		// The canceled reservation leaves the list entirely.
		assertEquals(0, lista().getGroupCount());
	}

	/** PENDIENTES first, then the accepted ones by day (HOY, MAÑANA, the date), each day sorted by time. */
	@Test
	public void agrupaYOrdenaLasReservas() throws Exception {
		String[] nombres = {"Ana", "Bea", "Carla", "Dora", "Eva"};
		// Created out of order: Eva today at 23:59, Dora tomorrow at 08:00, Ana tomorrow at 18:00,
		// Carla in two days, Bea in three.
		String[] fechas = {dia(1) + " 18:00:00", dia(3) + " 12:00:00", dia(2) + " 09:00:00", dia(1) + " 08:00:00", dia(0) + " 23:59:00"};
		for (int i = 0; i < nombres.length; i++) reservar(nombres[i], fechas[i]);
		// Five pending and none accepted, in both places, before the list is opened.
		poll(() -> cuenta().equals("5/0 5/0"));
		m.findViewById(R.id.NumReservasMini).performClick();
		// While everything is pending, there is only the PENDIENTES group.
		assertEquals(1, lista().getGroupCount());
		// sorted by date: Eva, Dora, Ana, Carla, Bea; all but Carla are accepted
		for (int i : new int[] {0, 1, 2, 4}) {
			// All four clicks use the positions as first shown, because poll, which lets the
			// listeners refresh the list, only runs after the loop.
			fila(0, i).findViewById(R.id.botonItemReservaPendiente).performClick();
			m.findViewById(R.id.includeConfirmacionReserva).findViewById(R.id.botonAceptarConfirmacion).performClick();
		}
		// Carla stays pending and the other four are accepted.
		poll(() -> cuenta().equals("1/4 1/4"));

		ExpandableListAdapter lista = lista();
		// Four groups: PENDIENTES (Carla), HOY (Eva), MAÑANA (Dora, Ana) and the date three days
		// ahead (Bea). The day after tomorrow has no group because its only reservation is
		// pending.
		assertEquals(4, lista.getGroupCount());
		assertEquals("PENDIENTES", lista.getGroup(0));
		assertEquals("HOY", lista.getGroup(1));
		assertEquals("MAÑANA", lista.getGroup(2));
		// Days after tomorrow are labelled with the same yyyy-MM-dd text that dia produces.
		assertEquals(dia(3), lista.getGroup(3));
		assertEquals("Carla Pérez", texto(fila(0, 0), R.id.nombrePasajero));
		assertEquals("Eva Pérez", texto(fila(1, 0), R.id.nombrePasajero));
		assertEquals(2, lista.getChildrenCount(2));
		// Within a day, rows go by time, so Dora at 08:00 comes before Ana at 18:00, although Ana
		// was created first.
		assertEquals("08:00", texto(fila(2, 0), R.id.textViewHoraReserva));
		assertEquals("18:00", texto(fila(2, 1), R.id.textViewHoraReserva));
		assertEquals("Bea Pérez", texto(fila(3, 0), R.id.nombrePasajero));

		// an accepted row: its passenger, and its call button dials the passenger's phone
		View aceptada = fila(2, 0);
		assertEquals("Dora Pérez", texto(aceptada, R.id.nombrePasajero));
		assertEquals("Calle de Dora", texto(aceptada, R.id.textViewDireccionReserva));
		// An accepted row hides the pending button and shows the release button.
		assertFalse(visible(aceptada, R.id.botonItemReservaPendiente));
		assertTrue(visible(aceptada, R.id.botonSoltar));
		aceptada.findViewById(R.id.botonLlamar).performClick();
		Intent llamada = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, llamada.getAction());
		assertEquals("tel:699000111", llamada.getDataString());
	}

	/** Answered with cancel, an alert's 30 s stop: the next reservation's alert keeps its own. */
	@Test
	public void alertaCanceladaNoCierraLaSiguiente() throws Exception {
		reservar("Ana", dia(1) + " 10:00:00");
		poll(() -> visible(m, R.id.includeAlertaReserva));
		// Ana's alert is answered with cancel at t=0.
		m.findViewById(R.id.botonCancelarReserva).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		// Bea's reservation arrives at about t=20 s.
		reservar("Bea", dia(1) + " 11:00:00");
		poll(() -> visible(m, R.id.includeAlertaReserva));
		// At t=30 s Ana's timeout would fall due. Bea's alert must still be shown, with her name,
		// since her own 30 s started about 20 s into the test.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // Ana's 30 s are over
		assertTrue(visible(m, R.id.includeAlertaReserva));
		assertEquals("BEA PÉREZ", texto(m.findViewById(R.id.includeAlertaReserva), R.id.textViewDescripcion3));
	}

	/** Accepted, in 10 minutes: the "initiate" prompt starts it, and once onway it leaves the list for the ride panel. */
	@Test
	public void elAvisoDeInicioArrancaLaReserva() throws Exception {
		// This pattern matches the date strings built from dia, down to the seconds.
		SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// 600000 ms puts the reservation 10 minutes ahead, close enough for the app to prompt the
		// driver to start it.
		String id = reservar("Irene", formato.format(System.currentTimeMillis() + 600000L));
		poll(() -> visible(m, R.id.includeAlertaReserva));
		m.findViewById(R.id.botonAceptarReserva).performClick();
		// Accepting hides the reservation alert at once, before the server answers.
		assertFalse(visible(m, R.id.includeAlertaReserva));
		poll(() -> visible(m, R.id.includeAlertaConfirmacion));
		View aviso = m.findViewById(R.id.includeAlertaConfirmacion);
		assertEquals(m.getString(R.string.reservation_soon_text), texto(aviso, R.id.textoAlerta));
		assertEquals("0/1 0/1", cuenta());
		// The test goes on only after the server has recorded "initiate_removed" for this journey.
		waitFor(() -> server.journey(id).optBoolean("initiate_removed"));

		aviso.findViewById(R.id.botonAceptarConfirmacion).performClick();
		poll(() -> visible(m, R.id.includePanelInferior));
		// Accepting the prompt starts the ride on the server ("onway"), and the reservation leaves
		// both counters and the list.
		assertEquals("onway", server.journey(id).getString("status"));
		assertEquals("0/0 0/0", cuenta());
		assertEquals(0, lista().getGroupCount());
	}

	/** Starting too early is refused; released, the reservation goes back to pending and is offered again. */
	@Test
	public void soltarLaReservaLaDevuelveAPendiente() throws Exception {
		String id = reservar("Sara", dia(1) + " 10:00:00");
		poll(() -> visible(m, R.id.includeAlertaReserva));
		m.findViewById(R.id.botonAceptarReserva).performClick();
		poll(() -> cuenta().equals("0/1 0/1"));
		m.findViewById(R.id.NumReservasMini).performClick();

		// The accepted row's start button, for a reservation a day ahead, which the confirmation
		// below gets refused.
		fila(0, 0).findViewById(R.id.botonItemReservaAceptada).performClick();
		m.findViewById(R.id.includeConfirmacionReserva).findViewById(R.id.botonAceptarConfirmacion).performClick();
		// The refusal is read only once the loading view is gone, so the alert is the server's
		// answer.
		waitFor(() -> visible(m, R.id.includeAlerta) && !visible(m, R.id.includeLoading));
		assertEquals(m.getString(R.string.reservation_too_early), texto(m.findViewById(R.id.includeAlerta), R.id.textoAlerta));
		// The refused start leaves the reservation accepted.
		assertEquals("accepted", server.journey(id).getString("status"));

		fila(0, 0).findViewById(R.id.botonSoltar).performClick();
		m.findViewById(R.id.includeConfirmacionSoltarReserva).findViewById(R.id.botonAceptarConfirmacion).performClick();
		// Releasing the reservation moves it from accepted back to pending.
		poll(() -> cuenta().equals("1/0 1/0"));
		assertEquals("reserved", server.journey(id).getString("status"));
		// The server reopens this driver's invitation, under the key "l4711".
		assertEquals("pending", server.journey(id).getJSONObject("invitations").getString("l4711"));
		assertEquals("PENDIENTES", lista().getGroup(0));
		// Back to pending, the reservation is offered again through its alert.
		assertTrue(visible(m, R.id.includeAlertaReserva));
	}

	/** Another driver takes it: it leaves the list and its alert closes. */
	@Test
	public void reservaTomadaPorOtroTaxista() throws Exception {
		String id = reservar("Olga", dia(1) + " 10:00:00");
		poll(() -> visible(m, R.id.includeAlertaReserva));
		// The second driver is created directly on the server, on radio 1.
		server.request("driver/register", Map.of("email", "otro@taxible.test", "password", "otro1234", "phone", "600999888", "radio_id", "1"));
		// A separate cookie jar gives the second driver its own session, apart from the app's.
		HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		// Login, activation near the reservation, then accept, in that order: each step needs the
		// session the one before it set up. Every call is a POST with an empty body and its
		// arguments in the query string.
		for (String llamada : new String[] {"login?email=otro@taxible.test&password=otro1234", "driver/activate?lat=40.4&lon=-3.7",
				"reservation/accept?id=" + id}) {
			http.send(HttpRequest.newBuilder(URI.create(TaxibleAPIClient.BASE_URL + llamada)).POST(HttpRequest.BodyPublishers.noBody()).build(),
					HttpResponse.BodyHandlers.ofString());
		}
		assertEquals("4712", server.journey(id).getString("driver"));
		poll(() -> cuenta().equals("0/0 0/0"));
		// Taken by another driver, the reservation closes this driver's alert and leaves the
		// counters and the list.
		assertFalse(visible(m, R.id.includeAlertaReserva));
		assertEquals(0, lista().getGroupCount());
	}

	/** A pending reservation the passenger cancels just leaves, with no notice. */
	@Test
	public void cancelarUnaPendienteNoAvisa() throws Exception {
		String id = reservar("Nuria", dia(2) + " 10:00:00");
		poll(() -> cuenta().equals("1/0 1/0"));
		server.request("passenger/cancel", Map.of("id", id));
		poll(() -> cuenta().equals("0/0 0/0"));
		// The passenger's cancel of a pending reservation shows no general alert.
		assertFalse(visible(m, R.id.includeAlerta));
	}

	/** Whether a player of that raw sound has been started. */
	private boolean sonando(int raw) {
		for (ShadowMediaPlayer s : sonidos) {
			// A player counts only if its data source is exactly this resource URI and it is in
			// the STARTED state at the moment of the check, so a stopped or paused player does
			// not.
			if (DataSource.toDataSource("android.resource://com.brimetra.taxibledriver/" + raw).equals(s.getDataSource())
					&& s.getState() == ShadowMediaPlayer.State.STARTED) return true;
		}
		return false;
	}

	/** A passenger's reservation at that date, through the server's passenger-side entry. */
	private String reservar(String nombre, String fecha) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		// Every reservation uses the same place and phone; only the name, the address built from
		// it and the date change, which lets tests tell rows apart by name or address.
		p.put("lat", "40.4170");
		p.put("lon", "-3.7040");
		p.put("address", "Calle de " + nombre);
		p.put("locality", "Madrid");
		p.put("name", nombre);
		p.put("surname", "Pérez");
		p.put("phone", "699000111");
		p.put("date", fecha);
		// The new reservation's id is read from the answer's "data" object.
		return server.request("passenger/request", p).getJSONObject("data").getString("id");
	}

	/** yyyy-MM-dd of today plus n days. */
	private static String dia(int n) {
		Calendar c = Calendar.getInstance();
		// Calendar.add carries over month and year ends; for example 31 January plus 1 gives 1
		// February.
		c.add(Calendar.DATE, n);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	/** Counters pending/accepted in the menu, then in the badge. */
	private String cuenta() {
		// For example "1/0 1/0" means one pending and none accepted, in both the menu and the
		// badge.
		return texto(m, R.id.textoPendientes) + "/" + texto(m, R.id.textoAceptadas) + " "
				+ texto(m, R.id.NumReservasPendientesMini) + "/" + texto(m, R.id.NumReservasAceptadasMini);
	}

	private ExpandableListAdapter lista() {
		return ((ExpandableListView) m.findViewById(R.id.expandableReservas)).getExpandableListAdapter();
	}

	private View fila(int grupo, int hijo) {
		// A new row view is built on each call, with no view to reuse and no parent, so it shows
		// the adapter as it stands at that moment and is not updated afterwards.
		return lista().getChildView(grupo, hijo, false, null, null);
	}

	/** Lets the 2-second listeners run while the server answers. */
	private void poll(final Callable<Boolean> condicion) throws Exception {
		waitFor(() -> {
			// Each try moves the looper's clock 100 ms before testing the condition, so a 2-second
			// listener gets a tick every 20 tries.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condicion.call();
		});
	}

	static boolean visible(Object raiz, int id) {
		// raiz may be a View, searched within, or an Activity. Any other type raises a
		// ClassCastException, and an id that is not found gives a NullPointerException on the next
		// line.
		View v = raiz instanceof View ? ((View) raiz).findViewById(id) : ((android.app.Activity) raiz).findViewById(id);
		return v.getVisibility() == View.VISIBLE;
	}

	static String texto(Object raiz, int id) {
		View v = raiz instanceof View ? ((View) raiz).findViewById(id) : ((android.app.Activity) raiz).findViewById(id);
		return ((TextView) v).getText().toString();
	}
}
